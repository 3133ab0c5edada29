/*
 * Reader thread that pulls framed packets from the socket, reverses the byte transform once a key
 * is set, and hands each packet to the handler until the connection ends. A -27 packet is handled
 * here instead: it installs the key and switches decryption on for every later byte. When the loop
 * exits on any error, it either triggers relogin or resets the handler, then closes the socket.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

final class PacketReader implements Runnable {
    private GameSocket conn;

    PacketReader(GameSocket _conn) {
        conn = _conn;
    }

    public final void run() {
        try {
            while (conn.isConnected()) {

                byte command = conn.input.readByte();

                // Once encrypted is set, every byte read goes through encryptFor, the command byte
                // included.
                if (conn.encrypted) command = GameSocket.encryptFor(conn, command);

                int _len;
                if (command == -32) {
                    // 0xE0 marker: the real command byte follows, then a 4-byte length
                    command = conn.input.readByte();
                    if (conn.encrypted) command = GameSocket.encryptFor(conn, command);
                    // The length is four big-endian bytes: 0x00 0x01 0x00 0x00 gives 65536. A set
                    // top bit makes the int negative, which the check below rejects.
                    _len = ((GameSocket.encryptFor(conn, conn.input.readByte()) & 255) << 24)
                            | ((GameSocket.encryptFor(conn, conn.input.readByte()) & 255) << 16)
                            | ((GameSocket.encryptFor(conn, conn.input.readByte()) & 255) << 8)
                            | (GameSocket.encryptFor(conn, conn.input.readByte()) & 255);
                } else {
                    // Short form uses a two-byte big-endian length, so 0x01 0x2C gives 300; when
                    // unencrypted it is read directly as an unsigned short.
                    if (conn.encrypted) {

                        byte _hi = conn.input.readByte();
                        byte _lo = conn.input.readByte();
                        _len = ((GameSocket.encryptFor(conn, _hi) & 255) << 8)
                                | (GameSocket.encryptFor(conn, _lo) & 255);
                    } else _len = conn.input.readUnsignedShort();
                }

                if (_len < 0) throw new IOException("packet length " + _len);

                // the body grows with the bytes actually received
                ByteArrayOutputStream _data = new ByteArrayOutputStream();
                byte[] _chunk = new byte[512];
                int _bytes = 0;
                int _offset = 0;
                // Reads at most the bytes still owed, in chunks of up to 512 bytes. A -1 from read
                // ends the loop early, and the check below turns that into an EOFException.
                while (_bytes != -1 && _offset < _len) {
                    if ((_bytes = this.conn.input.read(_chunk, 0,
                            Math.min(_chunk.length, _len - _offset))) > 0) {
                        _data.write(_chunk, 0, _bytes);
                        _offset += _bytes;
                        this.conn.bytesReceived += _offset;
                        this.conn.bytesReceived += 5;
                    }
                }
                if (_offset < _len) throw new EOFException();
                byte[] _buf = _data.toByteArray();

                if (this.conn.encrypted)
                    for (int _i = 0; _i < _buf.length; _i++)
                        _buf[_i] = GameSocket
                                .encryptFor(this.conn, _buf[_i]);

                // Handler exceptions are printed and the loop goes on; only stream errors end it.
                Packet _pkt = new Packet(command, _buf);
                try {
                    if (_pkt.type == -27) {
                        readKeyTable(_pkt);
                    } else {
                        conn.packetHandler.handle(_pkt);
                    }
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        } catch (Exception _e) {
        }

        // Teardown runs only if connected is still set. Within 500 ms of lastActivity the handler
        // is just reset; after that, ReloginThread.onDisconnect is called instead.
        if (conn.connected) {

            if (conn.packetHandler != null) {
                // connection lost more than 500 ms after connecting
                if (System.currentTimeMillis() - conn.lastActivity > 500L)

                    ReloginThread.onDisconnect();
                else conn.packetHandler.reset();
            }

            if (conn.socket != null) {
                GameSocket.closeSocket(conn);
            }
        }
    }

    /**
     * Reads the key table from a -27 packet and turns on decryption.
     */
    private void readKeyTable(Packet _packet) {
        try {
            byte keyLength = _packet.getReader().readByte();
            conn.key = new byte[keyLength];
            for (int i = 0; i < conn.key.length; i++) {
                conn.key[i] = _packet.getReader().readByte();
            }

            // Turns the key into running XORs: raw bytes 1, 2, 4 become 1, 3, 7.
            for (int i = 0; i < conn.key.length - 1; i++)
                conn.key[i + 1] ^= conn.key[i];

            conn.encrypted = true;
        } catch (IOException _e) {
            _e.printStackTrace();
        }
    }
}
