/*
 * Keeps one shared connection to the game server and frames outgoing packets. connect creates a
 * ConnectTask thread and has SmsService start it, but only when no connection is up or pending.
 * send only queues a packet; PacketWriter's thread drains that queue into writePacket once
 * encryptEnabled is set. Each packet is a type byte, a two-byte length, then the payload, each
 * XORed with cryptKey while encryption is on. closeAll clears the key, both key positions, the
 * flags and the queue before closing the socket and streams and interrupting the threads, so the
 * next session starts at key position zero.
 */
package app.auto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

/**
 * Kết nối socket tới server game: tạo kết nối, hàng đợi gửi, ghi gói và
 * mã hóa XOR theo khóa.
 */
public final class GameConnection {
    /**
     * SmsService.startConnectThread starts the connectThread of this shared object, so connect
     * only works as intended when called on it.
     */
    protected static GameConnection instance = new GameConnection();

    private DataOutputStream output;
    public DataInputStream input;
    public ImageDecoder handler;
    public SocketConnection socket;
    public boolean connected;
    public boolean connecting;
    public static boolean closing;

    /**
     * The PacketWriter constructor installs a new SyncVector as sendQueue. sendQueue has no
     * initializer of its own, so it keeps that vector.
     */
    private final PacketWriter writer = new PacketWriter(this);
    public Thread connectThread;
    public Thread readThread;
    public Thread writeThread;
    public Thread keepAliveThread;

    public int bytesSent;
    public int bytesReceived;

    boolean encryptEnabled;
    public byte[] cryptKey = null;

    /**
     * keyPos is advanced only by encryptByteFor and sendKeyPos only by encryptByte; the two
     * positions move independently.
     */
    private byte keyPos;
    private byte sendKeyPos;
    long lastActivity;

    private SyncVector sendQueue;

    static void clearClosing() {
        closing = false;
    }

    public static GameConnection getInstance() {
        return instance;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void setHandler(ImageDecoder handler) {
        this.handler = handler;
    }

    public final void connect(String ip) {
        System.out.println("connect to " + ip + ":" + GameMidlet.profile);
        if (!connected && !connecting) {
            encryptEnabled = false;
            socket = null;

            // The thread is only created here; it is started through the static instance.
            connectThread = new Thread(new ConnectTask(this, ip));
            SmsService.startConnectThread();
        }
    }

    public final void send(Packet message) {
        // Packets wait here until PacketWriter sees encryptEnabled; until then nothing queued is
        // written.
        writer.owner.sendQueue.addElement(message);
    }

    // Ghi một gói: byte lệnh, độ dài 2 byte rồi dữ liệu; mã hóa khi đã bật.
    private synchronized void writePacket(Packet packet) {
        byte[] data = packet.toByteArray();
        try {
			// Encrypting the type byte uses up one key position before the length is written.
			if (encryptEnabled) {
				byte headerByte = encryptByte(packet.type);
                output.writeByte(headerByte);
            } else {
                output.writeByte(packet.type);
            }

            new StringBuffer("cmd send ---> ").append(packet.type).toString();

			if (data == null) {
                output.writeShort(0);
                bytesSent += 5;
            } else {
                int dataLen = data.length;
                // Độ dài được mã hóa từng byte, trừ gói lệnh -31.
                if (packet.type != -31 && encryptEnabled) {
                    // For a length of 300, the high byte 1 and the low byte 44 are each XORed with
                    // the next key position, so three positions are used before the payload.
                    byte highByte = encryptByte((byte) (dataLen >> 8));
                    output.writeByte(highByte);
                    byte lowByte = encryptByte((byte) dataLen);
                    output.writeByte(lowByte);
                } else {
                    // For type -31 the length goes out in plain form, while its type byte and
                    // payload are still encrypted.
                    output.writeShort(dataLen);
                }

				if (encryptEnabled) {
                    for (int i = 0; i < data.length; i++) {
                        // Encrypts in place, overwriting the array returned by toByteArray.
                        data[i] = encryptByte(data[i]);
                    }
                }

                output.write(data);
                bytesSent += 5 + data.length;
            }

            output.flush();

        } catch (IOException e) {
            // The error is only printed; the caller gets no signal that the write failed.
            e.printStackTrace();
        }
    }

    // XOR với khóa tại vị trí gửi hiện tại rồi dời vị trí theo vòng.
    private byte encryptByte(byte byt) {
        // With a four-byte key, positions 0 to 3 are used in turn; after position 3 the counter
        // reaches 4 and 4 % 4 wraps it back to 0.
        byte b = (byte) (this.cryptKey[sendKeyPos++] & 255 ^ byt & 255);
        if (sendKeyPos >= cryptKey.length) {
            sendKeyPos = (byte) (sendKeyPos % cryptKey.length);
        }
        return b;
    }

    public final void disconnect() {
		BotSettings.instance.reset();
        closeAll();
    }

    // Xoá khóa và hàng đợi, đóng socket, luồng dữ liệu và các luồng chạy.
    private void closeAll() {
        cryptKey = null;

        keyPos = 0;
        sendKeyPos = 0;

        encryptEnabled = false;

        connected = false;
		connecting = false;
		// Unsent packets are discarded rather than kept for the next connection.
		sendQueue.removeAllElements();

		try {
			if (socket != null) { ((Connection) socket).close(); socket = null; }
            if (output != null) { output.close(); output = null; }
            if (input != null) { input.close(); input = null; }
			if (writeThread != null) { if (writeThread.isAlive()) writeThread.interrupt(); writeThread = null; }
			if (keepAliveThread != null) { if (keepAliveThread.isAlive()) keepAliveThread.interrupt(); keepAliveThread = null; }
			if (connectThread != null) { if (connectThread.isAlive()) connectThread.interrupt(); connectThread = null; }
			if (readThread != null) { if (readThread.isAlive()) readThread.interrupt(); readThread = null; }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These static helpers give PacketWriter and the other package classes access to private state
     * and methods.
     */
    static void setOutput(GameConnection connection, DataOutputStream outputStream) {
        connection.output = outputStream;
    }

    static PacketWriter getWriter(GameConnection connection) {
        return connection.writer;
    }

    static void sendPacket(GameConnection connection, Packet packet) {
        connection.writePacket(packet);
    }

    static void setSendQueue(GameConnection connection, SyncVector vector) {
        connection.sendQueue = vector;
    }

    static SyncVector getSendQueue(GameConnection connection) {
        return connection.sendQueue;
    }

    static void closeAllFor(GameConnection connection) {
        connection.closeAll();
    }

    // XOR với khóa tại vị trí keyPos rồi dời vị trí theo vòng.
    static byte encryptByteFor(GameConnection connection, byte byt) {
        // Same XOR scheme as encryptByte, but driven by keyPos.
        byte b = (byte) (connection.cryptKey[connection.keyPos++] & 255 ^ byt & 255);

        if (connection.keyPos >= connection.cryptKey.length) {
            connection.keyPos = (byte) (connection.keyPos % connection.cryptKey.length);
        }

        return b;
    }
}
