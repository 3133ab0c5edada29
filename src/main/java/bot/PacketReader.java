/*
 * Reads framed packets from the socket until it disconnects or a read fails. Once encrypted is
 * set, every byte is passed through GameSocket.encryptByteStatic. In a frame, a header of -32 is
 * followed by a type byte and a 4-byte size; any other header is itself the type and is followed
 * by a 2-byte size. Packet -27 installs the cipher key here, and all other packets go to the
 * handler. When the loop ends and the connection is still marked connected, the reader either
 * calls ReloginThread.onDisconnect or resets the handler, then closes the socket.
 */
package bot;

import java.io.EOFException;
import java.io.IOException;

final class PacketReader implements Runnable {
    private GameSocket connection;

    PacketReader(GameSocket connection) {
        this.connection = connection;
    }

    public final void run() {
        try {
            while (connection.isConnected()) {
                    byte header = connection.input.readByte();
                    byte type;
                    int size;
                    if (connection.encrypted) {
                        // While encrypted is set, the header, type, size and body bytes each pass
                        // through encryptByteStatic in the order they are read.
                        header = GameSocket.encryptByteStatic(connection, header);
                    }

                    // Long frame: the size is 4 bytes, big-endian. For example, decoded bytes 00
                    // 01 00 00 give 65536.
                    if (header == -32) {
                        // long header: type byte, then 4-byte size (always decoded)
                        type = connection.input.readByte();
                        if (connection.encrypted) {
                            type = GameSocket.encryptByteStatic(connection, type);
                        }

                        int b1 = (GameSocket.encryptByteStatic(connection, connection.input.readByte()) & 255) << 24;
                        int b2 = (GameSocket.encryptByteStatic(connection, connection.input.readByte()) & 255) << 16;
                        int b3 = (GameSocket.encryptByteStatic(connection, connection.input.readByte()) & 255) << 8;
                        int b4 = (GameSocket.encryptByteStatic(connection, connection.input.readByte()) & 255);
                        // A size with the top bit set comes out negative and is rejected below.
                        size = b1 | b2 | b3 | b4;
                    } else {
                        // Short frame: the size is two bytes, big-endian, in the range 0..65535.
                        // For example, decoded bytes 0x01 0x2C give 300.
                        if (connection.encrypted) {
                            byte b1 = connection.input.readByte();
                            byte b2 = connection.input.readByte();
                            int high = GameSocket.encryptByteStatic(connection, b1) & 255;
                            int low = GameSocket.encryptByteStatic(connection, b2) & 255;
                            size = (high << 8) | low
                            		;
                        } else {
                            size = connection.input.readUnsignedShort();
                        }

                        type = header;
                    }


                if (size < 0) {
                    throw new IOException("packet size " + size);
                }

                header = type;
                // the buffer grows with the bytes actually received
                byte[] data = new byte[size < 65536 ? size : 65536];
                int b = 0;
                int offset = 0;

                // Repeats until size bytes have arrived or read returns -1; a read that returns 0
                // simply retries.
                while (b != -1 && offset < size) {
                    if (offset == data.length) {
                        data = growBuffer(data, offset, size);
                    }
                    if ((b = connection.input.read(data, offset, data.length - offset)) > 0) {
                        offset += b;
                        connection.bytesReceived += offset + 5;
                    }
                }

                // A stream that ends early throws here, and the outer catch then ends the loop.
                if (offset < size) {
                    throw new EOFException();
                }

                // The body is decoded only after the whole frame is in. The -27 frame that sets
                // encrypted is itself read before the flag changes.
                if (connection.encrypted) {
                    for(int i = 0; i < data.length; ++i) {
                        data[i] = GameSocket.encryptByteStatic(connection, data[i]);
                    }
                    
                }

                Packet packet = new Packet(header, data);

                try {
                    // -27 is handled by this reader rather than by the handler, because it changes
                    // how every later byte is decoded.
                    if (packet.type == -27) {
                        handlePacket(packet);
                    } else {
                    	connection.handler.handle(packet);
                    }
            	
						
                } catch (Exception e) {
					// A handler exception is printed, and the loop goes on to the next frame.
					e.printStackTrace();
				}

                }
        } catch (Exception e) {
            
        }

        // Every exception from the loop, including EOF, is swallowed, and cleanup runs only if
        // connected is still set. ReconnectWatchdog clears that flag when it closes a stalled
        // socket. If more than 500 ms have passed since lastActivity, ReloginThread.onDisconnect
        // is called; otherwise only the handler is reset. For example, a drop 10 s after
        // connecting takes the onDisconnect path.
        if (connection.connected) {
            if (connection.handler != null) {
            	if(System.currentTimeMillis() - connection.lastActivity >500)
            	{
            		ReloginThread.onDisconnect();	
            	}
            	else
            	{
            		connection.handler.reset();
            	}
            }
            if (connection.socket != null) {
                GameSocket.closeConnection(connection);
            }
        }
    }

    /**
     * Doubles the length and clamps it to size when doubling overflows or overshoots, then copies
     * the used bytes across.
     */
    private static byte[] growBuffer(byte[] data, int used, int size) {
        int length = data.length * 2;
        if (length <= 0 || length > size) {
            length = size;
        }
        byte[] grown = new byte[length];
        System.arraycopy(data, 0, grown, 0, used);
        return grown;
    }

    // key packet (-27): reads the cipher key and turns on decoding
    private void handlePacket(Packet packet) {
        // The first byte is the key length n, followed by n key bytes. Each key byte is then XORed
        // with the already-transformed byte before it, so a key [a, b, c] becomes [a, a^b, a^b^c].
        try {
            byte count = packet.getInput().readByte();
            connection.cipherKey = new byte[count];

            for(int i = 0; i < count; ++i) {
                connection.cipherKey[i] = packet.getInput().readByte();
            }

            for(int i = 0; i < connection.cipherKey.length - 1; ++i) {
                connection.cipherKey[i + 1] = (byte)(connection.cipherKey[i + 1] ^ connection.cipherKey[i]);
            }

            // encrypted is set last, so decoding starts with the next byte read from the socket.
            connection.encrypted = true;
        } catch (IOException e) {
            
            e.printStackTrace();
        }

    }
}
