/*
 * Wraps one message as a type byte plus either a write buffer for outgoing data or a read stream
 * over received bytes; which side exists depends on the constructor used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {

	public byte type;

	private ByteArrayOutputStream outBuffer = null;

	private DataOutputStream output = null;

	private ByteArrayInputStream inBuffer = null;

	private DataInputStream input = null;

	public Packet(byte type) {
		this.type = type;
		this.outBuffer = new ByteArrayOutputStream();
		this.output = new DataOutputStream(this.outBuffer);
	}

	/**
	 * Received bytes are passed to AppUtil.trace as soon as the packet is built.
	 */
	public Packet(byte type, byte[] data) {
		this.type = type;
		this.inBuffer = new ByteArrayInputStream(data);
		this.input = new DataInputStream(this.inBuffer);
		AppUtil.trace(type, data);
	}

	/**
	 * Only valid for packets built with the type-only constructor, since the other leaves
	 * outBuffer null.
	 */
	public final byte[] toBytes() {

		return this.outBuffer.toByteArray();
	}

	public final DataInputStream getInput() {
		return this.input;
	}

	public final DataOutputStream getOutput() {
		return this.output;
	}

	/**
	 * Closes whichever stream exists and swallows IOException.
	 */
	public final void close() {
		try {
			if (this.input != null) {
				this.input.close();
			}

			if (this.output == null) {
				return;
			}

			this.output.close();
		} catch (IOException e) {
			;
		}

	}
}
