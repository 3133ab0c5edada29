/*
 * Runs the receive loop for one GameConnection: it reads a message id, a length and a payload from
 * the socket, applies encryptByteFor to them once encryption is on, and hands each packet to the
 * connection's handler. A packet of type -27 is consumed here instead and installs the key that
 * switches encryption on for all following bytes. The loop ends on any exception or when the
 * session stops reporting itself connected; a session whose connected flag is still set is then
 * reported as disconnected and closed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

final class PacketReader implements Runnable {

	private GameConnection session;

	PacketReader(GameConnection session) {
		this.session = session;
	}

	public final void run() {
		try {
			while (this.session.isConnected()) {
				PacketReader reader = this;

				// With encryption on, each byte read, including id and length bytes, passes
				// through encryptByteFor in stream order.
				byte messageId = this.session.input.readByte();
				if (this.session.encrypted) {
					messageId = GameConnection.encryptByteFor(this.session, messageId);
				}

				int size;
				// Id -32 is an escape: the real id follows, then a 4-byte big-endian size, so
				// bytes 00 01 00 00 give 65536.
				if (messageId == -32) {
					messageId = this.session.input.readByte();
					if (this.session.encrypted) {
						messageId = GameConnection.encryptByteFor(this.session, messageId);
					}
					size = (GameConnection.encryptByteFor(this.session, this.session.input.readByte()) & 255) << 24 | (GameConnection.encryptByteFor(this.session, this.session.input.readByte()) & 255) << 16 | (GameConnection.encryptByteFor(this.session, this.session.input.readByte()) & 255) << 8 | GameConnection.encryptByteFor(this.session, this.session.input.readByte()) & 255;
				} else {
					byte hi;
					byte lo;
					if (this.session.encrypted) {
						hi = this.session.input.readByte();
						lo = this.session.input.readByte();
						size = (GameConnection.encryptByteFor(this.session, hi) & 255) << 8 | GameConnection.encryptByteFor(this.session, (byte)lo) & 255;
					} else {
						// Otherwise the size is a 2-byte big-endian unsigned value, at most 65535.
						size = this.session.input.readUnsignedShort();
					}
				}

				byte[] payload = this.readPayload(size);

				int index;
				if (reader.session.encrypted) {
					for (index = 0; index < payload.length; ++index) {
						payload[index] = GameConnection.encryptByteFor(reader.session, payload[index]);
					}
				}

				Packet packet = new Packet(messageId, payload);

				try {
					if (packet.type == -27) {
						this.handleEncrypted(packet);
					} else {
						this.session.packetHandler.handle(packet);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			;
		}

		if (this.session.connected) {
			if (this.session.packetHandler != null) {
				// More than 500 ms since lastActivity routes to ReloginThread.onDisconnect; a
				// quicker end goes to the handler's onDisconnected.
				if (System.currentTimeMillis() - this.session.lastActivity > 500L) {
					LoginCoordinator handler = this.session.packetHandler;
					ReloginThread.onDisconnect();
				} else {
					this.session.packetHandler.onDisconnected();
				}
			}

			if (this.session.socket != null) {
				GameConnection.closeConnection(this.session);
			}
		}
	}
	/**
	 * Reads in chunks of at most 4096 bytes. A negative size ends the connection. End of stream
	 * before size throws EOFException.
	 */
	private byte[] readPayload(int size) throws IOException {
		if (size < 0) {
			throw new IOException("invalid packet size " + size);
		}
		// The buffer is capped at 4096 bytes, so a large declared size is not allocated up front;
		// size 10000 reads as 4096, 4096 and 1808 when chunks arrive full.
		byte[] buf = new byte[Math.min(size, 4096)];
		ByteArrayOutputStream bo = new ByteArrayOutputStream(buf.length);
		int count = 0;
		int position = 0;

		// count becomes -1 at end of stream and stops the loop; a read of 0 bytes simply repeats.
		while (count != -1 && position < size) {
			count = this.session.input.read(buf, 0, Math.min(buf.length, size - position));
			if (count > 0) {
				bo.write(buf, 0, count);
				position += count;

				this.session.bytesReceived += position + 5;
			}
		}
		if (position < size) {
			throw new EOFException();
		}
		return bo.toByteArray();
	}

	private void handleEncrypted(Packet packet) {
		try {
			// The key packet holds a length byte followed by that many key bytes.
			byte length = packet.getInput().readByte();
			this.session.key = new byte[length];

			for (int i = 0; i < length; ++i) {
				this.session.key[i] = packet.getInput().readByte();
			}

			// each key byte is chained with the previous one by XOR
			for (int i = 0; i < this.session.key.length - 1; ++i) {
				this.session.key[i + 1] ^= this.session.key[i];
			}

			// encrypted is set only after the key is complete, so transformation starts with the
			// next message read.
			this.session.encrypted = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
