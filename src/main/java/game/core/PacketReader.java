package game.core;

import java.io.EOFException;
import java.io.IOException;

/**
 * Receive loop for a GameSocket. Each pass reads one framed packet, decodes it once a key has
 * arrived, and hands it to the socket's handler until the connection ends. A frame is a type byte
 * and a 2-byte length; when the type byte is 0xE0, it is the real type followed by a 4-byte length
 * instead. A 0xE5 packet carries the key and is consumed here rather than passed on.
 */
final class PacketReader implements Runnable {
	private GameSocket client;

	PacketReader(GameSocket owner) {
		this.client = owner;
	}

	@Override
	public final void run() {
		try {
			while (client.isConnected()) {

				// Đọc lấy dữ liệu cho gói tin
				byte packetId = client.input.readByte();
				// Once encrypted is set, every header and body byte is passed through encryptByte.
				if (client.encrypted) {
					packetId = GameSocket.encryptByte(client, packetId);
				}
				int length;
				if (packetId == (byte) 0xE0) {
					packetId = client.input.readByte();
					if (client.encrypted) {
						packetId = GameSocket.encryptByte(client, packetId);
					}
					// In the long form the four length bytes pass through encryptByte whether or
					// not encrypted is set.
					length = (GameSocket.encryptByte(client, client.input.readByte()) & 0xFF) << 24
							| (GameSocket.encryptByte(client, client.input.readByte()) & 0xFF) << 16
							| (GameSocket.encryptByte(client, client.input.readByte()) & 0xFF) << 8
							| GameSocket.encryptByte(client, client.input.readByte()) & 0xFF;
				} else if (client.encrypted) {
					byte hi = client.input.readByte();
					byte lo = client.input.readByte();
					length = (GameSocket.encryptByte(client, hi) & 0xFF) << 8
							| GameSocket.encryptByte(client, lo) & 0xFF;
				} else {
					length = client.input.readUnsignedShort();
				}
				if (length < 0) {
					throw new IOException("invalid packet length " + length);
				}
				// The buffer starts at no more than 4096 bytes and doubles as it fills, capped at
				// length, so memory grows only as data arrives; length 10000 grows 4096, 8192,
				// 10000.
				byte[] buf = new byte[Math.min(length, 4096)];
				{
					int read = 0;
					int totalRead = 0;
					while (read != -1 && totalRead < length) {
						if (totalRead == buf.length) {
							byte[] grown = new byte[(int) Math.min((long) length, (long) buf.length * 2)];
							System.arraycopy(buf, 0, grown, 0, totalRead);
							buf = grown;
						}
						if ((read = client.input.read(buf, totalRead, buf.length - totalRead)) > 0) {
							totalRead += read;
							client.bytesRead += totalRead + 5;
						}
					}
					// A stream that ends before length bytes arrive throws EOFException, which
					// ends the loop.
					if (totalRead < length) {
						throw new EOFException();
					}

					if (client.encrypted) {
						for (int i = 0; i < buf.length; i++) {
							buf[i] = GameSocket.encryptByte(client, buf[i]);
						}
					}

					Packet cmd = new Packet(packetId, buf);
					try {
						if (cmd.type == (byte) 0xE5) {
							// continue skips the handler, so the key packet itself is never
							// handled.
							readKey(cmd);
							continue;
						}

						client.handler.handle(cmd);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {

		}

		// When the loop ends with the client still marked connected, a failure within 500 ms of
		// the last activity only cancels the handler; a later one goes through
		// ReconnectTask.onDisconnect. The socket is then closed either way.
		if (client.connected) {
			if (client.handler != null) {
				if (System.currentTimeMillis() - client.lastActivity > 500L) {
					ImageLoader imageloader = client.handler;
					ReconnectTask.onDisconnect();
				} else {
					client.handler.cancel();
				}
			}

			if (client.socket != null) {
				GameSocket.closeSocket(client);
			}
		}
	}

	/**
	 * The key is a length byte followed by that many bytes. Each byte is then XORed with the
	 * already transformed byte before it, so 1,2,3 becomes 1,3,0. encrypted is set last, so only
	 * packets after this one are decoded.
	 */
	private void readKey(Packet cmd) {
		try {
			byte keyLen = cmd.input().readByte();
			client.key = new byte[keyLen];
			for (int i = 0; i < keyLen; i++) {
				client.key[i] = cmd.input().readByte();
			}
			for (int i = 0; i < client.key.length - 1; i++) {
				client.key[i + 1] = (byte) (client.key[i + 1] ^ client.key[i]);
			}

			client.encrypted = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
