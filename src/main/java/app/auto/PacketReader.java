/*
 * Reads framed packets from the connection's input for as long as it reports connected. Once
 * encryptEnabled is set, type, length and payload bytes pass through encryptByteFor in the order
 * received. Type -27 is handled here as the key exchange; every other packet goes to
 * handler.onMessage. Any stream exception ends the loop. If the connection is still marked
 * connected, failure is then reported as either connection lost or connect failure, depending on
 * time since lastActivity, and the connection is closed.
 */
package app.auto;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A thread class that handles all reading of incoming <code>Packet</code>s.
 */
final class PacketReader implements Runnable
{
	private GameConnection	connection;

	PacketReader(GameConnection connection)
	{
		this.connection = connection;
	}

	public final void run()
	{
		try
		{
			while (this.connection.isConnected())
			{
				int length = 0;
				byte type = this.connection.input.readByte();

				if (this.connection.encryptEnabled)
				{
					type = GameConnection.encryptByteFor(this.connection, type);
				}

				// -32 marks the long frame form: the real type byte follows, then a four-byte
				// big-endian length.
				if (type == -32)
				{
					type = this.connection.input.readByte();

					if (this.connection.encryptEnabled)
					{
						type = GameConnection.encryptByteFor(this.connection, type);
					}

					// Each byte is masked to 0 to 255 before shifting: 00 00 01 00 gives 256. A
					// first byte of 128 or more makes the result negative, which the check below
					// rejects.
					length = (GameConnection.encryptByteFor(this.connection, this.connection.input.readByte()) & 255) << 24
							| (GameConnection.encryptByteFor(this.connection, this.connection.input.readByte()) & 255) << 16
							| (GameConnection.encryptByteFor(this.connection, this.connection.input.readByte()) & 255) << 8
							| GameConnection.encryptByteFor(this.connection, this.connection.input.readByte()) & 255;
				}
				else if (this.connection.encryptEnabled)
				{
					byte b1 = this.connection.input.readByte();
					byte b2 = this.connection.input.readByte();
					b1 = GameConnection.encryptByteFor(this.connection, b1);
					b2 = GameConnection.encryptByteFor(this.connection, b2);
					// Big-endian two-byte length: 0x01, 0x2C gives 300.
					length = (b1 & 255) << 8 | b2 & 255;
				}
				else
				{
					// Short frame without encryption: an unsigned 16-bit length, 0 to 65535.
					length = this.connection.input.readUnsignedShort();
				}

				if (length < 0)
				{
					throw new IOException("invalid packet length " + length);
				}

				// Payload grows with the bytes actually received
				int chunkSize = Math.min(length, 4096);
				// The chunk is capped at 4096 bytes, so a large declared length allocates no more
				// than that up front; the payload grows with the bytes actually read.
				ByteArrayOutputStream payload = new ByteArrayOutputStream(chunkSize);
				byte[] chunk = new byte[chunkSize];
				int r = 0;
				int totalBytesRead = 0;

				// Ends at the declared length or at -1; a zero-byte read just loops again.
				while (r != -1 && totalBytesRead < length)
				{
					if ((r = this.connection.input.read(chunk, 0, Math.min(chunk.length, length - totalBytesRead))) > 0)
					{
						payload.write(chunk, 0, r);
						totalBytesRead += r;
						// Adds the running total plus 5 for each chunk: chunks of 4096 and 100 add
						// 4101, then 4201.
						this.connection.bytesReceived += totalBytesRead + 5;
					}
				}

				// A stream that ended early throws here; the outer catch then stops the reader.
				if (totalBytesRead < length)
				{
					throw new EOFException();
				}

				byte[] data = payload.toByteArray();

				// The payload is decrypted only after the type and length bytes, keeping the
				// received byte order.
				if (this.connection.encryptEnabled)
				{
					for (int s = 0; s < data.length; s++)
					{
						data[s] = GameConnection.encryptByteFor(this.connection, data[s]);
					}
				}

				// The Packet constructor also passes the decrypted data to
				// GameState.onPacketReceived.
				Packet packet = new Packet(type, data);

				// Handler exceptions are printed and skipped, so one bad message does not stop
				// reading.
				try
				{
					if (packet.type == -27)
					{
						this.handleKeyExchange(packet);
					}
					else
					{
						this.connection.handler.onMessage(packet);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
		}

		// If connected is already false, disconnect was handled elsewhere, so nothing is reported
		// again.
		if (this.connection.connected)
		{
			if (this.connection.handler != null)
			{
				// More than 500 ms since lastActivity is treated as losing an established
				// connection; anything shorter counts as a failed connect.
				if (System.currentTimeMillis() - this.connection.lastActivity > 500L)
				{
					ImageDecoder handler = this.connection.handler;
					app.auto.ActionHelper.onConnectionLost();
				}
				else
				{
					this.connection.handler.onConnectFailed();
				}
			}

			if (this.connection.socket != null)
			{
				GameConnection.closeAll(this.connection);
			}
		}
	}

	/**
	 * The first byte gives the key length, and that many key bytes follow. Each byte is then XORed
	 * with the already-updated previous one: {1,2,4} becomes {1,3,7}. A negative length byte
	 * throws while sizing the array, and run prints that exception.
	 */
	private void handleKeyExchange(Packet packet)
	{
		try
		{
			byte lengthKey = packet.getReader().readByte();
			this.connection.cryptKey = new byte[lengthKey];

			for (int i = 0; i < lengthKey; i++)
			{
				this.connection.cryptKey[i] = packet.getReader().readByte();
			}

			for (int i = 0; i < connection.cryptKey.length - 1; i++)
			{
				connection.cryptKey[i + 1] ^= connection.cryptKey[i];
			}

			// Set only after the key is built; from the next readByte on, input is decrypted.
			this.connection.encryptEnabled = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
