package app.auto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A structured message containing data that can be sent across a socket connection.
 */
public final class Packet
{
	/**
	 * The type of this <code>Packet</code>.
	 */
	public byte type;

	/**
	 * The <code>OutputStream</code> used to write data.
	 */
	private ByteArrayOutputStream buffer;

	/**
	 * Present only on packets built for sending. On received packets it is null, and toByteArray
	 * cannot be used on them.
	 */
	private DataOutputStream writer;

	/**
	 * The <code>InputStream</code> used to read data from the packet.
	 */
	private ByteArrayInputStream inBuffer;

	/**
	 * Present only on received packets. On packets built for sending it is null.
	 */
	private DataInputStream reader;

	/**
	 * Constructs an empty new instance of this object. This constructor is typically used for constructing new <code>Packet</code> instances for use when sending.
	 * 
	 * @param type the type of this <code>Packet</code>.
	 */
	public Packet(byte type)
	{
		this.buffer = null;
		this.writer = null;
		this.inBuffer = null;
		this.reader = null;
		this.type = type;
		this.buffer = new ByteArrayOutputStream();
		this.writer = new DataOutputStream(this.buffer);
	}

	/**
	 * Constructs a new instance of this object with specific data. This constructor is used when creating <code>Packet</code> instances from received data.
	 * 
	 * @param type the type of this <code>Packet</code>.
	 * @param data the data of this <code>Packet</code> encoded in an array of bytes.
	 */
	public Packet(byte type, byte[] data)
	{
		this.buffer = null;
		this.writer = null;
		this.inBuffer = null;
		this.reader = null;
		this.type = type;
		this.inBuffer = new ByteArrayInputStream(data);
		this.reader = new DataInputStream(this.inBuffer);

		// Every received packet is reported to GameState before any handler sees it.
		GameState.onPacketReceived(type, data);
	}

	/**
	 * Returns the data of this <code>Packet</code> encoded as an array of bytes.
	 * 
	 * @return the encoded data of this <code>Packet</code>.
	 */
	public final byte[] toByteArray()
	{
		return this.buffer.toByteArray();
	}

	/**
	 * Returns the <code>DataInputStream</code> used to read data from this <code>Packet</code>.
	 * 
	 * @return the <code>DataInputStream</code> used to read data from this <code>Packet</code>.
	 */
	public final DataInputStream getReader()
	{
		return this.reader;
	}

	/**
	 * Returns the <code>DataOutputStream</code> used to write data to this <code>Packet</code>.
	 * 
	 * @return the <code>DataOutputStream</code> used to write data to this <code>Packet</code>.
	 */
	public final DataOutputStream getWriter()
	{
		return this.writer;
	}

	/**
	 * Closes all IO streams.
	 */
	public final void close()
	{
		// The writer is not closed if closing the reader throws. IOException is swallowed.
		try
		{
			if (this.reader != null)
			{
				this.reader.close();
			}

			if (this.writer == null)
			{
				return;
			}

			this.writer.close();
		}
		catch (IOException e)
		{
			return;
		}
	}
}
