/*
 * Decodes each server message by its type byte and applies it to shared client state: the own
 * PlayerState, the ActorList world lists, MapManager, the CombatBot queues and the static menu and
 * trade fields declared here. handle() switches on packet.type and calls one reader per message,
 * which consumes the body in wire order and then writes the results into that state. MAP_ENTER and
 * MAP_ACTORS empty the zone through clearWorld before reading the new actors; MAP_ENTER then sets
 * the map flags and wakes the threads blocked in LoginMonitor and MapManager. The bag reader hands
 * existing ActionSlot objects on to the new arrays, so objects held by other code see the new slot
 * and level. A message shorter than its layout ends that message only: the exception is logged and
 * the packet is closed.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The packet dispatcher: GameSocket hands every decoded server message to handle() on the reader
 * thread, which updates the client state (own character, world lists, map, screens) and wakes the
 * threads waiting for it. Message ids and layouts are those of stubs/server/PROTOCOL.md.
 */
public final class DefaultRegistrations {
    /**
     * Type ids matched against packet.type in handle(); they are switch labels, so each must be a
     * distinct constant that fits in a byte.
     */
    public static final byte LOGIN_WAIT = -26;
    public static final byte LOGIN_FAIL = 60;
    public static final byte CHAR_LIST = 61;
    public static final byte MAP_ENTER = 62;
    public static final byte SELF_INFO = 63;
    public static final byte SKILLS = 64;
    public static final byte BAG = 65;
    public static final byte BAG_SLOT = 66;
    public static final byte PLAYER_ADD = 67;
    public static final byte PLAYER_MOVE = 68;
    public static final byte PLAYER_REMOVE = 69;
    public static final byte MONSTER_ADD = 70;
    public static final byte MONSTER_MOVE = 71;
    public static final byte MONSTER_HP = 72;
    public static final byte MONSTER_DIE = 73;
    public static final byte PLAYER_HP = 74;
    public static final byte PLAYER_DIE = 75;
    public static final byte NPC_ADD = 76;
    public static final byte DROP_ADD = 77;
    public static final byte DROP_REMOVE = 78;
    public static final byte PICKUP_RESULT = 79;
    public static final byte CHAT = 80;
    public static final byte NPC_MENU = 81;
    public static final byte SUB = 82;
    public static final byte INFO = 83;
    public static final byte MAP_DENIED = 84;
    public static final byte ZONE_COUNTS = 85;
    public static final byte PARTY = 86;
    public static final byte INVITE = 87;
    public static final byte TRADE = 88;
    public static final byte ITEM_TEMPLATES = 89;
    public static final byte MONSTER_TEMPLATES = 90;
    public static final byte EFFECT_DATA = 91;
    public static final byte ICON_DATA = 92;
    public static final byte EFFECTS = 93;
    public static final byte ZONE_DELAY = 94;
    public static final byte BOX = 95;
    public static final byte ROLE = 96;
    public static final byte MAP_ACTORS = 97;
    public static final byte ITEM_INFO = 98;
    public static final byte BLOCKED_WORDS = 99;
    /**
     * The ids jump from 99 to 110, so types 100 to 109 reach the default branch and are only
     * logged.
     */
    public static final byte EXP_TABLE = 110;
    public static final byte PK_INFO = 111;
    public static final byte QUEST = 112;
    public static final byte BEAST_TASK = 113;
    public static final byte ITEM_ACK = 114;
    public static final byte SMS_REQUEST = 115;
    public static final byte UPGRADE_TABLE = 116;

    /** Lower-case words ChatFilter looks for; the server may replace them (BLOCKED_WORDS). */
    public static SyncVector blockedWords = new SyncVector();

    /** Status line and options of the last npc menu (NPC_MENU). */
    public static short menuNpc = -1;
    /**
     * NPC_MENU replaces menuNpc, menuId, menuTitle and menuOptions together; menuOptions starts as
     * an empty array rather than null, so its length can be read before any menu has arrived.
     */
    public static byte menuId = 0;
    public static String menuTitle = null;
    public static String[] menuOptions = new String[0];

    /** The partner's offer in the open trade. */
    public static ActionSlot[] tradeOffer = new ActionSlot[0];
    /** The partner's money (yên) in the open trade. */
    public static int tradeMoney;

    /**
     * SUB messages are passed on whole, with the body still unread, to this second handler.
     */
    private final ServerMessageHandler subHandler = new ServerMessageHandler();
    /**
     * Set on the first MAP_ENTER this instance handles; later maps only pick among the tile and
     * overlay images already loaded.
     */
    private boolean tilesLoaded = false;

    /**
     * Instances come only from build().
     */
    private DefaultRegistrations() {
    }

    /** The handler given to GameSocket.setPacketHandler. */
    public static DefaultRegistrations build() {
        // Each call returns a new handler with tilesLoaded false, so its first MAP_ENTER loads the
        // tile images again.
        return new DefaultRegistrations();
    }

    public void handle(Packet packet) {
        // The reader starts at the message body; the type byte has already been consumed into
        // packet.type.
        DataInputStream in = packet.getReader();
        try {
            switch (packet.type) {
                case LOGIN_WAIT:
                    onLoginWait(in);
                    break;
                case LOGIN_FAIL:
                    onLoginFail(in);
                    break;
                case CHAR_LIST:
                    onCharList(in);
                    break;
                case MAP_ENTER:
                    onMapEnter(in);
                    break;
                case SELF_INFO:
                    onSelfInfo(in);
                    break;
                case SKILLS:
                    onSkills(in);
                    break;
                case BAG:
                    onBag(in);
                    break;
                case BAG_SLOT:
                    onBagSlot(in);
                    break;
                case PLAYER_ADD:
                    addPlayer(readPlayer(in));
                    break;
                case PLAYER_MOVE:
                    onPlayerMove(in);
                    break;
                case PLAYER_REMOVE:
                    removePlayer(in.readInt());
                    break;
                case MONSTER_ADD:
                    addMonster(readMonster(in));
                    break;
                case MONSTER_MOVE:
                    onMonsterMove(in);
                    break;
                case MONSTER_HP:
                    onMonsterHp(in);
                    break;
                case MONSTER_DIE:
                    onMonsterDie(in);
                    break;
                case PLAYER_HP:
                    onPlayerHp(in);
                    break;
                case PLAYER_DIE:
                    onPlayerDie(in);
                    break;
                case NPC_ADD:
                    addNpc(readNpc(in));
                    break;
                case DROP_ADD:
                    addDrop(readDrop(in));
                    break;
                case DROP_REMOVE:
                    removeDrop(in.readInt());
                    // DROP_REMOVE carries a second int after the drop id; it is read and then
                    // discarded.
                    in.readInt();
                    break;
                case PICKUP_RESULT:
                    onPickupResult(in);
                    break;
                case CHAT:
                    onChat(in);
                    break;
                case NPC_MENU:
                    onNpcMenu(in);
                    break;
                case SUB:
                    // The finally block below closes the packet once this returns, so the
                    // sub-handler must be done with the reader before it returns.
                    subHandler.handle(packet);
                    break;
                case INFO:
                    // Several replies clear pendingFlag before they update the screen: INFO,
                    // NPC_MENU, BOX and MAP_ENTER.
                    ActorList.pendingFlag = 0;
                    showMessage(in.readUTF());
                    break;
                case MAP_DENIED:
                    onMapDenied(in);
                    break;
                case ZONE_COUNTS:
                    onZoneCounts(in);
                    break;
                case PARTY:
                    onParty(in);
                    break;
                case INVITE:
                    onInvite(in);
                    break;
                case TRADE:
                    onTrade(in);
                    break;
                case ITEM_TEMPLATES:
                    onItemTemplates(in);
                    break;
                case MONSTER_TEMPLATES:
                    onMonsterTemplates(in);
                    break;
                case EFFECT_DATA:
                    onEffectData(in);
                    break;
                case ICON_DATA:
                    onIconData(in);
                    break;
                case EFFECTS:
                    onEffects(in);
                    break;
                case ZONE_DELAY:
                    // A single short, stored unchanged.
                    ZoneDelay.seconds = in.readShort();
                    break;
                case BOX:
                    onBox(in);
                    break;
                case ROLE:
                    onRole(in);
                    break;
                case MAP_ACTORS:
                    readActors(in);
                    break;
                case ITEM_INFO:
                    onItemInfo(in);
                    break;
                case BLOCKED_WORDS:
                    onBlockedWords(in);
                    break;
                case EXP_TABLE:
                    onExpTable(in);
                    break;
                case PK_INFO:
                    onPkInfo(in);
                    break;
                case QUEST:
                    onQuest(in);
                    break;
                case BEAST_TASK:
                    onBeastTask(in);
                    break;
                case ITEM_ACK: {
                    // readByte sign-extends, so action 1 goes to acknowledgeDrop and every other
                    // value, negative ones included, goes to requestSell.
                    int action = in.readByte();
                    int slot = in.readByte();
                    if (action == 1) {
                        FilterController.acknowledgeDrop(slot, null);
                    } else {
                        FilterController.requestSell(slot, null);
                    }
                    break;
                }
                case SMS_REQUEST:
                    // Java evaluates arguments from left to right, so the two strings and the
                    // short are read in wire order.
                    GameCanvas.askSms(in.readUTF(), in.readUTF(), in.readShort());
                    break;
                case UPGRADE_TABLE: {
                    // The row count is capped at the length of smallWeights; with 12 rows sent and
                    // an array of 10, only 10 rows of six ints (24 bytes each) are read. The rest
                    // stays unread and is dropped when the packet closes. The other five arrays
                    // must be at least as long as smallWeights.
                    int n = Math.min(in.readUnsignedByte(), GameClient.smallWeights.length);
                    for (int i = 0; i < n; i++) {
                        GameClient.smallWeights[i] = in.readInt();
                        GameClient.mediumWeights[i] = in.readInt();
                        GameClient.largeWeights[i] = in.readInt();
                        GameClient.smallCounts[i] = in.readInt();
                        GameClient.mediumCounts[i] = in.readInt();
                        GameClient.largeCounts[i] = in.readInt();
                    }
                    break;
                }
                default:
                    // Unknown types are logged with their id and otherwise ignored; their body is
                    // discarded by the close below.
                    DebugLog2.logGeneral("[NET] lenh la " + packet.type);
                    break;
            }
        } catch (IOException e) {
            // DataInputStream throws EOFException when a body ends early; fields already applied
            // stay applied, and only the rest of this one message is lost.
            DebugLog2.logGeneral("[NET] goi " + packet.type + " thieu du lieu: " + e);
        } finally {
            // Runs on every path, including a RuntimeException that leaves handle().
            packet.close();
        }
    }

    /**
     * The link failed while connecting: forget the world and the login progress and tell the user,
     * unless the relogin loop is handling it.
     */
    public void reset() {
        // The lists are emptied before any waiter is woken, so threads blocked on a map or on a
        // sleep come back to an empty world.
        clearWorld();
        MapManager.wakeWaiters();
        SleepGate.wakeSleep();
        if (!LoginMonitor.isReloginActive()) {
            Config2.showError("Không kết nối được máy chủ");
        }
    }

    // ---- login ----

    private void onLoginWait(DataInputStream in) throws IOException {
        // A signed short. At most 1 second is stored as the wait, so 0 or -5 still gives a
        // one-second wait; the default text shows the raw value.
        int seconds = in.readShort();
        String text = in.readUTF();
        GameCanvas.loginWaitSeconds = seconds > 0 ? seconds : 1;
        Config2.showError(text.length() > 0 ? text : "Vui lòng đợi " + seconds + " giây rồi đăng nhập lại");
    }

    private void onLoginFail(DataInputStream in) throws IOException {
        // Only reason 0 sets wrongNick; any other reason leaves the flag as it was.
        byte reason = in.readByte();
        String text = in.readUTF();
        if (reason == 0) {
            ReloginThread.wrongNick = true;
        }
        if (text.length() == 0) {
            text = reason == 0 ? "Sai tên đăng nhập hoặc mật khẩu" : "Đăng nhập thất bại";
        }
        DebugLog2.logLoginMessage("[LOGIN] tu choi: " + text);
        // Two error paths: inside the relogin loop the text goes to GameCanvas, outside it to
        // Config2.
        if (LoginMonitor.isReloginActive()) {
            // the relogin loop shows its status box; the error replaces it and ends the backoff
            GameCanvas.showError(text);
        } else {
            Config2.showError(text);
        }
    }

    private void onCharList(DataInputStream in) throws IOException {
        // The entry count is 0 to 255; each entry is a name, a job byte and a level short.
        int n = in.readUnsignedByte();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            String name = in.readUTF();
            // Job and level are not kept, but they must still be read so that the next entry's
            // name starts at the right byte.
            in.readByte(); // job
            in.readShort(); // level
            // An empty name becomes null in the array handed to AudioManager.
            names[i] = name.length() == 0 ? null : name;
        }
        // A character list counts as a successful login: both flags are reset before signalLogin,
        // so the woken thread sees them cleared.
        ReloginThread.wrongNick = false;
        GameCanvas.loginWaitSeconds = 0;
        AudioManager.showCharacters(names);
        LoginMonitor.signalLogin();
    }

    // ---- map ----

    private void onMapEnter(DataInputStream in) throws IOException {
        // The MAP_ENTER body is: map id, zone, zone count, tile set, width, height, the tiles, the
        // portals, the own position, then the actor lists in the MAP_ACTORS layout.
        short mapId = in.readShort();
        byte zone = in.readByte();
        int zoneCount = in.readUnsignedByte();
        byte tileSet = in.readByte();
        int width = in.readUnsignedByte();
        int height = in.readUnsignedByte();
        // The array holds width and height in its first two bytes, then the width*height tile
        // bytes; a 20 x 15 map gives 302 bytes. Sizes up to 255 keep their bits when cast back to
        // a byte: 200 is stored as -56.
        byte[] data = new byte[2 + width * height];
        data[0] = (byte) width;
        data[1] = (byte) height;
        in.readFully(data, 2, width * height);
        int portals = in.readUnsignedByte();
        // One Bounds per portal goes into nodes, and the same index in names holds the destination
        // map id as text.
        java.util.Vector nodes = new java.util.Vector();
        String[] names = new String[portals];
        for (int i = 0; i < portals; i++) {
            short left = in.readShort();
            short top = in.readShort();
            short right = in.readShort();
            short bottom = in.readShort();
            short toMap = in.readShort();
            nodes.addElement(new Bounds(left, top, right, bottom));
            names[i] = String.valueOf(toMap);
        }
        short x = in.readShort();
        short y = in.readShort();

        // Read before mapId is overwritten, so lastMapId is the map being left.
        int oldMap = MapManager.mapId;
        MapManager.lastMapId = oldMap;
        MapManager.mapId = mapId;
        MapManager.zoneId = zone;
        // Tile sets outside 1 to 4 fall back to 1, so 0 or 7 both give 1.
        MapManager.mapType = tileSet < 1 || tileSet > 4 ? 1 : tileSet;
        MapManager.nodeList = nodes;
        MapManager.nodeNames = names;
        // The map data is loaded first and the layers are built last, from the mapType set above;
        // tile images are loaded in between, once per handler.
        MapManager.loadMapData(mapId, new ByteArrayInputStream(data));
        MapManager.loadMap();
        if (!tilesLoaded) {
            MapManager.loadTileImages();
            MapManager.loadOverlayImages();
            tilesLoaded = true;
        }
        MapManager.selectTileImages();
        MapManager.buildMapLayers(MapManager.mapType);
        // Counts from the previous map are dropped until a new ZONE_COUNTS arrives.
        ActorList.zoneCounts = null;

        // The own position and map are set before readActors, so both x and serverX start at the
        // arrival point.
        PlayerState me = PlayerState.current();
        me.x = x;
        me.y = y;
        me.serverX = x;
        me.serverY = y;
        me.mapId = mapId;
        // readActors begins with clearWorld, which also drops the own target monster and target
        // player.
        readActors(in);

        // These three are set only after the map and the actors are in place, and just before the
        // waiters are woken.
        MapManager.mapReady = 1;
        MapManager.loadCount++;
        MapManager.hopVersion++;
        // The arrival is logged only when the zone count is above zero and map logging is on.
        if (zoneCount > 0 && DebugLog2.logMap) {
            DebugLog2.logGeneral("MAP vao map " + mapId + " khu " + zone + "/" + zoneCount + " tu map " + oldMap);
        }
        GameCanvas.loginWaitSeconds = 0;
        ActorList.pendingFlag = 0;
        // A failure while switching the screen is caught, so the signals below still run.
        try {
            if (!(GameCanvas.currentScreen instanceof ActorList)) {
                ActorList.IN_GAME.enter();
            }
        } catch (RuntimeException e) {
            // the waiters below must hear of the map even when the screen cannot show it
            DebugLog2.logGeneral("[NET] man hinh game loi: " + e);
        }
        // Waiters are woken last, once all state for the new map has been set.
        LoginMonitor.signalMap();
        MapManager.wakeWaiters();
    }

    private void onMapDenied(DataInputStream in) throws IOException {
        // A signed byte; only a positive value replaces retryDelay, and 0 or a negative value
        // keeps the previous delay.
        int retry = in.readByte();
        String reason = in.readUTF();
        // Recorded before the waiters are woken, so a woken thread can compare against the time of
        // the refusal.
        MapManager.lastDenyTime = System.currentTimeMillis();
        if (retry > 0) {
            GameCanvas.retryDelay = retry;
        }
        if (reason.length() > 0) {
            showMessage(reason);
        }
        // A refused move also wakes the waiters, so they see the refusal instead of blocking until
        // some later map arrives.
        MapManager.wakeWaiters();
    }

    private void onZoneCounts(DataInputStream in) throws IOException {
        // The array length is the number of zones; each count is an unsigned byte from 0 to 255.
        int n = in.readUnsignedByte();
        int[] counts = new int[n];
        for (int i = 0; i < n; i++) {
            counts[i] = in.readUnsignedByte();
        }
        ActorList.zoneCounts = counts;
    }

    // ---- own character ----

    private void onSelfInfo(DataInputStream in) throws IOException {
        // The fields are read straight into the current player in wire order; a short body leaves
        // the fields before the break already updated.
        PlayerState me = PlayerState.current();
        me.id = in.readInt();
        me.name = in.readUTF();
        setJob(me, in.readByte());
        me.level = in.readShort();
        me.hp = in.readInt();
        me.maxHp = in.readInt();
        me.mp = in.readInt();
        me.maxMp = in.readInt();
        me.x = in.readShort();
        me.y = in.readShort();
        // After SELF_INFO, the drawn position and the server position are the same.
        me.serverX = me.x;
        me.serverY = me.y;
        me.status = in.readByte();
        me.role = in.readByte();
        me.partyId = in.readInt();
        me.capacity = in.readInt(); // gold
        me.resetCounter = in.readShort();
        me.recallScrolls = in.readShort();
    }

    private void onSkills(DataInputStream in) throws IOException {
        // The whole skill list is rebuilt in a new vector, which replaces me.skills only after
        // every entry has been read.
        int n = in.readUnsignedByte();
        SyncVector skills = new SyncVector();
        Skill basic = null;
        for (int i = 0; i < n; i++) {
            // Each Skill gets its own Room holding the id, title and kind; skillBar entries are
            // matched later by info.id.
            Skill s = new Skill();
            Room info = new Room();
            s.info = info;
            short id = in.readShort();
            s.id = id;
            s.slot = i;
            info.id = id;
            info.title = in.readUTF();
            info.kind = in.readByte();
            in.readShort(); // mp cost: the server checks it
            s.cooldownMs = in.readInt();
            // the bots read a skill's reach from screenX/screenY and its target count from width
            s.screenX = in.readShort();
            s.screenY = in.readShort();
            s.width = in.readUnsignedByte();
            skills.addElement(s);
            // the server sends the basic hit first; it is an attack like the others (kind 1)
            if (basic == null) {
                // With an empty list, basic stays null and so does me.basicSkill.
                basic = s;
            }
        }
        PlayerState me = PlayerState.current();
        me.skills = skills;
        me.basicSkill = basic;
        // a fresh character's skill bar holds its skills in order; a bar set by hand is kept
        synchronized (me.skillBar) {
            // An empty bar is filled with every skill in server order.
            if (me.skillBar.size() == 0) {
                for (int i = 0; i < skills.size(); i++) {
                    me.skillBar.addElement(skills.elementAt(i));
                }
            } else {
                for (int i = 0; i < me.skillBar.size(); i++) {
                    Skill old = (Skill) me.skillBar.elementAt(i);
                    // A non-empty bar keeps its layout: each slot is swapped for the new Skill
                    // that getSkill returns for the old id, and empty slots stay null.
                    me.skillBar.setElementAt(old == null ? null : me.getSkill(old.info.id), i);
                }
            }
        }
    }

    private void onBag(DataInputStream in) throws IOException {
        // Bag capacity and the number of worn items, both unsigned bytes.
        int capacity = in.readUnsignedByte();
        int equipCount = in.readUnsignedByte();
        // worn items are kept by item type, the index the server gives them
        ActionSlot[] equipment = new ActionSlot[16];
        for (int i = 0; i < equipCount; i++) {
            // A signed byte, so -1 and other negative indices are read in full and then discarded.
            int index = in.readByte();
            ActionSlot item = readItem(in, index, 2);
            if (index >= 0 && index < equipment.length) {
                equipment[index] = item;
            }
        }
        int n = in.readUnsignedByte();
        // The bag array is sized from the capacity just sent; entries with an index at or beyond
        // it are dropped.
        ActionSlot[] items = new ActionSlot[capacity];
        for (int i = 0; i < n; i++) {
            int index = in.readByte();
            ActionSlot item = readItem(in, index, 0);
            if (index >= 0 && index < capacity) {
                items[index] = item;
            }
        }
        PlayerState me = PlayerState.current();
        // a worn item, one moving between the worn slots and the bag, and the item of a pending
        // upgrade keep their ActionSlot, so the one a bot holds (AutoFaction's upgrade) follows
        // the item to its new slot and level; other bag slots get new ones (the item filter's
        // ledger tells a changed slot by that)
        follow(equipment, me.equipment, true, items, me.items);
        follow(items, me.items, false, equipment, me.equipment);
        // Assigned only after both follow calls, because those calls read the previous
        // me.equipment and me.items as their was arrays.
        me.equipment = equipment;
        me.items = items;
        // a bag while an upgrade is pending is its answer
        if (GameClient.pendingItem != null) {
            GameClient.pendingStack[0] = null;
        }
    }

    /**
     * Puts in now[i] the held ActionSlot of the same item: the one at i before (any when stays,
     * else the pending upgrade's), or one of the other list that has left its place there,
     * updated from the new entry.
     */
    private static void follow(ActionSlot[] now, ActionSlot[] was, boolean stays, ActionSlot[] otherNow, ActionSlot[] otherWas) {
        // Example: a weapon worn at slot 3 is now in the bag at slot 5 and worn slot 3 is empty.
        // For the bag's slot 5, was[5] does not match; the search finds the old worn slot 3
        // holding the same item while the new worn slot 3 does not, so that old ActionSlot is
        // reused with index 5 and type 0.
        for (int i = 0; i < now.length; i++) {
            // The slot at the same index is kept only when it holds the same item and either stays
            // is true or it is the pending upgrade's slot.
            ActionSlot held = was != null && i < was.length && sameItem(was[i], now[i])
                    && (stays || was[i] == GameClient.pendingItem) ? was[i] : null;
            // The held == null test ends the loop at the first match in the other list.
            for (int j = 0; held == null && otherWas != null && j < otherWas.length; j++) {
                // A slot of the other list that still holds the same item at the same index has
                // not moved, so it is not taken.
                if (sameItem(otherWas[j], now[i]) && !(j < otherNow.length && sameItem(otherNow[j], otherWas[j]))) {
                    held = otherWas[j];
                }
            }
            if (held != null) {
                // Only the wire fields are copied; the held object keeps its own item reference,
                // price and infoLoaded.
                ActionSlot item = now[i];
                held.index = item.index;
                held.type = item.type;
                held.count = item.count;
                held.grade = item.grade;
                held.upgradeLevel = item.upgradeLevel;
                held.locked = item.locked;
                held.expiresAt = item.expiresAt;
                held.options = item.options;
                now[i] = held;
            }
        }
    }

    private static boolean sameItem(ActionSlot a, ActionSlot b) {
        // Items match by template id alone, so two stacks of one template count as the same item.
        return a != null && b != null && a.item != null && b.item != null && a.item.id == b.item.id;
    }

    private void onBagSlot(DataInputStream in) throws IOException {
        // A signed byte; a negative index is read but never stored.
        int index = in.readByte();
        ActionSlot item = readItem(in, index, 0);
        PlayerState me = PlayerState.current();
        ActionSlot[] items = me.items;
        // A missing array, or an index past its end, grows the bag to index + 1 with the old
        // entries copied over; a bag of 20 receiving index 24 becomes 25 long.
        if (items == null || index >= items.length) {
            ActionSlot[] grown = new ActionSlot[index + 1];
            if (items != null) {
                System.arraycopy(items, 0, grown, 0, items.length);
            }
            items = grown;
            me.items = items;
        }
        if (index >= 0) {
            items[index] = item;
        }
    }

    private void onItemInfo(DataInputStream in) throws IOException {
        // 1 chooses the box, 2 the worn items, and any other value the bag.
        int where = in.readByte();
        int slot = in.readByte();
        int price = in.readInt();
        int level = in.readShort();
        in.readUTF(); // description: not shown by the bots
        PlayerState me = PlayerState.current();
        ActionSlot[] list = where == 1 ? me.box : where == 2 ? me.equipment : me.items;
        // Answers for an empty or out-of-range slot are read and then ignored.
        if (list != null && slot >= 0 && slot < list.length && list[slot] != null) {
            ActionSlot item = list[slot];
            item.price = price;
            // The template level is overwritten only by a positive level; 0 leaves it unchanged.
            if (item.item != null && level > 0) {
                item.item.level = level;
            }
            // Marks the slot as answered before the filter logs the acknowledgement.
            item.infoLoaded = true;
            FilterController.logInfoAck(where, slot, item);
        }
    }

    private void onBox(DataInputStream in) throws IOException {
        // Same layout as the bag, with the items tagged as type 1.
        int capacity = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        ActionSlot[] items = new ActionSlot[capacity];
        for (int i = 0; i < n; i++) {
            int index = in.readByte();
            ActionSlot item = readItem(in, index, 1);
            if (index >= 0 && index < capacity) {
                items[index] = item;
            }
        }
        PlayerState.current().box = items;
        ActorList.pendingFlag = 0;
    }

    private void onEffects(DataInputStream in) throws IOException {
        int actorId = in.readInt();
        int n = in.readUnsignedByte();
        SyncVector effects = new SyncVector();
        // The current time in whole seconds since the epoch, taken once so that every effect in
        // this message shares the same start.
        int now = (int) (System.currentTimeMillis() / 1000L);
        for (int i = 0; i < n; i++) {
            short effectId = in.readShort();
            int seconds = in.readInt();
            effects.addElement(newEffect(effectId, seconds, now));
        }
        // Effects for an id that is neither the own character nor a listed player are read and
        // then dropped.
        PlayerState p = findPlayer(actorId);
        if (p != null) {
            p.effects = effects;
            p.hasEffects = effects.size() > 0;
        }
    }

    // ---- players ----

    private PlayerState readPlayer(DataInputStream in) throws IOException {
        // The existing PlayerState is reused when the id is known, so every holder of that object
        // sees the update.
        int id = in.readInt();
        PlayerState p = findPlayer(id);
        if (p == null) {
            p = new PlayerState();
            p.id = id;
        }
        p.name = in.readUTF();
        p.kind = in.readByte();
        setJob(p, in.readByte());
        p.level = in.readShort();
        p.hp = in.readInt();
        p.maxHp = in.readInt();
        p.x = in.readShort();
        p.y = in.readShort();
        p.status = in.readByte();
        p.role = in.readByte();
        p.partyId = in.readInt();
        return p;
    }

    private void addPlayer(PlayerState p) {
        // The own character never goes into ActorList.players, even when the server lists it among
        // the zone's players.
        if (p == PlayerState.current()) {
            return;
        }
        // readPlayer may return an object that is already listed, so the contains check keeps the
        // list free of duplicates.
        if (!ActorList.players.contains(p)) {
            ActorList.players.addElement(p);
        }
        // The player is relinked to its party entry, and CombatBot is told about it.
        linkPartyMember(p);
        CombatBot.trackPlayer(p);
    }

    private void removePlayer(int id) {
        // Only ActorList is searched, so removing the own id does nothing.
        PlayerState p = ActorList.findById(id);
        if (p == null) {
            return;
        }
        ActorList.players.removeElement(p);
        CombatBot.hostilePlayers.removeElement(p);
        dropPlayerTarget(p);
        // The party entry stays, but it no longer points at a player who has left the zone.
        for (int i = 0; i < ActorList.party.size(); i++) {
            PartyMember m = (PartyMember) ActorList.party.elementAt(i);
            if (m.player == p) {
                m.player = null;
            }
        }
    }

    private void onPlayerMove(DataInputStream in) throws IOException {
        int id = in.readInt();
        short x = in.readShort();
        short y = in.readShort();
        PlayerState p = findPlayer(id);
        if (p != null) {
            // Both the drawn and the server position jump straight to the new point.
            p.x = x;
            p.y = y;
            p.serverX = x;
            p.serverY = y;
        }
    }

    private void onPlayerHp(DataInputStream in) throws IOException {
        int id = in.readInt();
        int hp = in.readInt();
        int maxHp = in.readInt();
        int mp = in.readInt();
        int maxMp = in.readInt();
        PlayerState p = findPlayer(id);
        if (p == null) {
            return;
        }
        p.hp = hp;
        p.maxHp = maxHp;
        p.mp = mp;
        p.maxMp = maxMp;
        // PLAYER_DIE sets status 14; a later positive hp clears it back to 0.
        if (hp > 0 && p.status == 14) {
            p.status = 0;
        }
    }

    private void onPlayerDie(DataInputStream in) throws IOException {
        int id = in.readInt();
        // The killer id is not used but must be read to finish the body.
        in.readInt(); // killer
        PlayerState p = findPlayer(id);
        if (p == null) {
            return;
        }
        p.hp = 0;
        p.status = 14;
        if (p == PlayerState.current()) {
            // A death of the own character wakes any sleeping thread; other players are re-tracked
            // and dropped as targets.
            SleepGate.wakeSleep();
        } else {
            CombatBot.trackPlayer(p);
            dropPlayerTarget(p);
        }
    }

    /** A player who died or left is no target any more (the PK bots then look for the next). */
    private static void dropPlayerTarget(PlayerState p) {
        PlayerState me = PlayerState.current();
        if (me != null && me.targetPlayer == p) {
            me.targetPlayer = null;
        }
    }

    private void onRole(DataInputStream in) throws IOException {
        int id = in.readInt();
        byte role = in.readByte();
        PlayerState p = findPlayer(id);
        // A role change re-tracks other players only; the own role is just stored.
        if (p != null) {
            p.role = role;
            if (p != PlayerState.current()) {
                CombatBot.trackPlayer(p);
            }
        }
    }

    /** The own character or a player of the zone. */
    private static PlayerState findPlayer(int id) {
        PlayerState me = PlayerState.current();
        // The own character is checked first, since it is never in ActorList.players.
        if (me != null && me.id == id) {
            return me;
        }
        return ActorList.findById(id);
    }

    // ---- monsters ----

    private BuffState readMonster(DataInputStream in) throws IOException {
        // Reuses a monster that is already listed, as readPlayer does for players.
        int id = in.readInt();
        BuffState m = findMonster(id);
        boolean fresh = m == null;
        if (fresh) {
            m = new BuffState();
            m.id = id;
        }
        m.templateId = in.readShort();
        m.kind = in.readByte();
        m.level = in.readShort();
        m.x = in.readShort();
        m.y = in.readShort();
        if (fresh) {
            // Only a new monster starts drawn at its server position; a known one keeps its pixel
            // position instead of jumping.
            m.pixelX = m.x;
            m.pixelY = m.y;
        }
        m.hp = in.readInt();
        m.maxHp = in.readInt();
        m.status = in.readByte();
        // Any fields already read stay on an existing monster if the body ends early here.
        m.important = in.readBoolean();
        return m;
    }

    private void addMonster(BuffState m) {
        if (!ActorList.monsters.contains(m)) {
            ActorList.monsters.addElement(m);
        }
        // Queued only when alive and in neither status 0 (set by MONSTER_DIE) nor status 1 (set by
        // MONSTER_HP at zero hp).
        if (m.hp > 0 && m.status != 0 && m.status != 1) {
            CombatBot.queueTarget(m);
        }
    }

    private void onMonsterMove(DataInputStream in) throws IOException {
        int id = in.readInt();
        short x = in.readShort();
        short y = in.readShort();
        BuffState m = findMonster(id);
        if (m != null) {
            // Only the server position changes; pixelX and pixelY are left alone.
            m.x = x;
            m.y = y;
        }
    }

    private void onMonsterHp(DataInputStream in) throws IOException {
        int id = in.readInt();
        int hp = in.readInt();
        in.readInt(); // damage
        in.readInt(); // attacker
        BuffState m = findMonster(id);
        if (m == null) {
            return;
        }
        m.hp = hp;
        // A positive hp turns status 2 into 3, and zero or less sets 1; hp 0 with status 2 skips
        // the first test and ends in status 1.
        if (hp > 0 && m.status == 2) {
            m.status = 3;
        }
        if (hp <= 0) {
            m.status = 1;
        }
    }

    private void onMonsterDie(DataInputStream in) throws IOException {
        int id = in.readInt();
        in.readInt(); // killer
        BuffState m = findMonster(id);
        if (m == null) {
            return;
        }
        // Marked dead before it is taken out of the bot queue and the monster list, so any holder
        // of the object sees it as dead.
        m.hp = 0;
        m.status = 0;
        CombatBot.removeTarget(m);
        ActorList.monsters.removeElement(m);
    }

    private static BuffState findMonster(int id) {
        // A linear search by id; the first match wins.
        SyncVector list = ActorList.monsters;
        for (int i = 0; i < list.size(); i++) {
            BuffState m = (BuffState) list.elementAt(i);
            if (m != null && m.id == id) {
                return m;
            }
        }
        return null;
    }

    // ---- npcs and drops ----

    private Npc readNpc(DataInputStream in) throws IOException {
        short templateId = in.readShort();
        String name = in.readUTF();
        short x = in.readShort();
        short y = in.readShort();
        byte state = in.readByte();
        // NPCs are looked up by template id, so a second NPC_ADD with the same template updates
        // the same object.
        Npc npc = ActorList.findNpc(templateId);
        if (npc == null) {
            npc = new Npc();
        }
        // A new template object is made every time, carrying the latest name.
        npc.info = new NpcTemplate(templateId, name);
        npc.x = x;
        npc.y = y;
        npc.state = state;
        return npc;
    }

    private void addNpc(Npc npc) {
        if (!ActorList.npcs.contains(npc)) {
            ActorList.npcs.addElement(npc);
        }
    }

    private Tween readDrop(DataInputStream in) throws IOException {
        // Count and owner are read only to reach the fields after them.
        int dropId = in.readInt();
        short template = in.readShort();
        in.readShort(); // count
        short x = in.readShort();
        short y = in.readShort();
        in.readInt(); // owner: the server refuses others' drops
        Tween drop = new Tween((short) 0, template, x, y);
        drop.id = dropId;
        return drop;
    }

    private void addDrop(Tween drop) {
        // Any drop with the same id is removed first, so a repeated DROP_ADD replaces the drop
        // instead of adding a second one.
        removeDrop(drop.id);
        ActorList.itemDrops.addElement(drop);
    }

    private void removeDrop(int dropId) {
        SyncVector list = ActorList.itemDrops;
        // Walks backwards so removeElementAt does not skip the next element; every match is marked
        // finished and removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            Tween t = (Tween) list.elementAt(i);
            if (t != null && t.id == dropId) {
                t.finished = true;
                list.removeElementAt(i);
            }
        }
    }

    private void onPickupResult(DataInputStream in) throws IOException {
        int dropId = in.readInt();
        boolean ok = in.readBoolean();
        String text = in.readUTF();
        // On success the drop is removed; on refusal only a non-empty text is shown.
        if (ok) {
            removeDrop(dropId);
        } else if (text.length() > 0) {
            showMessage(text);
        }
        // Sleepers are woken either way, so a pickup loop does not wait past the answer.
        SleepGate.wakeSleep();
    }

    /** MAP_ACTORS: the lists of the zone, replacing the current ones. */
    private void readActors(DataInputStream in) throws IOException {
        // Four lists follow, each led by an unsigned byte count: players, monsters, npcs, drops.
        clearWorld();
        int n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            addPlayer(readPlayer(in));
        }
        n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            addMonster(readMonster(in));
        }
        n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            addNpc(readNpc(in));
        }
        n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            addDrop(readDrop(in));
        }
    }

    /** Empties the world lists of the zone (players, monsters, npcs, drops) and the bot queues. */
    private static void clearWorld() {
        // The drop list is cleared directly, so the Tweens are not marked finished as removeDrop
        // marks them.
        ActorList.players.removeAllElements();
        ActorList.monsters.removeAllElements();
        ActorList.npcs.removeAllElements();
        ActorList.itemDrops.removeAllElements();
        CombatBot.clearTargets();
        CombatBot.clearPlayers();
        // the own targets were actors of the old lists: a bot would keep casting at them
        PlayerState.current().targetMonster = null;
        PlayerState.current().targetPlayer = null;
        // Party entries are kept, but their links to players of the old zone are dropped; a link
        // to the own character stays.
        for (int i = 0; i < ActorList.party.size(); i++) {
            PartyMember m = (PartyMember) ActorList.party.elementAt(i);
            if (m.player != PlayerState.current()) {
                m.player = null;
            }
        }
    }

    // ---- party, invites, trade ----

    private void onParty(DataInputStream in) throws IOException {
        in.readInt(); // leader: also the first entry, which is where the bots look for it
        int n = in.readUnsignedByte();
        // The party is rebuilt from scratch; each member links to a PlayerState only if it is
        // visible now, and addPlayer links the rest later.
        ActorList.party.removeAllElements();
        for (int i = 0; i < n; i++) {
            PartyMember m = new PartyMember();
            m.id = in.readInt();
            m.name = in.readUTF();
            // Level and job are read only to stay aligned with the next member.
            in.readShort(); // level
            in.readByte(); // job
            m.player = findPlayer(m.id);
            ActorList.party.addElement(m);
        }
    }

    private static void linkPartyMember(PlayerState p) {
        for (int i = 0; i < ActorList.party.size(); i++) {
            PartyMember m = (PartyMember) ActorList.party.elementAt(i);
            if (m.id == p.id) {
                m.player = p;
            }
        }
    }

    private void onInvite(DataInputStream in) throws IOException {
        // Kind 0 is a group invite, 1 a trade, and any other value a duel.
        byte kind = in.readByte();
        int fromId = in.readInt();
        String name = in.readUTF();
        boolean accept;
        // The block list wins over the priority list, so a name on both is refused; a name on
        // neither is accepted only for group invites under the auto-group setting.
        if (BlockListForm.containsPlayerName(name)) {
            accept = false;
        } else if (PriorityListForm.containsPlayerName(name)) {
            accept = true;
        } else {
            accept = kind == 0 && acceptsGroupInvite(name);
        }
        // A reply is sent for every invite, accepting or refusing.
        ActionSender.getInstance().replyInvite(kind, fromId, accept);
        String what = kind == 0 ? "mời nhóm" : kind == 1 ? "giao dịch" : "tỉ thí";
        showMessage(name + " " + what + (accept ? ": đồng ý" : ": từ chối"));
    }

    /**
     * The auto-group setting: as a member ("Xin vào nhóm") accept the chosen leader, as the leader
     * ("Mời vào nhóm") accept the listed members.
     */
    private static boolean acceptsGroupInvite(String name) {
        if (!GameClient.groupEnabled) {
            return false;
        }
        // Names are compared after normalizeName, so "  Foo   Bar " matches "Foo Bar".
        String who = normalizeName(name);
        // Role 1 compares only with leaderName; any other role searches memberNames.
        if (GameClient.groupRole == 1) {
            return GameClient.leaderName != null && normalizeName(GameClient.leaderName).equals(who);
        }
        for (int i = 0; i < GameClient.memberNames.size(); i++) {
            if (normalizeName((String) GameClient.memberNames.elementAt(i)).equals(who)) {
                return true;
            }
        }
        return false;
    }

    private void onTrade(DataInputStream in) throws IOException {
        // Op 0 opens a trade, op 1 carries the partner's offer, and any other op closes it.
        byte op = in.readByte();
        if (op == 0) {
            in.readInt(); // partner id
            String name = in.readUTF();
            // Opening a trade clears the previous offer, money, item list, stage and sort request
            // before marking the trade open.
            tradeOffer = new ActionSlot[0];
            tradeMoney = 0;
            ActorList.tradeItems = null;
            ActorList.getInstance().stage = 0;
            ActorList.tradeOpen = true;
            ActorList.getInstance().sortRequest = 0;
            showMessage("Giao dịch với " + name);
        } else if (op == 1) {
            // Each offer replaces the whole previous one, money included.
            tradeMoney = in.readInt();
            int n = in.readUnsignedByte();
            ActionSlot[] offer = new ActionSlot[n];
            for (int i = 0; i < n; i++) {
                int index = in.readByte();
                // readItem returns null for a negative template id, so the offer array may hold
                // null entries.
                offer[i] = readItem(in, index, 3);
            }
            tradeOffer = offer;
            ActorList.getInstance().sortRequest = 1;
        } else {
            // A close clears the offer but leaves tradeMoney as it was.
            boolean done = in.readBoolean();
            ActorList.tradeOpen = false;
            tradeOffer = new ActionSlot[0];
            showMessage(done ? "Giao dịch thành công" : "Giao dịch bị hủy");
        }
    }

    // ---- chat, menus, messages ----

    private void onChat(DataInputStream in) throws IOException {
        byte channel = in.readByte();
        int fromId = in.readInt();
        String from = in.readUTF();
        String text = in.readUTF();
        // Channel 3 bypasses both the word filter and the sender block list; on every other
        // channel, either match drops the message.
        if (channel != 3 && (ChatFilter.containsBlockedWord(text) || BlockListForm.containsPlayerName(from))) {
            return;
        }
        ChatTabs.addMessage(channel, from, text);
        // map chat also shows over the speaker for 100 frames (5 s)
        PlayerState speaker = fromId == PlayerState.current().id ? PlayerState.current() : ActorList.findById(fromId);
        if (channel == 0 && speaker != null) {
            SpeechBubble.createBubble(text, 100, speaker);
        }
    }

    private void onNpcMenu(DataInputStream in) throws IOException {
        menuNpc = in.readShort();
        menuId = in.readByte();
        menuTitle = in.readUTF();
        // The option count is an unsigned byte, 0 to 255.
        int n = in.readUnsignedByte();
        String[] options = new String[n];
        for (int i = 0; i < n; i++) {
            options[i] = in.readUTF();
        }
        menuOptions = options;
        ActorList.pendingFlag = 0;
        // talkTarget changes only when an NPC with that template id is listed; otherwise it keeps
        // its previous value.
        Npc npc = ActorList.findNpc(menuNpc);
        if (npc != null) {
            PlayerState.current().talkTarget = npc;
        }
    }

    private static void showMessage(String text) {
        GameClient.showMessage(text);
    }

    private void onBlockedWords(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        SyncVector words = new SyncVector();
        for (int i = 0; i < n; i++) {
            // Words are trimmed and lower-cased, and blank ones are skipped. The list is replaced
            // as a whole, so code holding the old vector keeps the old words.
            String w = in.readUTF().trim().toLowerCase();
            if (w.length() > 0) {
                words.addElement(w);
            }
        }
        blockedWords = words;
    }

    /** The exp needed to pass each level (AutoPkTask reads it as maxHpByLevel). */
    private void onExpTable(DataInputStream in) throws IOException {
        // The count is a signed short.
        int n = in.readShort();
        int[] table = new int[n];
        for (int i = 0; i < n; i++) {
            table[i] = in.readInt();
        }
        ActorList.maxHpByLevel = table;
    }

    /** Own PK points and exp; exp below zero is kept as petHp, exp above zero as playerHp. */
    private void onPkInfo(DataInputStream in) throws IOException {
        PlayerState me = PlayerState.current();
        me.energy = in.readShort();
        int exp = in.readInt();
        // exp -300 gives petHp 300 and playerHp 0; exp 500 gives playerHp 500 and petHp 0; exp 0
        // gives 0 to both.
        me.petHp = exp < 0 ? -exp : 0;
        me.playerHp = exp > 0 ? exp : 0;
    }

    /**
     * A task of the own list (PlayerState.tasks, found by id: 1 = Tà Thú): progress, goal, the
     * monster template and the map.
     */
    private void onBeastTask(DataInputStream in) throws IOException {
        byte id = in.readByte();
        int progress = in.readInt();
        int goal = in.readInt();
        String label = in.readUTF();
        String hint = in.readUTF();
        int monster = in.readInt();
        int map = in.readInt();
        // A task with an unseen id is added as a new Option; a known one is updated in place.
        Option task = PlayerState.findOption(id);
        if (task == null) {
            PlayerState.current().tasks.addElement(new Option(id, progress, goal, label, hint, monster, map));
            return;
        }
        // Updated in place: a running AutoBeastHunt holds this object.
        task.max = progress;
        task.kind = goal;
        task.label = label;
        task.hint = hint;
        task.cost = monster;
        task.level = map;
    }

    /** The own quest: its index, the step and what the step asks, the faction stage. */
    private void onQuest(DataInputStream in) throws IOException {
        PlayerState me = PlayerState.current();
        me.taskIndex = in.readShort();
        // The step byte is read before its text, because arguments are evaluated from left to
        // right.
        me.mode = new QuestStep(in.readByte(), in.readUTF());
        // The faction stage goes to a static field of GameClient, not to the player.
        GameClient.stage = in.readByte();
    }

    // ---- templates and images ----

    private void onItemTemplates(DataInputStream in) throws IOException {
        // Templates are registered one at a time, so a body that ends early keeps the ones before
        // the break.
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            short id = in.readShort();
            byte type = in.readByte();
            byte subtype = in.readByte();
            String name = in.readUTF();
            short level = in.readShort();
            int price = in.readInt();
            ItemId.register(new BuffRef(id, type, subtype, name, level, price));
        }
    }

    private void onMonsterTemplates(DataInputStream in) throws IOException {
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int id = in.readShort();
            String label = in.readUTF();
            int level = in.readShort();
            int baseHp = in.readInt();
            BuffState.registerTemplate(new MonsterTemplate(id, label, level, baseHp));
        }
    }

    private void onEffectData(DataInputStream in) throws IOException {
        short effId = in.readShort();
        // The byte block is read through readBytes, so a length of zero or less gives an empty
        // array.
        EffectImageCache.loadEffect(effId, readBytes(in));
    }

    private void onIconData(DataInputStream in) throws IOException {
        short iconId = in.readShort();
        byte[] data = readBytes(in);
        // The icon id as decimal text is the key in both ConfigStore and ImageCache.
        String key = String.valueOf(iconId);
        if (data.length > 0) {
            // Only non-empty data is stored; empty data still updates the cache entry below.
            ConfigStore.write(key, data);
        }
        // An entry is created when missing; with empty or undecodable data its image becomes null.
        ImageCacheEntry entry = (ImageCacheEntry) ImageCache.entries.get(key);
        if (entry == null) {
            entry = new ImageCacheEntry();
            ImageCache.entries.put(key, entry);
        }
        entry.image = resolve(data);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // A length of zero or less reads nothing more; a length past the end of the body ends in
        // EOFException from readFully.
        int len = in.readInt();
        if (len <= 0) {
            return new byte[0];
        }
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    // ---- entries ----

    /** An ITEM entry after its index; null for an empty slot. where: 0 bag, 1 box, 2 worn, 3 trade. */
    private static ActionSlot readItem(DataInputStream in, int index, int where) throws IOException {
        // A negative template id marks an empty slot and ends the entry there, with no further
        // fields.
        short templateId = in.readShort();
        if (templateId < 0) {
            return null;
        }
        ActionSlot item = new ActionSlot();
        item.index = index;
        item.type = where;
        // The slot holds the registered template for this id; price and infoLoaded are filled in
        // later by ITEM_INFO.
        item.item = ItemId.fromId(templateId);
        item.count = in.readShort();
        item.grade = in.readByte();
        item.upgradeLevel = in.readByte();
        item.locked = in.readBoolean();
        item.expiresAt = in.readLong();
        int opts = in.readUnsignedByte();
        item.options = new SyncVector();
        for (int i = 0; i < opts; i++) {
            // Each option is an unsigned byte id followed by an int value, read in that order
            // because arguments are evaluated from left to right.
            item.options.addElement(new ItemOption(in.readUnsignedByte(), in.readInt()));
        }
        return item;
    }

    private static Effect newEffect(short effectId, int seconds, int now) {
        return new Effect(EffectTemplate.get(effectId), now, seconds);
    }

    private static void setJob(PlayerState p, int jobId) {
        // JobInfo is created on first use and reused after that, so only jobId changes.
        if (p.job == null) {
            p.job = new JobInfo();
        }
        p.job.jobId = jobId;
    }

    // ---- statics used by other classes ----

    /** A player name as the lists keep it: trimmed, inner runs of blanks made one space. */
    public static String normalizeName(String name) {
        // null gives "", so comparisons with a missing name never throw.
        if (name == null) {
            return "";
        }
        String s = name.trim();
        StringBuffer out = new StringBuffer(s.length());
        boolean blank = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Space, tab and non-breaking space count as blanks; a run of them becomes a single
            // space, and the earlier trim has removed the ones at the ends.
            if (c == ' ' || c == '\t' || c == '\u00a0') {
                if (!blank) {
                    out.append(' ');
                }
                blank = true;
            } else {
                out.append(c);
                blank = false;
            }
        }
        return out.toString();
    }

    /** Same as normalizeName (the PK list keeps names the same way). */
    public static String normalize(String name) {
        // Same result as normalizeName for every input.
        return normalizeName(name);
    }

    /** Decodes an image (PNG) from bytes; null for no data or bytes that are not an image. */
    public static Image resolve(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // Any exception from createImage gives null, as empty data does.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }
}
