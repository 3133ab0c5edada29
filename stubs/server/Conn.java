package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One client link: the client's framing seen from the server side.
 * The client opens with a plain -27 frame with no body; the answer is one plain
 * -27 frame holding the key table [n][k0][k1^k0]...; after it every byte both ways
 * is XORed with the key, with separate send and receive positions wrapping at n.
 * A client -31 frame keeps its two length bytes in clear. Bodies longer than
 * 65535 bytes go out as [-32][cmd][s32 length][body].
 */
final class Conn {
    static final byte KEY_CMD = -27;
    static final byte CLEAR_LENGTH_CMD = -31;
    static final byte LONG_CMD = -32;

    final Socket socket;
    final int id;
    private final DataInputStream in;
    private final OutputStream out;
    private byte[] key;
    private int recvPos;
    private int sendPos;
    /** masked frames waiting for the writer thread; an empty array stops it */
    private final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    Conn(Socket socket, int id) throws IOException {
        this.socket = socket;
        this.id = id;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    boolean hasKey() {
        return key != null;
    }

    /** Waits for the client's plain -27 frame and answers with the key table. */
    void handshake(Random random) throws IOException {
        int cmd = in.readByte();
        int len = in.readUnsignedShort();
        in.readFully(new byte[len]);
        if (cmd != KEY_CMD) {
            throw new IOException("first frame " + cmd + ", want -27");
        }
        int n = 8 + random.nextInt(24);
        byte[] k = new byte[n];
        random.nextBytes(k);
        byte[] body = new byte[n + 1];
        body[0] = (byte) n;
        body[1] = k[0];
        for (int i = 1; i < n; i++) {
            body[i + 1] = (byte) (k[i] ^ k[i - 1]);
        }
        synchronized (this) {
            DataOutputStream plain = new DataOutputStream(out);
            plain.writeByte(KEY_CMD);
            plain.writeShort(body.length);
            plain.write(body);
            plain.flush();
            key = k;
        }
    }

    private byte unmask(byte b) {
        byte r = (byte) (b ^ key[recvPos]);
        recvPos = (recvPos + 1) % key.length;
        return r;
    }

    private byte mask(byte b) {
        byte r = (byte) (b ^ key[sendPos]);
        sendPos = (sendPos + 1) % key.length;
        return r;
    }

    private byte readMasked() throws IOException {
        return unmask(in.readByte());
    }

    /** Reads one client frame after the key exchange; null at end of stream. */
    Msg read() throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        byte cmd = unmask((byte) first);
        int len;
        if (cmd == CLEAR_LENGTH_CMD) {
            len = in.readUnsignedShort();
        } else {
            len = ((readMasked() & 255) << 8) | (readMasked() & 255);
        }
        byte[] body = new byte[len];
        in.readFully(body);
        for (int i = 0; i < len; i++) {
            body[i] = unmask(body[i]);
        }
        return new Msg(cmd, body);
    }

    /**
     * Queues one frame, long form when the body does not fit a u16 length. The bytes are masked
     * here, in call order, and written by the writer thread, so a slow client never holds up the
     * caller.
     */
    synchronized void send(int cmd, byte[] body) {
        if (key == null || closed) {
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(body.length + 7);
        if (body.length > 0xFFFF) {
            buf.write(mask(LONG_CMD));
            buf.write(mask((byte) cmd));
            buf.write(mask((byte) (body.length >>> 24)));
            buf.write(mask((byte) (body.length >>> 16)));
            buf.write(mask((byte) (body.length >>> 8)));
            buf.write(mask((byte) body.length));
        } else {
            buf.write(mask((byte) cmd));
            buf.write(mask((byte) (body.length >>> 8)));
            buf.write(mask((byte) body.length));
        }
        for (int i = 0; i < body.length; i++) {
            buf.write(mask(body[i]));
        }
        outbox.add(buf.toByteArray());
    }

    /** Starts the thread that writes queued frames to the socket. */
    void startWriter() {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    byte[] frame = outbox.take();
                    if (frame.length == 0) {
                        break;
                    }
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
        }, "writer-" + id);
        t.setDaemon(true);
        t.start();
    }

    void close() {
        closed = true;
        outbox.add(new byte[0]);
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
