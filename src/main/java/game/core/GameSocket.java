/*
 * Singleton socket client that queues outgoing packets and frames them onto the stream,
 * XOR-encrypting them once the encrypted flag is set. connect builds a connect thread and starts
 * it, send enqueues, and the send loop drains the queue through writePacket. The connect, send,
 * receive and ping threads are held here so that closeConnection can interrupt them. The key and
 * its two cursors are reset together on close.
 */
package game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

public final class GameSocket {
    protected static GameSocket instance = new GameSocket();
    private DataOutputStream output;
    public DataInputStream input;
    public ImageLoader handler;
    public SocketConnection socket;
    public boolean connected;
    public boolean connecting;
    public static boolean paused;
    /**
     * Built in a field initializer, and its constructor installs outQueue, so the queue exists as
     * soon as this object does.
     */
    private final SendLoop sendLoop = new SendLoop(this); // Gửi gói theo vòng lặp riêng
    public Thread connectThread;
    public Thread receiveThread;
    public Thread sendThread;
    public Thread pingThread;
    public int bytesSent;
    public int bytesRead;
    boolean encrypted;
    public byte[] key = null;
    private byte keyPos;
    private byte keyPosSend;
    long lastActivity;
    private ObjectList outQueue;

    public static GameSocket getInstance() {
        return instance;
    }

    static void resetPaused() {
        paused = false;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final void setHandler(ImageLoader handler) {
        this.handler = handler;
    }

    /**
     * Calls made while already connected or connecting are ignored. The starter reaches the thread
     * through the static instance, so it starts this object's thread only when this is that
     * instance.
     */
    public final void connect(String string) {
        System.out.println("connect to " + string + ":" + GameMidlet.state);
        if (this.connected || this.connecting) {
            return;
        }
        this.encrypted = false;
        this.socket = null;
        this.connectThread = new Thread(new ConnectTask(this, string)); // Thread kết nối
        // Bắt đầu luồng kết nối
        SmsDispatcher.startConnectThread();
    }

    /**
     * The packet waits in the queue until the send loop sees the encrypted flag; packets still
     * queued at close are discarded.
     */
    public final void send(Packet pkt) {
        // Thêm gói vào hàng chờ gửi
        this.sendLoop.owner.outQueue.addElement(pkt);
    }

    /**
     * Frame layout is one type byte, a two-byte big-endian length, then the payload. With
     * encryption, each of these bytes passes through encrypt, except the length of type -31.
     * Synchronized so frames from different callers never interleave.
     */
    private synchronized void writePacket(Packet pkt) {
        byte[] data = pkt.toBytes();
        try {
            // Gói mã lệnh
            if (this.encrypted) {
                byte enc = this.encrypt(pkt.type);
                this.output.writeByte(enc);
            } else {
                this.output.writeByte(pkt.type);
            }
            new StringBuffer().append("cmd send ---> ").append(pkt.type).toString();
            if (data == null) {
                this.output.writeShort(0);
                this.bytesSent += 5;
            } else {
                int dataLen = data.length;
                if (pkt.type == -31 || !this.encrypted) {
                    this.output.writeShort(dataLen);
                } else {
                    // The length is split and each half is encrypted separately, high byte first,
                    // so the key cursor advances twice. For example, 300 goes out as 1 then 44,
                    // each XORed.
                    byte enc = this.encrypt((byte) (dataLen >> 8));
                    this.output.writeByte(enc);
                    byte enc2 = this.encrypt((byte) dataLen);
                    this.output.writeByte(enc2);
                }
                // Mã hóa từng byte
                if (this.encrypted) {
                    for (int i = 0; i < data.length; i++) {
                        // The payload array returned by toBytes is overwritten in place with its
                        // encrypted bytes.
                        data[i] = (byte) this.encrypt(data[i]);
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
     * XORs the byte with the key byte at keyPosSend, then advances the cursor and wraps it. With a
     * 4-byte key the cursor runs 0, 1, 2, 3, 0, so both ends must consume key bytes in the same
     * order.
     */
    private byte encrypt(byte value) {
        byte encrypted = (byte) (this.key[this.keyPosSend++] & 255 ^ value & 255);
        if (this.keyPosSend >= this.key.length) {
            this.keyPosSend %= this.key.length;
        }

        return encrypted;
    }

    /**
     * Stops the bot controller before tearing the connection down.
     */
    public final void disconnect() {
        BotHelper.controller.stop();
        this.closeConnection();
    }

    /**
     * Clearing connected ends the send loop's while condition. The try block runs in order, so an
     * exception from one close skips the later stream closes and thread interrupts.
     */
    private void closeConnection() {
        this.key = null;
        this.keyPos = 0;
        this.keyPosSend = 0;
        this.encrypted = false;
        this.connected = false;
        this.connecting = false;
        this.outQueue.removeAllElements();
        try {
            if (this.socket != null) {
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
            if (this.sendThread != null) {
                if (this.sendThread.isAlive()) {
                    this.sendThread.interrupt();
                }

                this.sendThread = null;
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
            if (this.receiveThread != null) {
                if (this.receiveThread.isAlive()) {
                    this.receiveThread.interrupt();
                }

                this.receiveThread = null;
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void setOutput(GameSocket d, DataOutputStream output) {
        d.output = output;
    }

    static SendLoop getSendLoop(GameSocket d) {
        return d.sendLoop;
    }

    static void writeThrough(GameSocket d, Packet p) {
        d.writePacket(p);
    }

    static void setOutQueue(GameSocket d, ObjectList q) {
        d.outQueue = q;
    }

    static ObjectList getOutQueue(GameSocket d) {
        return d.outQueue;
    }

    static void closeSocket(GameSocket d) {
        d.closeConnection();
    }

    /**
     * Same XOR as encrypt, but it advances its own cursor keyPos, independent of the send cursor.
     */
    static byte encryptByte(GameSocket d, byte b) {
        byte out = (byte) (d.key[d.keyPos++] & 255 ^ b & 255);
        if (d.keyPos >= d.key.length) {
            d.keyPos = (byte) (d.keyPos % d.key.length);
        }
        return out;
    }
}
