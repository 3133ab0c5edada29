/*
 * Holds the single client connection. connect starts a ConnectTask thread, send only queues a
 * Packet, and the SendLoop thread later drains that queue through writePacket. Each packet goes
 * out as a type byte, a two-byte length and the body, and all three are XORed with cipherKey once
 * encrypted is set. closeAll resets the cipher state, empties the queue, closes the socket and
 * streams, and interrupts the worker threads. Package-level static helpers let SendLoop and the
 * connect code reach the private output stream, queue and cipher.
 */
package bot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

/**
 * Socket layer: singleton, send queue, XOR cipher, traffic counters
 * and handler binding.
 */
public final class GameSocket {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    protected static GameSocket instance = new GameSocket();

    private DataOutputStream output;
    public DataInputStream input;
    public ImageStore handler;
    public SocketConnection socket;
    public boolean connected;
    public boolean connecting;
    public static boolean closing;
    /**
     * The SendLoop constructor assigns sendQueue. Because sendQueue has no initializer of its own,
     * the queue exists from the moment this object is built.
     */
    private final SendLoop sendLoop = new SendLoop(this);
    public Thread connectThread;

    public Thread readThread;
    public Thread writeThread;
    public Thread pingThread;
    public int bytesSent;
    public int bytesReceived;
    boolean encrypted;
    public byte[] cipherKey = null;
    /**
     * Separate cursors into cipherKey: keyPos serves encryptByteStatic and writeKeyPos serves
     * writePacket.
     */
    private byte keyPos;
    private byte writeKeyPos;
    long lastActivity;

    private SyncVector sendQueue;

    public static GameSocket getInstance() {
        return instance;
    }

    static void clearCommandFlag() {
        closing = false;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final void setHandler(ImageStore h) {
        this.handler = h;
    }

    public final void connect(String ip) {
        System.out.println("connect to " + ip + ":" + GameMidlet.debugLevel);

        // The call is ignored while connected or connecting. The new thread is stored so that
        // Messenger.startConnectThread can start it.
        if (!this.connected && !this.connecting) {
            this.encrypted = false;
            this.socket = null;
            this.connectThread = new Thread(new ConnectTask(this, ip));
            Messenger.startConnectThread();
        }
    }

    public final void send(Packet m) {
        // Only enqueues the packet; SendLoop writes it later, and only while encrypted is true.
        this.sendLoop.owner.sendQueue.addElement(m);
    }

    private synchronized void writePacket(Packet m) {
        byte[] data = m.toBytes();
        try {
            if (this.encrypted) {
                byte encrypted = encryptByte(m.type);
                this.output.writeByte(encrypted);
            } else {
                this.output.writeByte(m.type);
            }
            new StringBuffer().append("cmd send ---> ").append(m.type).toString();

            if (data == null) {
                this.output.writeShort(0);
                this.bytesSent += 5;
            } else {
                int size = data.length;
                // Type -31 always gets a plain length. For any other type, the high and low length
                // bytes are XORed separately, which uses two key positions.
                if (m.type != -31 && this.encrypted) {
                    byte first = encryptByte((byte) (size >> 8));
                    this.output.writeByte(first);
                    byte second = encryptByte((byte) size);
                    this.output.writeByte(second);
                } else {
                    this.output.writeShort(size);
                }

                if (this.encrypted) {
                    // Each body byte takes the next key byte, so the cursor carries over from one
                    // packet to the next.
                    for (int i = 0; i < data.length; i++) {
                        data[i] = encryptByte(data[i]);
                    }
                }
                this.output.write(data);
                this.bytesSent += 5 + data.length;
            }
            this.output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * XORs with cipherKey[writeKeyPos] and then advances the cursor, wrapping after the last
     * index; with a 4-byte key, the fifth byte reuses key[0].
     */
    private byte encryptByte(byte b) {
        byte key = this.cipherKey[(this.writeKeyPos++)];
        byte result = (byte) ((b & 0xFF) ^ key & 0xFF);
        if (this.writeKeyPos >= this.cipherKey.length) {
            this.writeKeyPos = (byte) (this.writeKeyPos % this.cipherKey.length);
        }
        return result;
    }

    public final void disconnect() {
        // The session is shut down before the socket is torn down.
        GameData.session.shutdown();
        closeAll();
    }
    private void closeAll() {
        this.cipherKey = null;
        this.keyPos = 0;
        this.writeKeyPos = 0;
        this.encrypted = false;
        connected = false;
        this.connecting = false;

        // Packets still in the queue are discarded, not sent.
        sendQueue.removeAllElements();
        try {
            if (socket != null) {
                ((Connection) this.socket).close();
                this.socket = null;
            }
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.writeThread != null) {
                if (this.writeThread.isAlive()) {
                    this.writeThread.interrupt();
                }
                this.writeThread = null;
            }
            if (this.pingThread != null) {
                if (this.pingThread.isAlive()) {
                    this.pingThread.interrupt();
                }
                this.pingThread = null;
            }
            if (this.connectThread != null) {
                if (this.connectThread.isAlive()) {
                    this.connectThread.interrupt();
                }
                this.connectThread = null;
            }
            if (this.readThread != null) {
                if (this.readThread.isAlive()) {
                    this.readThread.interrupt();
                }
                this.readThread = null;
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void setOutput(GameSocket owner, DataOutputStream output) {
        owner.output = output;
    }

    static SendLoop getSendLoop(GameSocket owner) {
        return owner.sendLoop;
    }

    static void sendPacket(GameSocket owner, Packet packet) {
        owner.writePacket(packet);
    }

    static void setSendQueue(GameSocket owner, SyncVector queue) {
        owner.sendQueue = queue;
    }

    static SyncVector getSendQueue(GameSocket owner) {
        return owner.sendQueue;
    }

    static void closeConnection(GameSocket owner) {
        owner.closeAll();
    }

    /**
     * Same XOR as encryptByte but on the keyPos cursor, so the two cursors advance independently.
     */
    static byte encryptByteStatic(GameSocket owner, byte b) {
        byte key = owner.cipherKey[(owner.keyPos++)];
        byte result = (byte) ((b & 0xFF) ^ key & 0xFF);
        if (owner.keyPos >= owner.cipherKey.length) {
            owner.keyPos = (byte) (owner.keyPos % owner.cipherKey.length);
        }
        return result;
    }
}
