/*
 * Single shared socket connection to the game server. connect starts a SocketConnector thread
 * through SmsService.startSending. send only appends packets to a queue, which SendLoop drains by
 * calling writePacket while the connection is marked connected and encrypted. Each packet is
 * framed as a type byte, a two-byte length and the body, all XORed with key when encrypted.
 * Separate send and receive key positions are kept. closeAll clears the key, flags and queue,
 * closes the streams and interrupts the worker threads, and static package helpers expose the
 * private state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

import nso.GameMidlet;

public final class GameConnection {
    protected static GameConnection instance = new GameConnection();

    private DataOutputStream output;
    public DataInputStream input;
    public PacketHandler packetHandler;
    public SocketConnection socket;
    public boolean connected;
    public boolean connecting;
    public static boolean paused;
    private final SendLoop writer;
    public Thread connectThread;
    public Thread readThread;
    public Thread keepAliveThread;
    public Thread pingThread;
    public int bytesSent;
    public int bytesReceived;
    boolean encrypted;
    public byte[] key;
    /**
     * recvKeyPos and sendKeyPos index key independently, so each direction keeps its own place in
     * the key; closeAll resets both to 0.
     */
    private byte recvKeyPos;
    private byte sendKeyPos;
    long lastActivity;
    /**
     * Set only through setSendQueue, which the SendLoop constructor calls.
     */
    private SyncVector sendQueue;

    public GameConnection() {
        // SendLoop's constructor installs sendQueue through setSendQueue, so the queue exists from
        // construction on.
        writer = new SendLoop(this);
        key = null;
    }

    public static GameConnection getInstance() {
        return instance;
    }

    static void resetPaused() {
        paused = false;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void setPacketHandler(PacketHandler packetHandler) {
        this.packetHandler = packetHandler;
    }

    public final void connect(String ip) {
        System.out.println("connect to " + ip + ":" + GameMidlet.b);
        // A call while already connected or connecting does nothing; otherwise encryption is off
        // until a key is in place, and SmsService.startSending starts the new connectThread.
        if (!connected && !connecting) {
            encrypted = false;
            socket = null;
            connectThread = new Thread(new SocketConnector(this, ip));
            SmsService.startSending();
        }
    }

    public final void send(Packet packet) {
        // Only queues; SendLoop writes nothing until encrypted is true, so packets queued earlier
        // wait.
        writer.connection.sendQueue.addElement(packet);
    }

    /**
     * Synchronized so that a frame's bytes and the sendKeyPos advance they consume are not
     * interleaved with another write.
     */
    private synchronized void writePacket(Packet packet) {
        byte[] data = packet.toBytes();
        try {
            if (encrypted) {
                byte typeByte = encryptByte(packet.type);
                output.writeByte(typeByte);
            } else {
                output.writeByte(packet.type);
            }

            new StringBuffer("cmd send ---> ").append(packet.type).toString();

            // bytesSent grows by 5 plus the body length per packet, e.g. 15 for a 10-byte body,
            // and by 5 for an empty one.
            if (data == null) {
                output.writeShort(0);
                bytesSent += 5;
            } else {
                int length = data.length;

                // The length goes out high byte first; packets of type -31 keep a plain length
                // even when encrypted, while their type byte and body are still XORed, so the key
                // position advances by 2 fewer bytes.
                if (packet.type != -31 && encrypted) {
                    byte highLen = encryptByte((byte) (length >> 8));
                    output.writeByte(highLen);
                    byte lowLen = encryptByte((byte) length);
                    output.writeByte(lowLen);
                } else {
                    output.writeShort(length);
                }

                // Encrypts the body in place, overwriting the array returned by toBytes.
                if (encrypted) {
                    int i = 0;
                    while (i < data.length) {
                        data[i] = encryptByte(data[i]);
                        i++;
                    }
                }
                output.write(data);
                bytesSent += 5 + data.length;
            }
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte encryptByte(byte b) {
        // XOR of the key byte at sendKeyPos with b, e.g. key byte 0x0F and b 0x35 give 0x3A.
        byte encrypted = (byte) (key[sendKeyPos] & 0xFF ^ b & 0xFF);
        sendKeyPos++;
        // Wraps the position back to the start after the last key byte.
        if (sendKeyPos >= key.length) {
            sendKeyPos = (byte) (sendKeyPos % key.length);
        }
        return encrypted;
    }

    public final void disconnect() {
        AppUtil.timer.reset();
        closeAll();
    }

    private void closeAll() {
        // Clearing encrypted stops SendLoop from draining, connected false ends its loop, and
        // emptying the queue keeps old packets from reaching a later connection.
        key = null;
        recvKeyPos = 0;
        sendKeyPos = 0;
        encrypted = false;
        connected = false;
        connecting = false;
        sendQueue.removeAllElements();

        try {
            if (socket != null) {
                ((Connection) socket).close();
                socket = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (keepAliveThread != null) {
                if (keepAliveThread.isAlive()) {
                    keepAliveThread.interrupt();
                }
                keepAliveThread = null;
            }
            if (pingThread != null) {
                if (pingThread.isAlive()) {
                    pingThread.interrupt();
                }
                pingThread = null;
            }
            if (connectThread != null) {
                if (connectThread.isAlive()) {
                    connectThread.interrupt();
                }
                connectThread = null;
            }
            if (readThread != null) {
                if (readThread.isAlive()) {
                    readThread.interrupt();
                }
                readThread = null;
            }

            // Any exception while closing is printed, and every resource after that step stays
            // open.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static package-level helpers let other classes in the package reach the private stream,
     * queue, writer and close logic.
     */
    static void setOutput(GameConnection conn, DataOutputStream out) {
        conn.output = out;
    }

    static SendLoop getWriter(GameConnection conn) {
        return conn.writer;
    }

    static void sendPacketTo(GameConnection conn, Packet packet) {
        conn.writePacket(packet);
    }

    static void setSendQueue(GameConnection conn, SyncVector q) {
        conn.sendQueue = q;
    }

    static SyncVector getSendQueue(GameConnection conn) {
        return conn.sendQueue;
    }

    static void closeConnection(GameConnection conn) {
        conn.closeAll();
    }

    // XORs a byte with the key at the receive-side key position
    static byte encryptByteFor(GameConnection conn, byte b) {
        byte encrypted = (byte) (conn.key[conn.recvKeyPos] & 0xFF ^ b & 0xFF);
        conn.recvKeyPos++;
        if (conn.recvKeyPos >= conn.key.length) {
            conn.recvKeyPos = (byte) (conn.recvKeyPos % conn.key.length);
        }
        return encrypted;
    }
}
