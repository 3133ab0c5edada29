/*
 * Carries one protocol message with a type byte, either as a write buffer for outgoing data or as
 * a reader over received bytes. Which streams exist depends on the constructor used.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {
    public byte type;

    private ByteArrayOutputStream buffer = null; // write buffer for outgoing packets
    private DataOutputStream writer = null;
    private ByteArrayInputStream input = null; // read stream for incoming packets
    private DataInputStream reader = null;

    public Packet(byte _type) {
        type = _type;
        buffer = new ByteArrayOutputStream();
        writer = new DataOutputStream(buffer);
    }


    /**
     * Building an incoming packet also passes its type and raw body to GameClient.onPacket.
     */
    public Packet(byte _type, byte[] _data) {
        type = _type;
        input = new ByteArrayInputStream(_data);
        reader = new DataInputStream(input);
        GameClient.onPacket(_type, _data);
    }

    /**
     * Only packets from the one-argument constructor have a buffer; on an incoming packet buffer
     * is null, so this throws.
     */
    public final byte[] toBytes() {
        return buffer.toByteArray();
    }

    public final DataInputStream getReader() {
        return reader;
    }

    public final DataOutputStream getWriter() {
        return writer;
    }

    /**
     * Closes whichever of the two streams exists and swallows any IOException.
     */
    public final void close() {
        try {

            if (reader != null) {
                reader.close();
            }

            if (writer == null)
                return;

            writer.close();

            return;
        } catch (IOException io) {
        }
    }
}
