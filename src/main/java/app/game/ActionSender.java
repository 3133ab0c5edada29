package app.game;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the client's requests and queues them on the GameSocket (SendLoop writes them once the
 * key table has arrived). One instance, reached through getInstance(). Command ids and body
 * layouts are those of stubs/server/PROTOCOL.md.
 */
public final class ActionSender {
    /**
     * Command ids sent as the packet's command byte. The values must match the server's table;
     * they are not contiguous, since 38 and 39 are unused.
     */
    public static final byte LOGIN = 1;
    public static final byte SELECT_CHAR = 2;
    public static final byte CREATE_CHAR = 3;
    public static final byte MOVE = 4;
    public static final byte MAP_CHANGE = 5;
    public static final byte ZONE_CHANGE = 6;
    public static final byte ZONE_LIST = 7;
    public static final byte RESPAWN = 8;
    public static final byte FOCUS = 9;
    public static final byte SKILL = 10;
    public static final byte SKILL_CAST = 11;
    public static final byte PICKUP = 12;
    public static final byte USE_ITEM = 13;
    public static final byte UNEQUIP = 14;
    public static final byte DROP_ITEM = 15;
    public static final byte SELL_ITEM = 16;
    public static final byte ITEM_INFO_REQ = 17;
    public static final byte BOX_PUT = 18;
    public static final byte BOX_TAKE = 19;
    public static final byte NPC_OPEN = 20;
    public static final byte NPC_ACTION = 21;
    public static final byte NPC_REPLY = 22;
    public static final byte NPC_CLOSE = 23;
    public static final byte CHAT = 24;
    public static final byte ROLE = 25;
    public static final byte PARTY_INVITE = 26;
    public static final byte INVITE_REPLY = 27;
    public static final byte TRADE_INVITE = 28;
    public static final byte TRADE_ITEMS = 29;
    public static final byte TRADE_CONFIRM = 30;
    public static final byte REVIVE = 31;
    public static final byte UPGRADE = 32;
    public static final byte FACTION_STAT = 33;
    public static final byte FACTION_ENTER = 34;
    public static final byte REFRESH = 35;
    public static final byte EFFECT_REQ = 36;
    public static final byte ICON_REQ = 37;
    public static final byte PARTY_ASK = 40;
    /** Duel invitation (the server's; this client only answers duels, it sends none). */
    public static final byte DUEL_INVITE = 41;

    private static ActionSender instance;

    private ActionSender() {
    }

    /**
     * Lazy singleton. It is synchronized so that two threads asking at once cannot create two
     * senders.
     */
    public static synchronized ActionSender getInstance() {
        if (instance == null) {
            instance = new ActionSender();
        }
        return instance;
    }

    /** Queues the packet; SendLoop writes it once the key table has arrived. */
    private void send(Packet packet) {
        // Queuing only, so a request made before the key table arrives is delayed, not lost.
        GameSocket.getInstance().send(packet);
    }

    /** A request with no body. */
    private void sendEmpty(byte cmd) {
        send(new Packet(cmd));
    }

    // ---- account and character ----

    public void sendLogin(String user, String pass, String version) {
        // Body: three writeUTF strings, user then pass then version.
        Packet p = new Packet(LOGIN);
        try {
            DataOutputStream w = p.getWriter();
            // Null becomes "" because writeUTF needs a string. Each string goes out with a 2-byte
            // length, so text over 65535 encoded bytes throws, and the catch drops the whole
            // packet.
            w.writeUTF(user == null ? "" : user);
            w.writeUTF(pass == null ? "" : pass);
            w.writeUTF(version == null ? "" : version);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void selectChar(int slot) {
        // The slot is stored before sending, so a relogin picks the same slot even if the answer
        // never comes.
        AudioManager.charSlot = slot;
        Packet p = new Packet(SELECT_CHAR);
        try {
            // writeByte keeps only the low 8 bits, so slots must be 0..255.
            p.getWriter().writeByte(slot);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The name typed on the creation screen ("" lets the server choose one), race and look. */
    public void sendCreateCharacter(String name, int race, int look) {
        Packet p = new Packet(CREATE_CHAR);
        try {
            DataOutputStream w = p.getWriter();
            // Surrounding spaces are trimmed, so a name of only spaces reaches the server as "".
            w.writeUTF(name == null ? "" : name.trim());
            w.writeByte(race);
            // The look goes out as 16 bits. Race is a single byte.
            w.writeShort(look);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- moving, maps and zones ----

    /** The own character's pixel position. */
    public void sendMove(int x, int y) {
        Packet p = new Packet(MOVE);
        try {
            // x and y are 16-bit shorts. Positions outside -32768..32767 wrap.
            p.getWriter().writeShort(x);
            p.getWriter().writeShort(y);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Asks to go through the portal the character stands at (the server finds it by position). */
    public void sendMapChange() {
        PlayerState me = PlayerState.current();
        Packet p = new Packet(MAP_CHANGE);
        try {
            // With no current character the request still goes out, at position (0,0).
            p.getWriter().writeShort(me == null ? 0 : me.x);
            p.getWriter().writeShort(me == null ? 0 : me.y);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** itemSlot -1: without a zone item, next to the zone keeper. */
    public void sendZoneChange(int zone, int itemSlot) {
        Packet p = new Packet(ZONE_CHANGE);
        try {
            p.getWriter().writeByte(zone);
            // -1 goes out as the byte 0xFF, which is the "no zone item" case.
            p.getWriter().writeByte(itemSlot);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Stops the current attack; the server answers with the zone counts. */
    public void sendStop() {
        // Same command and empty body as requestZoneCounts. The server tells the two apart only by
        // its own state.
        sendEmpty(ZONE_LIST);
    }

    /** Asks for the number of players in each zone of the map (answer: ZONE_COUNTS). */
    public void requestZoneCounts() {
        sendEmpty(ZONE_LIST);
    }

    /** After dying: back to the home map. */
    public void sendReset() {
        // Respawn mode byte: 0 home map, 1 revive on the spot.
        sendRespawn(0);
    }

    /** After dying: revive on the spot, using one reset. */
    public void sendResetAll() {
        sendRespawn(1);
    }

    private void sendRespawn(int mode) {
        Packet p = new Packet(RESPAWN);
        try {
            p.getWriter().writeByte(mode);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        sendEmpty(REFRESH);
    }

    // ---- fighting ----

    public void sendAttackTarget(int monsterId) {
        // Focus kind byte: 0 monster, 1 player. The id follows as a 4-byte int.
        sendFocus(0, monsterId);
    }

    public void targetPlayer(int playerId) {
        sendFocus(1, playerId);
    }

    private void sendFocus(int kind, int id) {
        Packet p = new Packet(FOCUS);
        try {
            p.getWriter().writeByte(kind);
            p.getWriter().writeInt(id);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Selects the skill the next cast uses. */
    public void sendSkill(int skillId) {
        Packet p = new Packet(SKILL);
        try {
            // The skill id is a 16-bit short.
            p.getWriter().writeShort(skillId);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Casts the selected skill with no target (self skills). */
    public void sendSkillConfirm() {
        // Sends type 0 and two empty id lists: a single body of bytes 0, 0, 0.
        sendSkillTargets(null, null, 0);
    }

    /**
     * Casts the selected skill. type 1: on the monsters, type 2: on the players (allies or PK
     * targets). Elements may be monsters (BuffState), players (PlayerState), party members or
     * Integer ids.
     */
    public void sendSkillTargets(SyncVector monsters, SyncVector players, int type) {
        Packet p = new Packet(SKILL_CAST);
        try {
            DataOutputStream w = p.getWriter();
            // SKILL_CAST body: the type byte, then the monster ids, then the player ids, each list
            // as a count byte followed by 4-byte ids.
            w.writeByte(type);
            writeIds(w, monsters);
            writeIds(w, players);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a count byte, then that many ints. An element of any other class is skipped, and the
     * count covers only the ids actually written. A null list writes just the count 0.
     */
    private static void writeIds(DataOutputStream w, SyncVector list) throws IOException {
        // The count is capped at 255 because it is sent as one byte. Elements past index 254 are
        // never sent.
        int[] ids = new int[list == null ? 0 : Math.min(list.size(), 255)];
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            Object o = list.elementAt(i);
            if (o instanceof BuffState) {
                ids[n++] = ((BuffState) o).id;
            } else if (o instanceof PlayerState) {
                ids[n++] = ((PlayerState) o).id;
            } else if (o instanceof PartyMember) {
                ids[n++] = ((PartyMember) o).id;
            } else if (o instanceof Integer) {
                ids[n++] = ((Integer) o).intValue();
            }
        }
        // n, not ids.length, so skipped elements leave no zero ids behind.
        w.writeByte(n);
        for (int i = 0; i < n; i++) {
            w.writeInt(ids[i]);
        }
    }

    /** 0 peaceful, 3 PK. */
    public void setRole(int role) {
        Packet p = new Packet(ROLE);
        try {
            p.getWriter().writeByte(role);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Revives a dead party member. */
    public void sendRevive(int playerId) {
        sendIdRequest(REVIVE, playerId);
    }

    /**
     * Body of a bare 4-byte id, shared by revive, pickup and the party and trade invites.
     */
    private void sendIdRequest(byte cmd, int id) {
        Packet p = new Packet(cmd);
        try {
            p.getWriter().writeInt(id);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- items ----

    public void sendPickup(int dropId) {
        sendIdRequest(PICKUP, dropId);
    }

    /** Uses (or wears) the item in a bag slot. */
    public void sendUseItem(int slot) {
        sendSlotRequest(USE_ITEM, slot);
    }

    /** Takes off the worn item of that type. */
    public void useItemType(int type) {
        sendSlotRequest(UNEQUIP, type);
    }

    /** Puts a bag slot into the box. */
    public void storeItem(int bagSlot) {
        sendSlotRequest(BOX_PUT, bagSlot);
    }

    /** Takes a box slot into the bag. */
    public void takeItem(int boxSlot) {
        sendSlotRequest(BOX_TAKE, boxSlot);
    }

    /**
     * A single slot byte: bag slot, box slot or equipment type, depending on cmd.
     */
    private void sendSlotRequest(byte cmd, int slot) {
        Packet p = new Packet(cmd);
        try {
            p.getWriter().writeByte(slot);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Drops the whole stack of a bag slot. */
    public void sendDrop(int slot) {
        // A count of -1 goes out as the short 0xFFFF, meaning the whole stack.
        dropStack(slot, -1);
    }

    public void dropStack(int slot, int count) {
        sendSlotCount(DROP_ITEM, slot, count);
    }

    public void sendSell(int slot, int count) {
        sendSlotCount(SELL_ITEM, slot, count);
    }

    /**
     * Body: the slot byte, then the count as a 16-bit short.
     */
    private void sendSlotCount(byte cmd, int slot, int count) {
        Packet p = new Packet(cmd);
        try {
            p.getWriter().writeByte(slot);
            p.getWriter().writeShort(count);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** where: 0 bag, 1 box, 2 equipment. */
    public void requestInfo(int where, int slot) {
        // Two bytes: the list (0 bag, 1 box, 2 equipment), then the slot in it.
        Packet p = new Packet(ITEM_INFO_REQ);
        try {
            p.getWriter().writeByte(where);
            p.getWriter().writeByte(slot);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Upgrades item with the material slots (null entries are skipped). */
    public void sendStack(ActionSlot item, ActionSlot[] materials, boolean flag) {
        // Without the item being upgraded, nothing is sent.
        if (item == null) {
            return;
        }
        Packet p = new Packet(UPGRADE);
        try {
            DataOutputStream w = p.getWriter();
            // UPGRADE body: the item's slot byte, the flag, then the material slots as a counted
            // byte list.
            w.writeByte(item.index);
            w.writeBoolean(flag);
            writeSlots(w, materials);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts first and writes second, because the count byte must come before the indexes. Both
     * passes skip nulls, so the count always matches. A null array writes only 0.
     */
    private static void writeSlots(DataOutputStream w, ActionSlot[] items) throws IOException {
        int n = 0;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    n++;
                }
            }
        }
        w.writeByte(n);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    // Only the slot index is sent, as a byte, so indexes above 255 wrap.
                    w.writeByte(items[i].index);
                }
            }
        }
    }

    // ---- NPCs ----

    public void sendNpcSelect(int npcId) {
        Packet p = new Packet(NPC_OPEN);
        try {
            p.getWriter().writeShort(npcId);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendNpcAction(byte kind, int npcId, int menu, int option) {
        Packet p = new Packet(NPC_ACTION);
        try {
            DataOutputStream w = p.getWriter();
            // NPC_ACTION body: kind, a 16-bit npc id, menu byte, option byte. It is the NPC_REPLY
            // layout with a leading kind byte.
            w.writeByte(kind);
            w.writeShort(npcId);
            w.writeByte(menu);
            w.writeByte(option);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Picks option of menu of the npc. */
    public void sendNpcReply(int npcId, int menu, int option) {
        Packet p = new Packet(NPC_REPLY);
        try {
            DataOutputStream w = p.getWriter();
            w.writeShort(npcId);
            w.writeByte(menu);
            w.writeByte(option);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Ends the npc dialog. */
    public void flushActions() {
        sendEmpty(NPC_CLOSE);
    }

    // ---- chat, party, trade ----

    /** to null or empty: everyone in the zone; otherwise a private message to that name. */
    public void sendChat(String text, String to) {
        // Empty or null text sends nothing at all, whoever the recipient is.
        if (text == null || text.length() == 0) {
            return;
        }
        Packet p = new Packet(CHAT);
        try {
            // The recipient comes before the text. "" means the zone.
            p.getWriter().writeUTF(to == null ? "" : to);
            p.getWriter().writeUTF(text);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendPartyInvite(int playerId) {
        sendIdRequest(PARTY_INVITE, playerId);
    }

    /** Asks the leader playerId to take this character into the leader's party. */
    public void sendPartyAsk(int playerId) {
        sendIdRequest(PARTY_ASK, playerId);
    }

    /** Trade invitation. */
    public void sendInvite(int playerId) {
        sendIdRequest(TRADE_INVITE, playerId);
    }

    /** kind: 0 party, 1 trade, 2 duel. */
    public void replyInvite(int kind, int fromId, boolean accept) {
        Packet p = new Packet(INVITE_REPLY);
        try {
            // The kind byte says which invitation is answered. The inviter's id lets the server
            // match it.
            p.getWriter().writeByte(kind);
            p.getWriter().writeInt(fromId);
            p.getWriter().writeBoolean(accept);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers and locks money (yên, 0 = none) and the non-null items in the open trade (none: only
     * receives).
     */
    public void sendItems(int money, ActionSlot[] items) {
        Packet p = new Packet(TRADE_ITEMS);
        try {
            // Money is a 4-byte int and comes before the item list.
            p.getWriter().writeInt(money);
            // A null or all-null array writes a count of 0, so only money (or nothing) is offered.
            writeSlots(p.getWriter(), items);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Confirms the open trade. */
    public void sendConfirm() {
        sendEmpty(TRADE_CONFIRM);
    }

    // ---- faction ----

    public void sendStat(int a, int b, int c) {
        Packet p = new Packet(FACTION_STAT);
        try {
            // Three bytes in a, b, c order.
            p.getWriter().writeByte(a);
            p.getWriter().writeByte(b);
            p.getWriter().writeByte(c);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Enters the faction area at that stage. */
    public void setStatus(int stage, int b) {
        Packet p = new Packet(FACTION_ENTER);
        try {
            p.getWriter().writeByte(stage);
            p.getWriter().writeByte(b);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- resources ----

    public void requestEffect(short effId) {
        sendShortRequest(EFFECT_REQ, effId);
    }

    public void requestImage(short iconId) {
        sendShortRequest(ICON_REQ, iconId);
    }

    /**
     * The value is a 16-bit short, so resource ids must fit in a short.
     */
    private void sendShortRequest(byte cmd, int value) {
        Packet p = new Packet(cmd);
        try {
            p.getWriter().writeShort(value);
            send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
