package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message with a one-byte type that is either being built or being read. When built, output()
 * writes into an in-memory buffer that toBytes() returns. When read, input() reads from a received
 * byte array. Each constructor sets up only one side, so the other accessor returns null and
 * toBytes needs a packet made with the one-argument constructor. Received packets are passed to
 * BotHelper.trace as they are created.
 */
public final class Packet {
	public byte type;

	private ByteArrayOutputStream outBuf = null;

	private DataOutputStream out = null;

	private ByteArrayInputStream inBuf = null;

	private DataInputStream dataIn = null;

	public Packet(byte packetType) {
		this.type = packetType;
		this.outBuf = new ByteArrayOutputStream();
		this.out = new DataOutputStream(this.outBuf);
	}

	public Packet(byte packetType, byte[] data) {
		this.type = packetType;
		this.inBuf = new ByteArrayInputStream(data);
		this.dataIn = new DataInputStream(this.inBuf);
		BotHelper.trace(packetType, data);
	}

	public final byte[] toBytes() {
		return this.outBuf.toByteArray();
	}

	public final DataInputStream input() {
		return this.dataIn;
	}

	public final DataOutputStream output() {
		return this.out;
	}

	/**
	 * Closes whichever stream exists and ignores IO errors.
	 */
	public final void close() {
		try {
			if (this.dataIn != null) {
				this.dataIn.close();
			}

			if (this.out == null) {
				return;
			}

			this.out.close();
			return;
		} catch (IOException e) {
		}
	}
}
