/*
 * Wraps one message type together with either a write buffer or a read stream, never both. The
 * one-argument constructor serves packets built locally, for which getOutput and toBytes are used.
 * The two-argument constructor wraps received bytes, which getInput reads.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet
{
  public byte type;
  private ByteArrayOutputStream outBuffer = null;

  private DataOutputStream out = null;

  private ByteArrayInputStream inBuffer = null;
  private DataInputStream input = null;

  public Packet(byte messageType)
  {
    this.type = messageType;
    this.outBuffer = new ByteArrayOutputStream();
    this.out = new DataOutputStream(this.outBuffer);
  }

  /**
   * Each received packet is also passed to BotActions.logPacket as it is created.
   */
  public Packet(byte messageType, byte[] data)
  {
    this.type = messageType;
    this.inBuffer = new ByteArrayInputStream(data);
    this.input = new DataInputStream(this.inBuffer);
    BotActions.logPacket(messageType, data);
  }

  /**
   * Only meaningful for built packets; for a received packet outBuffer is null.
   */
  public final byte[] toBytes()
  {
    return this.outBuffer.toByteArray();
  }

  public final DataInputStream getInput()
  {
    return this.input;
  }

  public final DataOutputStream getOutput()
  {
    return this.out;
  }

  /**
   * Closes whichever stream exists and ignores an IOException.
   */
  public final void close()
  {
    try
    {
      if (this.input != null)
        this.input.close();
      if (this.out == null)
        return;
      this.out.close();
      return;
    }
    catch (IOException e)
    {
    }
  }
}
