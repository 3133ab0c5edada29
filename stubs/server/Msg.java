package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A decoded frame from a client, with a big-endian reader over its body. */
final class Msg {
    final byte cmd;
    final byte[] body;
    final DataInputStream in;

    Msg(byte cmd, byte[] body) {
        this.cmd = cmd;
        this.body = body;
        this.in = new DataInputStream(new ByteArrayInputStream(body));
    }

    /** Builder for an outgoing body. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);

        Out b(int v) throws IOException { out.writeByte(v); return this; }
        Out s(int v) throws IOException { out.writeShort(v); return this; }
        Out i(int v) throws IOException { out.writeInt(v); return this; }
        Out l(long v) throws IOException { out.writeLong(v); return this; }
        Out z(boolean v) throws IOException { out.writeBoolean(v); return this; }
        Out u(String v) throws IOException { out.writeUTF(v == null ? "" : v); return this; }
        Out raw(byte[] v) throws IOException { out.write(v); return this; }
        byte[] bytes() { return buf.toByteArray(); }
    }
}
