/*
 * One message with a byte type, either built for sending or wrapped around received bytes. The
 * one-argument constructor gives a write stream, and toBytes returns what was written to it. The
 * two-argument constructor gives a read stream over the data and also passes the data to
 * GameState.decode. Each instance has only one of the two streams, so getOutput returns null on
 * received packets and getInput returns null on outgoing ones.
 */
package bot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {
    public byte type; // packet type

    private ByteArrayOutputStream outBuffer;
    private DataOutputStream out;
    private ByteArrayInputStream inBuffer;
    private DataInputStream input;

    public Packet(byte type) {
        outBuffer = null;
        out = null;
        inBuffer = null;
        input = null;
        this.type = type;
        outBuffer = new ByteArrayOutputStream();
        out = new DataOutputStream(outBuffer);
    }

    public Packet(byte type, byte[] data) {
        outBuffer = null;
        out = null;
        inBuffer = null;
        input = null;

        this.type = type;
        inBuffer = new ByteArrayInputStream(data);
        input = new DataInputStream(inBuffer);
        // Runs for every received packet while it is being built, before PacketReader hands it to
        // a handler.
        GameState.decode(type, data);
    }

    public final byte[] toBytes() {
        // outBuffer exists only on packets built with the one-argument constructor.
        return outBuffer.toByteArray();
    }

    public final DataInputStream getInput() {
        return input;
    }

    public final DataOutputStream getOutput() {
        return out;
    }

    /**
     * Closes whichever stream exists; an IOException is swallowed.
     */
    public final void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (out == null) {
                return;
            }
            out.close();
        } catch (IOException e) {
        }
    }
}
