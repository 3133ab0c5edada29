/*
 * Holds the single game connection. connect() starts a connect thread, and send() only appends
 * packets to a shared queue. SendLoop drains that queue on its own thread through writePacket,
 * which writes each packet as a type byte, a two-byte length and the body. Once encryption is on,
 * every byte goes through a rolling XOR with the session key. Outgoing bytes use sendKeyIndex and
 * incoming bytes use keyIndex, so each direction must handle its bytes in stream order. disconnect
 * and closeConnection reset the key state, empty the queue, and tear down the streams and worker
 * threads.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.SocketConnection;

public final class GameSocket {
    /**
     * Created eagerly; SmsHelper.startConnect reads connectThread straight from this instance.
     */
    protected static GameSocket INSTANCE = new GameSocket();
    private DataOutputStream output;
    public DataInputStream input;
    public DefaultRegistrations packetHandler;
    public SocketConnection socket;
    public boolean connected;
    public boolean connecting;
    public static boolean closing = false;
    /**
     * SendLoop's constructor stores outQueue on this socket. outQueue has no initializer of its
     * own, so that value is not overwritten later in construction.
     */
    private final SendLoop sendLoop = new SendLoop(this);
    public Thread connectThread;
    public Thread readThread;
    public Thread writeThread;
    public Thread pingThread;
    public int bytesSent;
    public int bytesReceived;
    boolean encrypted = false;
    public byte[] key = null;
    private byte keyIndex = 0;
    private byte sendKeyIndex = 0;
    long lastActivity = 0L;
    private SyncVector outQueue;

    public static GameSocket getInstance() {
        return INSTANCE;
    }

    static void resetClosing() {
        closing = false;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final void setPacketHandler(DefaultRegistrations handler) {
        this.packetHandler = handler;
    }

    public final void connect(String host) {
        System.out.println("connect to " + host + ":" + GameMidlet.state);
        // Ignored while a connection exists or is being made. Otherwise encryption is reset to off
        // and the old socket reference dropped before the new thread is built.
        if (!this.connected && !this.connecting) {
            this.encrypted = false;
            this.socket = null;
            this.connectThread = new Thread(new ConnectTask(this, host));
            // The thread is created above and started by SmsHelper.startConnect through the
            // singleton, so connectThread must be assigned first.
            SmsHelper.startConnect();
        }

    }

    public final void send(Packet packet) {
        // Only queues the packet; nothing is written until SendLoop takes it, and SendLoop drains
        // the queue only while encrypted is true.
        this.sendLoop.owner.outQueue.addElement(packet);
    }

    /**
     * Synchronized so the type, length and body of one packet go out together and the send key
     * position advances in stream order.
     */
    private synchronized void writePacket(Packet packet) {
        byte[] data = packet.toBytes();

        try {
            if (this.encrypted) {
                // The type byte is encrypted first, so it takes the first key position of the
                // packet.
                byte type = this.encrypt(packet.type);
                this.output.writeByte(type);
            } else {
                this.output.writeByte(packet.type);
            }

            (new StringBuffer("cmd send ---> ")).append(packet.type).toString();
            // A packet with no body still sends a zero length.
            if (data == null) {
                this.output.writeShort(0);
                this.bytesSent += 5;
            } else {
                int length = data.length;
                // For type -31, or when encryption is off, the length goes out as a plain
                // big-endian short. Otherwise the high byte and then the low byte are each XORed;
                // for example, length 300 gives high 1 and low 44.
                if (packet.type != -31 && this.encrypted) {
                    byte high = this.encrypt((byte)(length >> 8));
                    this.output.writeByte(high);
                    byte low = this.encrypt((byte)length);
                    this.output.writeByte(low);
                } else {
                    this.output.writeShort(length);
                }

                // The body is XORed in place, so the array returned by toBytes holds the encrypted
                // bytes afterwards.
                if (this.encrypted) {
                    for(int i = 0; i < data.length; ++i) {
                        data[i] = this.encrypt(data[i]);
                    }
                }

                this.output.write(data);
                this.bytesSent += 5 + data.length;
            }

            // Write failures are only printed; connected and the queue are not touched here.
            this.output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // XOR with the session key, advancing the outgoing key position
    private byte encrypt(byte value) {
        // Example with a 4-byte key: sendKeyIndex steps 0, 1, 2, 3, then 4 wraps to 0, so the
        // fifth byte reuses key[0]. key must be set whenever encrypted is true.
        byte[] keyBytes = this.key;
        byte index = this.sendKeyIndex;
        ++this.sendKeyIndex;
        if (this.sendKeyIndex >= this.key.length) {
            this.sendKeyIndex = (byte)(this.sendKeyIndex % this.key.length);
        }

        return (byte)((keyBytes[index] & 255) ^ value & 255);
    }

    public final void disconnect() {
        GameClient.hub.clearAll();
        this.closeConnection();
    }

    private void closeConnection() {
        // Both key positions return to 0, so the next session starts each direction at key[0].
        this.key = null;
        this.keyIndex = 0;
        this.sendKeyIndex = 0;
        this.encrypted = false;
        this.connected = false;
        this.connecting = false;
        // Pending packets are dropped, not carried over to a later connection.
        this.outQueue.removeAllElements();

        try {
            if (this.socket != null) {
                this.socket.close();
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

            // Each worker thread is interrupted if alive and its reference cleared. SendLoop's
            // loop also ends by itself because connected is now false.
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

    /**
     * These static helpers let SendLoop and other classes in the package reach the private output,
     * queue and write path.
     */
    static void setOutput(GameSocket owner, DataOutputStream stream) {
        owner.output = stream;
    }

    static SendLoop getSendLoop(GameSocket owner) {
        return owner.sendLoop;
    }

    static void dispatch(GameSocket owner, Packet packet) {
        owner.writePacket(packet);
    }

    static void setOutQueue(GameSocket owner, SyncVector queue) {
        owner.outQueue = queue;
    }

    static SyncVector getOutQueue(GameSocket owner) {
        return owner.outQueue;
    }

    static void closeSocket(GameSocket owner) {
        owner.closeConnection();
    }

    // XOR with the session key, advancing the incoming key position
    static byte encryptFor(GameSocket owner, byte value) {
        // Same wrap rule as encrypt, but kept on keyIndex; closeConnection resets it to 0 together
        // with sendKeyIndex.
        byte[] keyBytes = owner.key;
        byte index = owner.keyIndex;
        ++owner.keyIndex;
        if (owner.keyIndex >= owner.key.length) {
            owner.keyIndex = (byte)(owner.keyIndex % owner.key.length);
        }

        return (byte)((keyBytes[index] & 255) ^ value & 255);
    }
}
