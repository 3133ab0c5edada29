/*
 * Reads framed messages from the connection's input for as long as it reports connected and passes
 * each one to its handler. A message of type -27 is the handshake: it installs a key, and every
 * byte read after it is decrypted. When reading stops while the connection is still marked
 * connected, it reports either a dropped session or a failed connect, depending on the time since
 * lastActivity. It then closes the streams.
 */
package app.ui;

import java.io.EOFException;
import java.io.IOException;

final class ReadLoop
  implements Runnable
{
  private GameConnection owner;

  ReadLoop(GameConnection owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    try
    {
      while (this.owner.isConnected())
      {
        int i;
        byte b = this.owner.input.readByte();
        if (this.owner.encrypted)
        {
          b = GameConnection.encryptByteOf(this.owner, b);
        }

        // Type -32 marks an extended frame: the real type follows, then a 4-byte big-endian
        // length.
        if (b == -32)
        {
          b = this.owner.input.readByte();
          if (this.owner.encrypted)
            b = GameConnection.encryptByteOf(this.owner, b);
          // The four bytes are combined big-endian, so 00 00 01 2C gives 300.
          i = ((GameConnection.encryptByteOf(this.owner, this.owner.input.readByte()) & 0xFF) << 24 | (GameConnection.encryptByteOf(this.owner, this.owner.input.readByte()) & 0xFF) << 16 | (GameConnection.encryptByteOf(this.owner, this.owner.input.readByte()) & 0xFF) << 8 | GameConnection.encryptByteOf(this.owner, this.owner.input.readByte()) & 0xFF);
        }
        else if (this.owner.encrypted)
        {
          byte high = this.owner.input.readByte();
          byte low = this.owner.input.readByte();
          // Encrypted normal frames carry a two-byte big-endian length, and each byte is decrypted
          // before it is combined.
          i = (GameConnection.encryptByteOf(this.owner, high) & 0xFF) << 8 | GameConnection.encryptByteOf(this.owner, low) & 0xFF;
        }
        else
        {
          // Unencrypted frames use a plain unsigned 16-bit length from 0 to 65535.
          i = this.owner.input.readUnsignedShort();
        }

        // Only the 4-byte form can be negative, when its top byte has the high bit set.
        if (i < 0)
          throw new IOException("invalid packet length");

        // The buffer starts at 4096 bytes at most and grows as data arrives, so a large declared
        // length is not allocated all at once.
        byte[] data = new byte[Math.min(i, 4096)];
        int n = 0;
        int m = 0;
        while ((n != -1) && (m < i))
        {
          if (m == data.length)
          {
            // Doubles the buffer, or jumps straight to the full length once doubling would reach
            // it: for length 10000 the sizes go 4096, 8192, 10000. This keeps the buffer from
            // growing past the declared length.
            int grown = data.length > i - data.length ? i : data.length * 2;
            byte[] larger = new byte[grown];
            System.arraycopy(data, 0, larger, 0, m);
            data = larger;
          }
          // A read returning -1 ends the loop, and the check below then throws EOFException.
          if ((n = this.owner.input.read(data, m, data.length - m)) > 0)
          {
            m += n;
            this.owner.bytesQueued += m + 5;
          }
        }
        if (m < i)
          throw new EOFException();

        // After a complete read the buffer is exactly the declared length, so the whole of it is
        // decrypted.
        if (this.owner.encrypted)
        {
          for (int j = 0; j < data.length; j++) {
            data[j] = GameConnection.encryptByteOf(this.owner, data[j]);
          }
        }
        Packet packet = new Packet(b, data);

        // A handler exception is printed and the loop goes on, so one bad message does not drop
        // the connection.
        try
        {
          if (packet.type == -27)
            readHandshake(packet);
          else {
            this.owner.handler.handle(packet);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    catch (Exception ignored)
    {
    }

    // Skipped when connected was already cleared, as ConnectWatchdog does when it gives up.
    if (this.owner.connected)
    {
      if (this.owner.handler != null)
      {
        // More than 500 ms since lastActivity is treated as a dropped session and sent to
        // ReconnectTask; anything sooner is reported as a failed connect.
        if (System.currentTimeMillis() - this.owner.lastActivity > 500L)
        {
          MessageHandler handler = this.owner.handler;
          ReconnectTask.onDisconnect();
        }
        else
        {
          this.owner.handler.onConnectFailed(); }
      }
      if (this.owner.socket != null)
        GameConnection.closeStreamsOf(this.owner);
    }
  }

  /**
   * Reads a length byte and then that many key bytes before chaining them. With the chaining
   * below, raw bytes 1,2,3 become 1,3,0, because each byte is XORed with its neighbor after that
   * neighbor has already been updated.
   */
  private void readHandshake(Packet packet)
  {
    try
    {
      byte b = packet.getInput().readByte();
      this.owner.cipherKey = new byte[b];

      for (int i = 0; i < b; i++)
        this.owner.cipherKey[i] = packet.getInput().readByte();
      // each key byte is chained with the previous one
      for (int i = 0; i < this.owner.cipherKey.length - 1; i++)
        this.owner.cipherKey[(i + 1)] = ((byte)(this.owner.cipherKey[(i + 1)] ^ this.owner.cipherKey[i]));
      // encrypted is set only once the key is complete, so no byte is decrypted with a partial
      // key.
      this.owner.encrypted = true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
