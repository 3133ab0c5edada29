/*
 * Runs a second scripted player over a TCP socket for the tests, so the tests can trade, invite
 * and chat with it. The constructor swaps a handshake for a repeating XOR key and starts a daemon
 * reader thread, and every frame in both directions is XORed byte by byte with that key. The
 * reader thread decodes each incoming frame and updates the volatile fields, the bag and the
 * message lists, which the test thread then polls. When the reader sees an invite or an opened
 * trade, it answers by itself, using the flags and offers the test set beforehand.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * A second player for the tests, since only one client runs per JVM: a small scripted client of
 * the stand-in server speaking stubs/server/PROTOCOL.md (key exchange, XOR framing). It logs in, keeps
 * its bag and gold as the server reports them, and, when told to, answers trades as a player
 * would: accept the invite, lock its offer, confirm.
 */
final class PeerClient {
    // client -> server
    static final int LOGIN = 1, SELECT_CHAR = 2, INVITE_REPLY = 27, TRADE_INVITE = 28, TRADE_ITEMS = 29,
            TRADE_CONFIRM = 30, PARTY_INVITE = 26, DUEL_INVITE = 41;
    // server -> client
    static final int CHAR_LIST = 61, MAP_ENTER = 62, SELF_INFO = 63, BAG = 65, BAG_SLOT = 66, INFO = 83,
            INVITE = 87, TRADE = 88, PLAYER_HP = 74, PLAYER_DIE = 75, PARTY = 86, CHAT_MSG = 80;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private byte[] key;
    /**
     * Each direction keeps its own position in the key, and the server must keep the same counts;
     * if one byte is skipped or sent out of order, every later byte decodes wrongly.
     */
    private int sendPos;
    private int recvPos;

    /**
     * Stays -1 until SELF_INFO arrives; PLAYER_HP and PLAYER_DIE compare against it, so updates
     * that arrive before SELF_INFO are ignored.
     */
    volatile int id = -1;
    volatile int gold;
    volatile boolean inMap;
    /** bag slot -> {templateId, count} */
    final Map<Integer, int[]> bag = new HashMap<>();
    /** what this peer locks when a trade opens: money and bag slots */
    volatile int offerMoney;
    /**
     * Read once, when a trade opens, so set these before the other player invites.
     */
    volatile int[] offerSlots = new int[0];
    /** accept trade invites (and then lock and confirm) */
    volatile boolean acceptTrades;
    volatile int tradesOpened;
    volatile int tradesDone;
    volatile int tradesFailed;
    /** the last INFO text */
    volatile String lastInfo = "";
    /** every INFO text, oldest first */
    final java.util.List<String> infos = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /** chat heard, "name: text", oldest first */
    final java.util.List<String> chats = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /** accept party invites (and asks) */
    volatile boolean acceptParties;
    volatile int partyInvites;
    /** the party's names as PARTY gives them, leader first; empty = none */
    volatile String[] party = new String[0];
    /** own hp and max hp as PLAYER_HP reports them; -1 = not reported yet */
    volatile int hp = -1;
    volatile int maxHp;

    PeerClient() throws IOException {
        socket = new Socket("127.0.0.1", server.GameServer.DEFAULT_PORT);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // This opening frame goes out in the clear, because no key exists yet.
        out.write(new byte[] {-27, 0, 0});
        out.flush();
        DataInputStream d = new DataInputStream(in);
        // Drops the reply's command byte; only the two-byte length and the body are used.
        d.readByte();
        byte[] body = new byte[d.readUnsignedShort()];
        d.readFully(body);
        // The body's first byte gives the key length, and each later key byte is XORed with the
        // one before it: body {3, 5, 1, 2} gives key {5, 5^1=4, 4^2=6}.
        key = new byte[body[0]];
        for (int i = 0; i < key.length; i++) {
            key[i] = body[i + 1];
            if (i > 0) {
                key[i] ^= key[i - 1];
            }
        }
        // Starts only after the key is set, because readByte needs it from the first byte on.
        Thread reader = new Thread(this::readLoop, "peer");
        reader.setDaemon(true);
        reader.start();
    }

    /** Logs in and enters the map with the first character of the account. */
    void enter(String user, String pass) throws Exception {
        send(LOGIN, w -> {
            w.writeUTF(user);
            w.writeUTF(pass);
            w.writeUTF("2.5.1");
        });
        // Nothing waits for CHAR_LIST, so this pause gives the login reply time to arrive before
        // the character is chosen.
        Thread.sleep(300);
        send(SELECT_CHAR, w -> w.writeByte(0));
        TestGame.await(user + " in the map", () -> inMap, 10000);
    }

    /** Says text to everyone in the zone (CHAT with no receiver). */
    void say(String text) throws IOException {
        // Command 24 has no named constant; the empty first string leaves the receiver blank.
        send(24, w -> {
            w.writeUTF("");
            w.writeUTF(text);
        });
    }

    /** cmd PARTY_INVITE, TRADE_INVITE or DUEL_INVITE */
    void invite(int cmd, int playerId) throws IOException {
        send(cmd, w -> w.writeInt(playerId));
    }

    void inviteToTrade(int playerId) throws IOException {
        send(TRADE_INVITE, w -> w.writeInt(playerId));
    }

    /** How many of that template the bag holds. */
    int count(int templateId) {
        // Locked because the reader thread replaces or edits the bag while tests read it.
        synchronized (bag) {
            int n = 0;
            // Adds the counts from every slot that holds the template: slots holding 3 and 5 of
            // template 7 give 8.
            for (int[] e : bag.values()) {
                if (e[0] == templateId) {
                    n += e[1];
                }
            }
            return n;
        }
    }

    int slotOf(int templateId) {
        synchronized (bag) {
            // Returns the first matching slot the HashMap yields, which is not always the lowest
            // slot number, or -1 when none matches.
            for (Map.Entry<Integer, int[]> e : bag.entrySet()) {
                if (e.getValue()[0] == templateId) {
                    return e.getKey();
                }
            }
            return -1;
        }
    }

    void close() {
        try {
            // Closing the socket makes the reader's next read fail, and that ends readLoop.
            socket.close();
        } catch (IOException e) {
            // gone already
        }
    }

    // ---- wire ----

    interface Body {
        void write(DataOutputStream w) throws IOException;
    }

    /**
     * Synchronized because both the test thread and the reader thread send, and sendPos must
     * advance for one frame at a time.
     */
    synchronized void send(int cmd, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        byte[] data = b.toByteArray();
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) cmd;
        // Big-endian 16-bit length: a 300-byte body gives 1 and 44.
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        // The command byte and the length bytes are XORed too, not just the body.
        for (int i = 0; i < frame.length; i++) {
            frame[i] ^= key[sendPos];
            sendPos = (sendPos + 1) % key.length;
        }
        out.write(frame);
        out.flush();
    }

    private int readByte() throws IOException {
        int v = in.read();
        if (v < 0) {
            throw new IOException("closed");
        }
        // Masks to 0..255 after the XOR, so callers get an unsigned byte, or an IOException at end
        // of stream.
        v = (v ^ key[recvPos]) & 0xFF;
        recvPos = (recvPos + 1) % key.length;
        return v;
    }

    private void readLoop() {
        try {
            while (true) {
                // Casts to byte so the command is compared as a signed value, as the -32 check
                // needs.
                int cmd = (byte) readByte();
                int len;
                // A -32 command byte brings in a second header: the real command byte, then a
                // four-byte big-endian length in place of the usual two bytes.
                if (cmd == -32) {
                    cmd = (byte) readByte();
                    len = (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
                } else {
                    len = (readByte() << 8) | readByte();
                }
                byte[] body = new byte[len];
                // Each body byte goes through readByte one at a time so that recvPos stays in step
                // with the stream.
                for (int i = 0; i < len; i++) {
                    body[i] = (byte) readByte();
                }
                // Runs on the reader thread, so any reply sent from handle goes out before the
                // next frame is read.
                handle(cmd, new DataInputStream(new ByteArrayInputStream(body)));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void handle(int cmd, DataInputStream m) throws IOException {
        switch (cmd) {
            case SELF_INFO:
                id = m.readInt();
                // These reads and skips move past the fields before gold; the order must match the
                // server's layout byte for byte.
                m.readUTF();
                m.readByte();
                m.readShort();
                m.skipBytes(16 + 4 + 2);
                m.readInt(); // partyId
                gold = m.readInt();
                break;
            case MAP_ENTER:
                inMap = true;
                break;
            case BAG: {
                m.readUnsignedByte();
                int equip = m.readUnsignedByte();
                for (int i = 0; i < equip; i++) {
                    readItem(m);
                }
                int n = m.readUnsignedByte();
                synchronized (bag) {
                    // A full BAG message replaces the whole bag; the equipped items read above are
                    // thrown away.
                    bag.clear();
                    for (int i = 0; i < n; i++) {
                        int[] e = readItem(m);
                        // The key is the slot index, and the value holds the template and the
                        // count, as the bag field describes.
                        bag.put(e[0], new int[] {e[1], e[2]});
                    }
                }
                break;
            }
            case BAG_SLOT: {
                int[] e = readItem(m);
                synchronized (bag) {
                    // readItem marks an empty slot with template -1, so the slot is removed.
                    if (e[1] < 0) {
                        bag.remove(e[0]);
                    } else {
                        bag.put(e[0], new int[] {e[1], e[2]});
                    }
                }
                break;
            }
            case INFO:
                lastInfo = m.readUTF();
                infos.add(lastInfo);
                break;
            case CHAT_MSG: {
                m.readByte();
                m.readInt();
                String from = m.readUTF();
                chats.add(from + ": " + m.readUTF());
                break;
            }
            case PARTY: {
                m.readInt();
                String[] names = new String[m.readUnsignedByte()];
                for (int i = 0; i < names.length; i++) {
                    m.readInt();
                    names[i] = m.readUTF();
                    m.readShort();
                    m.readByte();
                }
                party = names;
                break;
            }
            case PLAYER_DIE:
                if (m.readInt() == id) {
                    hp = 0;
                }
                break;
            case PLAYER_HP:
                if (m.readInt() == id) {
                    hp = m.readInt();
                    maxHp = m.readInt();
                }
                break;
            case INVITE: {
                int kind = m.readByte();
                int from = m.readInt();
                if (kind == 0) {
                    partyInvites++;
                    // Captures the flag at the moment of the invite, so a later change to the flag
                    // does not alter this reply.
                    boolean accept = acceptParties;
                    send(INVITE_REPLY, w -> {
                        w.writeByte(0);
                        w.writeInt(from);
                        w.writeBoolean(accept);
                    });
                }
                // Only kinds 0 (party) and 1 (trade) get a reply; other kinds, such as duels, get
                // none.
                if (kind == 1) {
                    boolean accept = acceptTrades;
                    send(INVITE_REPLY, w -> {
                        w.writeByte(1);
                        w.writeInt(from);
                        w.writeBoolean(accept);
                    });
                }
                break;
            }
            case TRADE: {
                int op = m.readByte();
                if (op == 0) {
                    tradesOpened++;
                    // Copies the volatile offer into locals so that the items sent match one
                    // consistent setting.
                    int[] slots = offerSlots;
                    int money = offerMoney;
                    send(TRADE_ITEMS, w -> {
                        w.writeInt(money);
                        w.writeByte(slots.length);
                        for (int s : slots) {
                            w.writeByte(s);
                        }
                    });
                    // Confirms right after locking, with an empty body, as a player who accepts at
                    // once would.
                    send(TRADE_CONFIRM, w -> { });
                } else if (op == 2) {
                    // op 2 carries the result: true counts as a finished trade, false as a failed
                    // one.
                    if (m.readBoolean()) {
                        tradesDone++;
                    } else {
                        tradesFailed++;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /** {index, templateId (-1 empty), count} */
    private static int[] readItem(DataInputStream m) throws IOException {
        int index = m.readByte();
        int templateId = m.readShort();
        // An empty slot stops after the template, and nothing else follows for it.
        if (templateId < 0) {
            return new int[] {index, -1, 0};
        }
        int count = m.readShort();
        m.readByte();
        m.readByte();
        m.readBoolean();
        m.readLong();
        int options = m.readUnsignedByte();
        // Each option takes five bytes, so 3 options skip 15 bytes.
        m.skipBytes(options * 5);
        return new int[] {index, templateId, count};
    }
}
