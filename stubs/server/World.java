package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The whole game state and the server side of every request. One lock: every request and every
 * tick runs synchronized on the world, so the state is never seen half changed.
 */
final class World {
    static final int PICKUP_RANGE = 96;
    static final int NPC_RANGE = 48;
    static final int KEEPER_RANGE = 22;
    static final int ZONE_DELAY_S = 10;
    static final int ZONE_MAX = 20;
    static final long DROP_LIFE_MS = 60000;
    static final long OWNER_MS = 20000;
    static final long SPOT_BACK_MS = 10000;
    static final long INVITE_MS = 30000;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    /** the characters the server plays (GameMap.fighter), in their zones */
    private final List<Hero> fighters = new ArrayList<>();
    private final Random rnd = new Random();
    private int nextHeroId = 1001;
    private int nextMobId = 1;
    private int nextDropId = 1;
    private long lastRegenAt;
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss.SSS");

    World() {
        seed();
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        for (String[] a : Data.accounts()) {
            accounts.put(a[0], new Account(a[0], a[1]));
        }
        Hero k = newHero(accounts.get("test1"), 0, "Kiemkhach", 1, 20);
        give(k, 219, 1);
        // part-way through the quests: quest 16 step 1, 93 of the 99 Lá bùa cổ, 140 of the 150 Nấm
        k.taskIndex = 16;
        k.taskStep = 1;
        give(k, 347, 93);
        give(k, 220, 140);
        give(k, Data.ITEM_SUMMON, 2);
        newHero(accounts.get("test1"), 1, "Daohuong", 2, 12);
        newHero(accounts.get("test2"), 0, "Cungthu", 3, 18);
        // test3 has no character: it is the account for making one
        // test4 plays a healer (job 6: heal, revive) for the auto buff
        newHero(accounts.get("test4"), 0, "Daosi", 6, 15);
        // test5 is of the level of the first cave (AutoHunt), its bag nearly full of low equipment
        // (what the item filter sells or drops)
        Hero t = newHero(accounts.get("test5"), 0, "Thosan", 1, 35);
        for (int i = 0; i < 15; i++) {
            give(t, new int[] {100, 110, 120, 130, 140}[i % 5], 1);
        }
        // test6 has no class yet and is at quest 9, where AutoFaction with a faction joins one
        newHero(accounts.get("test6"), 0, "Tanthu", 0, 20).taskIndex = 9;
        // test7 has joined Kiếm and stands at quest 10, wearing the class weapon (+0)
        newHero(accounts.get("test7"), 0, "Nhapmon", 1, 20).equip[Data.SLOT_WEAPON] = new Item(Data.CLASS_WEAPONS[1], 1);
    }

    private Hero newHero(Account a, int slot, String name, int job, int level) {
        Hero h = new Hero(nextHeroId++, name, job, 0, level);
        h.gold = 5000;
        h.taskIndex = job == 0 ? 0 : 10;
        h.mapId = Data.HOME_MAP;
        GameMap home = Data.MAPS.get(Data.HOME_MAP);
        h.x = home.pixelWidth() / 2;
        h.y = home.groundY;
        Item weapon = new Item(level >= 10 ? 101 : 100, 1);
        weapon.upgrade = 2;
        h.equip[Data.SLOT_WEAPON] = weapon;
        h.equip[2] = new Item(120, 1);
        give(h, Data.ITEM_HP_S, 20);
        give(h, Data.ITEM_MP_S, 20);
        give(h, Data.ITEM_HP_L, 5);
        give(h, Data.ITEM_RECALL, 5);
        give(h, Data.ITEM_ZONE_CARD, 3);
        give(h, Data.ITEM_ZONE_CARD_VIP, 1);
        give(h, Data.ITEM_STONE, 5);
        give(h, 275, 3);
        give(h, 276, 3);
        give(h, 257, 2);
        give(h, 110, 1);
        Item armor = new Item(121, 1);
        armor.locked = true;
        addToBag(h, armor);
        h.box[0] = new Item(Data.ITEM_STONE, 10);
        h.box[1] = new Item(140, 1);
        h.hp = h.maxHp();
        h.mp = h.maxMp();
        a.chars[slot] = h;
        return h;
    }

    private void give(Hero h, int templateId, int count) {
        addToBag(h, new Item(templateId, count));
    }

    // ---------------------------------------------------------------- plumbing

    void log(Session s, String text) {
        System.out.println(clock.format(new Date()) + " " + (s == null ? "-" : s.tag()) + " " + text);
    }

    synchronized void connected(Session s) {
        sessions.add(s);
    }

    private static Msg.Out out() {
        return new Msg.Out();
    }

    private void send(Hero h, int cmd, Msg.Out o) {
        if (h.session != null) {
            h.session.send(cmd, o.bytes());
        }
    }

    private void toZone(Zone z, int cmd, Msg.Out o, Hero except) {
        byte[] body = o.bytes();
        for (Hero h : z.heroes) {
            if (h != except && h.session != null) {
                h.session.send(cmd, body);
            }
        }
    }

    private void info(Session s, String text) throws IOException {
        s.send(Wire.INFO, out().u(text).bytes());
    }

    private void info(Hero h, String text) throws IOException {
        send(h, Wire.INFO, out().u(text));
    }

    private void deny(Hero h, int seconds, String reason) throws IOException {
        send(h, Wire.MAP_DENIED, out().b(seconds).u(reason));
    }

    private Hero online(int heroId) {
        for (Session s : sessions) {
            if (s.hero != null && s.hero.id == heroId) {
                return s.hero;
            }
        }
        for (Hero f : fighters) {
            if (f.id == heroId) {
                return f;
            }
        }
        return null;
    }

    private Hero onlineByName(String name) {
        for (Session s : sessions) {
            if (s.hero != null && s.hero.name.equalsIgnoreCase(name)) {
                return s.hero;
            }
        }
        return null;
    }

    private static boolean near(int ax, int ay, int bx, int by, int range) {
        return Math.abs(ax - bx) <= range && Math.abs(ay - by) <= range;
    }

    // ---------------------------------------------------------------- dispatch

    synchronized void handle(Session s, Msg m) {
        DataInputStream in = m.in;
        Hero h = s.hero;
        try {
            switch (m.cmd) {
                case Wire.LOGIN:
                    login(s, in.readUTF(), in.readUTF(), in.readUTF());
                    return;
                case Wire.SELECT_CHAR:
                    selectChar(s, in.readByte());
                    return;
                case Wire.CREATE_CHAR:
                    createChar(s, in.readUTF(), in.readByte(), in.readShort());
                    return;
                case Wire.EFFECT_REQ: {
                    int id = in.readShort();
                    log(s, "EFFECT_REQ " + id + " (no image: empty answer)");
                    s.send(Wire.EFFECT_DATA, out().s(id).i(0).bytes());
                    return;
                }
                case Wire.ICON_REQ: {
                    int id = in.readShort();
                    log(s, "ICON_REQ " + id + " (no image: empty answer)");
                    s.send(Wire.ICON_DATA, out().s(id).i(0).bytes());
                    return;
                }
                default:
                    break;
            }
            if (h == null || h.zone == null) {
                log(s, Wire.name(m.cmd) + " ignored: not in game");
                return;
            }
            switch (m.cmd) {
                case Wire.MOVE: move(h, in.readShort(), in.readShort()); break;
                case Wire.MAP_CHANGE: mapChange(h, in.readShort(), in.readShort()); break;
                case Wire.ZONE_CHANGE: zoneChange(h, in.readByte(), in.readByte()); break;
                case Wire.ZONE_LIST: zoneList(h); break;
                case Wire.RESPAWN: respawn(h, in.readByte()); break;
                case Wire.FOCUS: focus(h, in.readByte(), in.readInt()); break;
                case Wire.SKILL: selectSkill(h, in.readShort()); break;
                case Wire.SKILL_CAST: skillCast(h, in); break;
                case Wire.PICKUP: pickup(h, in.readInt()); break;
                case Wire.USE_ITEM: useItem(h, in.readByte()); break;
                case Wire.UNEQUIP: unequip(h, in.readByte()); break;
                case Wire.DROP_ITEM: dropItem(h, in.readByte(), in.readShort()); break;
                case Wire.SELL_ITEM: sellItem(h, in.readByte(), in.readShort()); break;
                case Wire.ITEM_INFO_REQ: itemInfo(h, in.readByte(), in.readByte()); break;
                case Wire.BOX_PUT: boxPut(h, in.readByte()); break;
                case Wire.BOX_TAKE: boxTake(h, in.readByte()); break;
                case Wire.NPC_OPEN: npcOpen(h, in.readShort()); break;
                case Wire.NPC_ACTION: npcAction(h, in.readByte(), in.readShort(), in.readByte(), in.readByte()); break;
                case Wire.NPC_REPLY: npcReply(h, in.readShort(), in.readByte(), in.readByte()); break;
                case Wire.NPC_CLOSE:
                    log(s, "NPC_CLOSE " + h.openNpc);
                    h.openNpc = -1;
                    break;
                case Wire.CHAT: chat(h, in.readUTF(), in.readUTF()); break;
                case Wire.ROLE: role(h, in.readByte()); break;
                case Wire.PARTY_INVITE: {
                    int id = in.readInt();
                    asks.remove(askKey(id, h.id));
                    invite(h, 0, id);
                    break;
                }
                case Wire.PARTY_ASK: {
                    int id = in.readInt();
                    asks.add(askKey(id, h.id));
                    invite(h, 0, id);
                    break;
                }
                case Wire.DUEL_INVITE: invite(h, 2, in.readInt()); break;
                case Wire.INVITE_REPLY: inviteReply(h, in.readByte(), in.readInt(), in.readBoolean()); break;
                case Wire.TRADE_INVITE: invite(h, 1, in.readInt()); break;
                case Wire.TRADE_ITEMS: tradeItems(h, in); break;
                case Wire.TRADE_CONFIRM: tradeConfirm(h); break;
                case Wire.REVIVE: revive(h, in.readInt()); break;
                case Wire.UPGRADE: upgrade(h, in); break;
                case Wire.FACTION_STAT: factionStat(h, in.readByte(), in.readByte(), in.readByte()); break;
                case Wire.FACTION_ENTER: factionEnter(h, in.readByte(), in.readByte()); break;
                case Wire.REFRESH:
                    log(s, "REFRESH");
                    Msg.Out o = out();
                    Wire.actors(o, h.zone, h);
                    send(h, Wire.MAP_ACTORS, o);
                    break;
                default:
                    log(s, "unknown " + Wire.name(m.cmd) + " (" + m.body.length + " bytes) ignored");
            }
        } catch (IOException e) {
            log(s, Wire.name(m.cmd) + " with a short body ignored");
        } catch (RuntimeException e) {
            log(s, Wire.name(m.cmd) + " failed on the server: " + e);
            e.printStackTrace(System.out);
        }
    }

    // ---------------------------------------------------------------- account

    private void login(Session s, String user, String pass, String version) throws IOException {
        Account a = accounts.get(user.trim().toLowerCase());
        if (a == null || !a.pass.equals(pass)) {
            log(s, "LOGIN " + user + " refused: wrong user or password");
            s.send(Wire.LOGIN_FAIL, out().b(0).u("Sai tên đăng nhập hoặc mật khẩu.").bytes());
            return;
        }
        if (a.online != null && a.online != s) {
            Session old = a.online;
            log(s, "LOGIN " + user + ": account in use by " + old.tag() + ", that link is closed; retry asked");
            leaveGame(old);
            old.conn.close();
            a.online = null;
            s.send(Wire.LOGIN_WAIT, out().s(3)
                    .u("Tài khoản đang đăng nhập ở nơi khác, đã ngắt kết nối đó. Hãy đăng nhập lại sau 3 giây.").bytes());
            return;
        }
        if (s.hero != null) {
            leaveGame(s);
        }
        if (s.account != null && s.account != a && s.account.online == s) {
            s.account.online = null;
        }
        s.account = a;
        a.online = s;
        log(s, "LOGIN ok (client " + version + ")");
        Msg.Out it = out().s(Data.ITEMS.size());
        for (Data.ItemTemplate t : Data.ITEMS.values()) {
            it.s(t.id).b(t.type).b(t.subtype).u(t.name).s(t.level).i(t.price);
        }
        s.send(Wire.ITEM_TEMPLATES, it.bytes());
        Msg.Out mt = out().s(Data.MOBS.size());
        for (Data.MobTemplate t : Data.MOBS.values()) {
            mt.s(t.id).u(t.name).s(t.level).i(t.maxHp);
        }
        s.send(Wire.MONSTER_TEMPLATES, mt.bytes());
        Msg.Out bw = out().b(BLOCKED_WORDS.length);
        for (String w : BLOCKED_WORDS) {
            bw.u(w);
        }
        s.send(Wire.BLOCKED_WORDS, bw.bytes());
        sendCharList(s);
    }

    /** words the client's chat filter hides (lower case) */
    private static final String[] BLOCKED_WORDS = {"hack", "bán acc", "lừa đảo"};

    private void sendCharList(Session s) throws IOException {
        Msg.Out o = out().b(Account.SLOTS);
        for (Hero c : s.account.chars) {
            if (c == null) {
                o.u("").b(0).s(0);
            } else {
                o.u(c.name).b(c.job).s(c.level);
            }
        }
        s.send(Wire.CHAR_LIST, o.bytes());
    }

    private void selectChar(Session s, int slot) throws IOException {
        if (s.account == null) {
            log(s, "SELECT_CHAR ignored: not logged in");
            return;
        }
        Hero c = slot >= 0 && slot < Account.SLOTS ? s.account.chars[slot] : null;
        if (c == null) {
            log(s, "SELECT_CHAR " + slot + " refused: empty slot");
            info(s, "Ô nhân vật này còn trống.");
            return;
        }
        if (s.hero != null) {
            leaveGame(s);
        }
        s.hero = c;
        c.session = s;
        log(s, "SELECT_CHAR " + slot + " -> " + c.name + " (id " + c.id + ")");
        GameMap map = Data.MAPS.get(c.mapId);
        if (map == null || c.dead()) {
            map = Data.MAPS.get(Data.HOME_MAP);
            c.mapId = map.id;
            c.x = map.pixelWidth() / 2;
            c.y = map.groundY;
            c.status = 0;
            c.hp = c.maxHp();
        }
        sendSelf(c);
        sendExpTable(c);
        sendPkInfo(c);
        sendQuest(c);
        sendBeastTask(c);
        sendSkills(c);
        sendBag(c);
        sendBox(c);
        sendParty(c);
        Msg.Out t = out().b(17);
        for (int level = 0; level < 17; level++) {
            t.i(Data.smallWeight(level)).i(Data.mediumWeight(level)).i(Data.largeWeight(level))
                    .i(Data.upgradePrice(0, level)).i(Data.upgradePrice(3, level)).i(Data.upgradePrice(1, level));
        }
        send(c, Wire.UPGRADE_TABLE, t);
        enterMap(c, map, c.zoneIndex, c.x, c.y);
    }

    private void createChar(Session s, String typed, int race, int look) throws IOException {
        if (s.account == null) {
            log(s, "CREATE_CHAR ignored: not logged in");
            return;
        }
        int slot = -1;
        for (int i = 0; i < Account.SLOTS; i++) {
            if (s.account.chars[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            log(s, "CREATE_CHAR refused: 3 characters already");
            info(s, "Tài khoản đã đủ 3 nhân vật.");
            sendCharList(s);
            return;
        }
        if (typed.length() > 15 || !typed.isEmpty() && nameTaken(typed)) {
            log(s, "CREATE_CHAR refused: name \"" + typed + "\" too long or taken");
            info(s, typed.length() > 15 ? "Tên nhân vật dài quá 15 ký tự." : "Tên " + typed + " đã có người dùng.");
            return;
        }
        String name = typed.isEmpty() ? s.account.user + "_" + (slot + 1) : typed;
        for (int n = 2; nameTaken(name); n++) {
            name = s.account.user + "_" + (slot + 1) + "_" + n;
        }
        Hero c = new Hero(nextHeroId++, name, 0, look, 1);
        c.gold = 500;
        GameMap home = Data.MAPS.get(Data.HOME_MAP);
        c.mapId = home.id;
        c.x = home.pixelWidth() / 2;
        c.y = home.groundY;
        c.equip[Data.SLOT_WEAPON] = new Item(100, 1);
        give(c, Data.ITEM_HP_S, 5);
        give(c, Data.ITEM_MP_S, 5);
        give(c, Data.ITEM_RECALL, 2);
        c.hp = c.maxHp();
        c.mp = c.maxMp();
        s.account.chars[slot] = c;
        log(s, "CREATE_CHAR \"" + typed + "\" race " + race + " look " + look + " -> slot " + slot + " " + name);
        sendCharList(s);
    }

    private boolean nameTaken(String name) {
        for (Account a : accounts.values()) {
            for (Hero c : a.chars) {
                if (c != null && c.name.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    synchronized void disconnect(Session s) {
        if (!sessions.remove(s) && s.account == null) {
            return;
        }
        leaveGame(s);
        if (s.account != null && s.account.online == s) {
            s.account.online = null;
        }
        log(s, "link closed");
    }

    /** takes the session's character out of the world (it stays in its account) */
    private void leaveGame(Session s) {
        Hero h = s.hero;
        if (h == null) {
            return;
        }
        try {
            cancelTrade(h);
            leaveParty(h);
            unpair(h);
            leaveZone(h);
        } catch (IOException e) {
            // bodies are built in memory
        }
        h.invites.clear();
        h.session = null;
        s.hero = null;
    }

    // ---------------------------------------------------------------- self messages

    private void sendSelf(Hero h) throws IOException {
        send(h, Wire.SELF_INFO, out().i(h.id).u(h.name).b(h.job).s(h.level).i(h.hp).i(h.maxHp()).i(h.mp)
                .i(h.maxMp()).s(h.x).s(h.y).b(h.status).b(h.role).i(h.partyId()).i(h.gold).s(h.resetCounter)
                .s(h.recallScrolls));
    }

    private void sendBag(Hero h) throws IOException {
        Msg.Out o = out().b(Hero.BAG_SIZE);
        int ne = 0;
        for (Item it : h.equip) {
            if (it != null) {
                ne++;
            }
        }
        o.b(ne);
        for (int i = 0; i < Hero.EQUIP_SLOTS; i++) {
            if (h.equip[i] != null) {
                Wire.item(o, i, h.equip[i]);
            }
        }
        int nb = 0;
        for (Item it : h.bag) {
            if (it != null) {
                nb++;
            }
        }
        o.b(nb);
        for (int i = 0; i < Hero.BAG_SIZE; i++) {
            if (h.bag[i] != null) {
                Wire.item(o, i, h.bag[i]);
            }
        }
        send(h, Wire.BAG, o);
    }

    private void sendBagSlot(Hero h, int slot) throws IOException {
        Msg.Out o = out();
        Wire.item(o, slot, h.bag[slot]);
        send(h, Wire.BAG_SLOT, o);
    }

    private void sendBox(Hero h) throws IOException {
        Msg.Out o = out().b(Hero.BOX_SIZE);
        int n = 0;
        for (Item it : h.box) {
            if (it != null) {
                n++;
            }
        }
        o.b(n);
        for (int i = 0; i < Hero.BOX_SIZE; i++) {
            if (h.box[i] != null) {
                Wire.item(o, i, h.box[i]);
            }
        }
        send(h, Wire.BOX, o);
    }

    private Msg.Out hpMsg(Hero h) throws IOException {
        return out().i(h.id).i(Math.max(0, h.hp)).i(h.maxHp()).i(h.mp).i(h.maxMp());
    }

    private Msg.Out effectsMsg(Hero h) throws IOException {
        long now = System.currentTimeMillis();
        Msg.Out o = out().i(h.id);
        List<int[]> live = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : h.effects.entrySet()) {
            if (e.getValue() > now) {
                live.add(new int[] {e.getKey(), (int) ((e.getValue() - now + 999) / 1000)});
            }
        }
        o.b(live.size());
        for (int[] e : live) {
            o.s(e[0]).i(e[1]);
        }
        return o;
    }

    /** SUB 0: the five worn slots of a character */
    private Msg.Out equipMsg(Hero h) throws IOException {
        Msg.Out o = out().b(0).i(h.id);
        for (int i = 0; i < Hero.EQUIP_SLOTS; i++) {
            Item it = h.equip[i];
            if (it == null) {
                o.s(-1);
            } else {
                o.s(it.templateId).b(Math.min(127, it.count)).l(it.expiresAt).b(it.grade).b(it.options.size());
                for (int[] opt : it.options) {
                    o.b(opt[0]).i(opt[1]);
                }
            }
        }
        return o;
    }

    private void sendParty(Hero h) throws IOException {
        Party p = h.party;
        if (p == null) {
            send(h, Wire.PARTY, out().i(0).b(0));
            return;
        }
        Msg.Out o = out().i(p.leader.id).b(p.members.size());
        o.i(p.leader.id).u(p.leader.name).s(p.leader.level).b(p.leader.job);
        for (Hero m : p.members) {
            if (m != p.leader) {
                o.i(m.id).u(m.name).s(m.level).b(m.job);
            }
        }
        send(h, Wire.PARTY, o);
    }

    // ---------------------------------------------------------------- maps and zones

    /** fills a zone with its monsters and quest items the first time someone enters it */
    private void spawnZone(Zone z) {
        if (z.spawned) {
            return;
        }
        z.spawned = true;
        for (GameMap.Spawn sp : z.map.spawns) {
            Data.MobTemplate t = Data.MOBS.get(sp.templateId);
            z.mobs.add(new Mob(nextMobId++, t, sp.x, sp.y, sp.kind < 0 ? t.kind : sp.kind));
        }
        for (GameMap.Spawn sp : z.index % 5 == 0 ? z.map.beastSpawns : new ArrayList<GameMap.Spawn>()) {
            z.mobs.add(new Mob(nextMobId++, Data.MOBS.get(sp.templateId), sp.x, sp.y));
        }
        for (int i = 0; i < z.map.questSpots.size(); i++) {
            placeSpot(z, i, false);
        }
        for (GameMap.FighterDef d : z.map.fighters) {
            Hero f = new Hero(nextHeroId++, d.name, d.job, 0, d.level);
            f.npc = true;
            f.role = d.role;
            f.mapId = z.map.id;
            f.zoneIndex = z.index;
            f.x = f.postX = d.x;
            f.y = z.map.groundY;
            f.zone = z;
            z.heroes.add(f);
            fighters.add(f);
        }
    }

    private void placeSpot(Zone z, int spot, boolean announce) {
        GameMap.QuestSpot q = z.map.questSpots.get(spot);
        Drop d = new Drop(nextDropId++, new Item(q.itemId, 1), q.x, q.y, 0, System.currentTimeMillis());
        z.drops.put(d.id, d);
        z.spotDrops.put(d.id, spot);
        z.spotTakenAt[spot] = 0;
        if (announce) {
            try {
                Msg.Out o = out();
                Wire.drop(o, d);
                toZone(z, Wire.DROP_ADD, o, null);
            } catch (IOException e) {
                // in memory
            }
        }
    }

    private Zone pickZone(GameMap map, int wanted) {
        Zone[] zs = map.zones();
        if (wanted >= 0 && wanted < zs.length && zs[wanted].heroes.size() < ZONE_MAX) {
            return zs[wanted];
        }
        for (Zone z : zs) {
            if (z.heroes.size() < ZONE_MAX) {
                return z;
            }
        }
        return zs[0];
    }

    private void enterMap(Hero h, GameMap map, int wantedZone, int x, int y) throws IOException {
        leaveZone(h);
        Zone z = pickZone(map, wantedZone);
        spawnZone(z);
        h.mapId = map.id;
        h.zoneIndex = z.index;
        h.x = Math.max(0, Math.min(map.pixelWidth() - 1, x));
        h.y = Math.max(0, Math.min(map.height * GameMap.TILE - 1, y));
        h.zone = z;
        h.openNpc = -1;
        Msg.Out o = out().s(map.id).b(z.index).b(map.zoneCount).b(map.tileSet).b(map.width).b(map.height);
        o.raw(map.tiles);
        o.b(map.portals.size());
        for (GameMap.Portal p : map.portals) {
            o.s(p.left).s(p.top).s(p.right).s(p.bottom).s(p.toMap);
        }
        o.s(h.x).s(h.y);
        Wire.actors(o, z, h);
        send(h, Wire.MAP_ENTER, o);
        Msg.Out add = out();
        Wire.player(add, h);
        toZone(z, Wire.PLAYER_ADD, add, null);
        toZone(z, Wire.SUB, equipMsg(h), null);
        for (Hero other : z.heroes) {
            send(h, Wire.SUB, equipMsg(other));
        }
        z.heroes.add(h);
        send(h, Wire.EFFECTS, effectsMsg(h));
        log(h.session, "enters map " + map.id + " " + map.name + " zone " + z.index + " at " + h.x + "," + h.y);
    }

    private void leaveZone(Hero h) throws IOException {
        Zone z = h.zone;
        if (z == null) {
            return;
        }
        cancelTrade(h);
        z.heroes.remove(h);
        toZone(z, Wire.PLAYER_REMOVE, out().i(h.id), null);
        for (Mob m : z.mobs) {
            if (m.target == h) {
                m.target = null;
                if (m.status == Mob.FIGHTING) {
                    m.status = Mob.ALIVE;
                }
            }
        }
        h.zone = null;
    }

    private void move(Hero h, int x, int y) throws IOException {
        if (h.dead()) {
            log(h.session, "MOVE " + x + "," + y + " ignored: dead");
            return;
        }
        GameMap map = h.zone.map;
        h.x = Math.max(0, Math.min(map.pixelWidth() - 1, x));
        h.y = Math.max(0, Math.min(map.height * GameMap.TILE - 1, y));
        log(h.session, "MOVE " + h.x + "," + h.y);
        toZone(h.zone, Wire.PLAYER_MOVE, out().i(h.id).s(h.x).s(h.y), h);
        if (y >= map.height * GameMap.TILE) {
            // off the bottom of the map: a fall (the bots' way back to the village)
            log(h.session, "fell off the map");
            die(h, h.id);
        }
    }

    private void mapChange(Hero h, int x, int y) throws IOException {
        GameMap map = h.zone.map;
        h.x = Math.max(0, Math.min(map.pixelWidth() - 1, x));
        h.y = Math.max(0, Math.min(map.height * GameMap.TILE - 1, y));
        GameMap.Portal best = null;
        for (GameMap.Portal p : map.portals) {
            if (p.distance(h.x, h.y) <= 48 && (best == null || p.distance(h.x, h.y) < best.distance(h.x, h.y))) {
                best = p;
            }
        }
        if (h.dead()) {
            log(h.session, "MAP_CHANGE denied: dead");
            deny(h, 0, "Bạn đã kiệt sức.");
            return;
        }
        if (best == null) {
            log(h.session, "MAP_CHANGE at " + h.x + "," + h.y + " denied: no portal there");
            deny(h, 1, "Không có cổng dịch chuyển ở đây.");
            return;
        }
        GameMap to = Data.MAPS.get(best.toMap);
        if (to == null) {
            log(h.session, "MAP_CHANGE to " + best.toMap + " denied: map not served");
            deny(h, 5, "Bản đồ này chưa mở trên máy chủ.");
            return;
        }
        if (h.level < to.minLevel) {
            log(h.session, "MAP_CHANGE to " + to.id + " denied: level " + h.level + " < " + to.minLevel);
            deny(h, 5, "Cần đạt cấp " + to.minLevel + " để vào " + to.name + ".");
            return;
        }
        log(h.session, "MAP_CHANGE " + map.id + " -> " + to.id);
        int[] at = to.arrival(map.id);
        enterMap(h, to, h.zoneIndex, at[0], at[1]);
    }

    private void zoneChange(Hero h, int zone, int itemSlot) throws IOException {
        GameMap map = h.zone.map;
        String what = "ZONE_CHANGE " + h.zone.index + " -> " + zone + " item slot " + itemSlot;
        if (h.dead()) {
            log(h.session, what + " denied: dead");
            deny(h, 0, "Bạn đã kiệt sức.");
            return;
        }
        if (zone < 0 || zone >= map.zoneCount) {
            log(h.session, what + " denied: no such zone");
            deny(h, 0, "Khu " + zone + " không tồn tại.");
            return;
        }
        if (zone == h.zone.index) {
            log(h.session, what + " denied: already there");
            deny(h, 0, "Bạn đang ở khu này.");
            return;
        }
        if (map.zones()[zone].heroes.size() >= ZONE_MAX) {
            log(h.session, what + " denied: zone full");
            deny(h, 3, "Khu " + zone + " đã đầy.");
            return;
        }
        boolean useCard = itemSlot >= 0;
        if (useCard) {
            Item it = itemSlot < Hero.BAG_SIZE ? h.bag[itemSlot] : null;
            if (it == null || it.templateId != Data.ITEM_ZONE_CARD && it.templateId != Data.ITEM_ZONE_CARD_VIP) {
                log(h.session, what + " denied: slot holds no zone card");
                deny(h, 0, "Không có thẻ chuyển khu.");
                return;
            }
            takeFromBag(h, itemSlot, 1);
        } else {
            if (map.keeperX < 0 || !near(h.x, h.y, map.keeperX, map.keeperY, KEEPER_RANGE)) {
                log(h.session, what + " denied: not next to the zone keeper");
                deny(h, 0, "Hãy đến gần Người giữ khu.");
                return;
            }
            long waitMs = h.lastZoneChangeAt + ZONE_DELAY_S * 1000L - System.currentTimeMillis();
            if (waitMs > 0) {
                int sec = (int) ((waitMs + 999) / 1000);
                log(h.session, what + " denied: wait " + sec + " s");
                deny(h, sec, "Hãy chờ " + sec + " giây nữa để chuyển khu.");
                send(h, Wire.ZONE_DELAY, out().s(sec));
                return;
            }
            h.lastZoneChangeAt = System.currentTimeMillis();
        }
        log(h.session, what + " ok");
        enterMap(h, map, zone, h.x, h.y);
        if (!useCard) {
            send(h, Wire.ZONE_DELAY, out().s(ZONE_DELAY_S));
        }
    }

    /** the character attacks only when told (one hit per request), so stopping needs no state */
    private void zoneList(Hero h) throws IOException {
        Zone[] zs = h.zone.map.zones();
        Msg.Out o = out().b(zs.length);
        StringBuilder counts = new StringBuilder();
        for (Zone z : zs) {
            o.b(z.heroes.size());
            counts.append(z.heroes.size()).append(' ');
        }
        log(h.session, "ZONE_LIST counts " + counts.toString().trim());
        send(h, Wire.ZONE_COUNTS, o);
    }

    private void respawn(Hero h, int mode) throws IOException {
        if (!h.dead()) {
            log(h.session, "RESPAWN " + mode + " refused: alive");
            info(h, "Bạn vẫn còn sống.");
            return;
        }
        if (mode == 1) {
            if (h.resetCounter <= 0) {
                log(h.session, "RESPAWN 1 refused: no resets left");
                info(h, "Bạn đã hết lượt hồi sinh tại chỗ.");
                return;
            }
            h.resetCounter--;
            h.status = 0;
            h.hp = h.maxHp();
            h.mp = h.maxMp();
            log(h.session, "RESPAWN on the spot, " + h.resetCounter + " resets left");
            sendSelf(h);
            toZone(h.zone, Wire.PLAYER_HP, hpMsg(h), null);
            return;
        }
        h.status = 0;
        h.hp = h.maxHp();
        h.mp = h.maxMp();
        GameMap home = Data.MAPS.get(Data.HOME_MAP);
        log(h.session, "RESPAWN home");
        sendSelf(h);
        enterMap(h, home, -1, home.pixelWidth() / 2, home.groundY);
    }

    // ---------------------------------------------------------------- fighting

    private int vary(int v) {
        return Math.max(1, v * (90 + rnd.nextInt(21)) / 100);
    }

    private boolean inReach(Hero h, int x, int y, Data.SkillDef sk) {
        return Math.abs(h.x - x) <= sk.rangeX + 60 && Math.abs(h.y - y) <= sk.rangeY + 60;
    }

    private void focus(Hero h, int kind, int id) throws IOException {
        long now = System.currentTimeMillis();
        Data.SkillDef basic = Data.SKILLS.get(0);
        String what = "FOCUS " + (kind == 0 ? "monster " : "player ") + id;
        if (h.dead()) {
            log(h.session, what + " ignored: dead");
            return;
        }
        if (now - h.lastBasicAt < 400) {
            log(h.session, what + " ignored: too fast");
            return;
        }
        if (kind == 0) {
            Mob m = h.zone.mob(id);
            if (m == null || !m.alive()) {
                log(h.session, what + " ignored: no such live monster here");
                return;
            }
            if (!inReach(h, m.x, m.y, basic)) {
                log(h.session, what + " ignored: out of reach");
                return;
            }
            h.lastBasicAt = now;
            log(h.session, what + " basic hit");
            hitMob(h, m, vary(h.attack()));
        } else {
            Hero t = online(id);
            if (t != null && t != h && t.zone == h.zone && !t.dead()) {
                questCount(h, Data.STEP_CHALLENGE, h.mapId, -1);
            }
            if (t == null || t.zone != h.zone || !inReach(h, t.x, t.y, basic)) {
                log(h.session, what + " ignored: not in reach");
                return;
            }
            if (!mayHurt(h, t)) {
                log(h.session, what + " refused: not both PK and not a pair");
                return;
            }
            h.lastBasicAt = now;
            log(h.session, what + " basic hit");
            hitHero(h, t, vary(h.attack()));
        }
    }

    private void selectSkill(Hero h, int skillId) throws IOException {
        if (!hasSkill(h, skillId)) {
            log(h.session, "SKILL " + skillId + " refused: not a skill of job " + h.job);
            info(h, "Bạn chưa học kỹ năng này.");
            return;
        }
        h.selectedSkill = skillId;
        log(h.session, "SKILL select " + skillId + " " + Data.SKILLS.get(skillId).name);
    }

    private static boolean hasSkill(Hero h, int skillId) {
        for (int id : Data.JOB_SKILLS.get(h.job)) {
            if (id == skillId) {
                return true;
            }
        }
        return false;
    }

    private void skillCast(Hero h, DataInputStream in) throws IOException {
        int type = in.readByte();
        int nm = in.readUnsignedByte();
        int[] mobs = new int[nm];
        for (int i = 0; i < nm; i++) {
            mobs[i] = in.readInt();
        }
        int np = in.readUnsignedByte();
        int[] players = new int[np];
        for (int i = 0; i < np; i++) {
            players[i] = in.readInt();
        }
        Data.SkillDef sk = Data.SKILLS.get(h.selectedSkill >= 0 ? h.selectedSkill : 0);
        // a selection holds for the next cast only: a cast sent without one is the basic hit
        h.selectedSkill = -1;
        String what = "SKILL_CAST " + sk.id + " type " + type + " monsters " + nm + " players " + np;
        if (h.dead()) {
            log(h.session, what + " ignored: dead");
            return;
        }
        long now = System.currentTimeMillis();
        Long last = h.skillUsedAt.get(sk.id);
        if (last != null && now - last < sk.cooldownMs - 300) {
            log(h.session, what + " ignored: cooling down");
            return;
        }
        if (h.mp < sk.mpCost) {
            log(h.session, what + " refused: not enough mp");
            info(h, "Không đủ MP.");
            return;
        }
        h.skillUsedAt.put(sk.id, now);
        h.mp -= sk.mpCost;
        log(h.session, what);
        if (sk.offensive()) {
            int dmg = h.attack() * sk.power / 100;
            int hits = 0;
            int max = Math.max(1, sk.maxTargets);
            for (int id : mobs) {
                Mob m = h.zone.mob(id);
                if (m != null && m.alive() && inReach(h, m.x, m.y, sk) && hits < max) {
                    hits++;
                    hitMob(h, m, vary(dmg));
                }
            }
            for (int id : players) {
                Hero t = online(id);
                if (t != null && t.zone == h.zone && inReach(h, t.x, t.y, sk) && hits < max) {
                    hits++;
                    hitHero(h, t, vary(dmg));
                }
            }
        } else if (sk.type == 2) {
            // self, and the party members around (the client sends these casts with no target)
            List<Hero> to = new ArrayList<>();
            to.add(h);
            for (Hero t : h.zone.heroes) {
                if (t != h && !t.dead() && h.party != null && t.party == h.party && inReach(h, t.x, t.y, sk)
                        && to.size() < Math.max(1, sk.maxTargets)) {
                    to.add(t);
                }
            }
            for (Hero t : to) {
                support(h, t, sk);
            }
        }
        toZone(h.zone, Wire.PLAYER_HP, hpMsg(h), null);
    }

    private void support(Hero from, Hero t, Data.SkillDef sk) throws IOException {
        if (sk.power > 0) {
            t.hp = Math.min(t.maxHp(), t.hp + sk.power + from.level * 10);
        } else if (sk.power < 0) {
            t.mp = Math.min(t.maxMp(), t.mp - sk.power);
        }
        if (sk.effectId > 0) {
            t.effects.put(sk.effectId, System.currentTimeMillis() + sk.effectSeconds * 1000L);
            toZone(t.zone, Wire.EFFECTS, effectsMsg(t), null);
            toZone(t.zone, Wire.SUB, out().b(1).i(t.id).s(sk.effectId).b(1), null);
        }
        if (t != from) {
            toZone(t.zone, Wire.PLAYER_HP, hpMsg(t), null);
        }
    }

    private void hitMob(Hero h, Mob m, int dmg) throws IOException {
        Zone z = h.zone;
        m.hp -= dmg;
        if (m.status == Mob.ALIVE) {
            m.status = Mob.FIGHTING;
            m.nextHitAt = System.currentTimeMillis() + 1000;
        }
        if (m.target == null) {
            m.target = h;
        }
        toZone(z, Wire.MONSTER_HP, out().i(m.id).i(Math.max(0, m.hp)).i(dmg).i(h.id), null);
        if (m.hp > 0) {
            return;
        }
        m.hp = 0;
        m.status = Mob.DEAD;
        m.target = null;
        m.diedAt = System.currentTimeMillis();
        toZone(z, Wire.MONSTER_DIE, out().i(m.id).i(h.id), null);
        log(h.session, "killed " + m.t.name + " #" + m.id);
        if (m.t.boss && m.kind == 2) {
            broadcast(3, 0, "Hệ thống", h.name + " đã hạ " + m.t.name + " tại " + z.map.name + " khu " + z.index + ".");
        }
        for (int[] d : m.t.drops) {
            if (rnd.nextInt(100) < d[1]) {
                int count = d[2] + (d[3] > d[2] ? rnd.nextInt(d[3] - d[2] + 1) : 0);
                Drop drop = new Drop(nextDropId++, new Item(d[0], count),
                        Math.max(0, Math.min(z.map.pixelWidth() - 1, m.x + rnd.nextInt(61) - 30)), z.map.groundY,
                        h.id, System.currentTimeMillis());
                z.drops.put(drop.id, drop);
                Msg.Out o = out();
                Wire.drop(o, drop);
                toZone(z, Wire.DROP_ADD, o, null);
            }
        }
        if (h.pkPoints > 0) {
            h.pkPoints--;
        }
        gainExp(h, m.t.exp());
        questCount(h, Data.STEP_KILL, z.map.id, m.t.id);
        beastKill(h, z.map.id, m.t.id);
    }

    // ---------------------------------------------------------------- Tà Thú task (NPC 25)

    private void sendBeastTask(Hero h) throws IOException {
        if (h.beastGoal <= 0) {
            return;
        }
        Data.MobTemplate t = Data.MOBS.get(Data.MOB_BEAST);
        GameMap map = Data.MAPS.get(Data.BEAST_MAP);
        send(h, Wire.BEAST_TASK, out().b(1).i(h.beastProgress).i(h.beastGoal).u("Tà Thú")
                .u("Diệt " + h.beastGoal + " " + t.name + " ở " + map.name).i(t.id).i(map.id));
    }

    private void giveBeastTask(Hero h, String what) throws IOException {
        if (h.beastGoal > 0 && h.beastProgress < h.beastGoal) {
            log(h.session, what + " refused: task running " + h.beastProgress + "/" + h.beastGoal);
            info(h, "Ngươi chưa xong nhiệm vụ Tà Thú.");
            sendBeastTask(h);
            return;
        }
        h.beastProgress = 0;
        h.beastGoal = Data.BEAST_GOAL;
        log(h.session, what + " Tà Thú task taken");
        sendBeastTask(h);
        info(h, "Nhận nhiệm vụ Tà Thú: diệt " + h.beastGoal + " " + Data.MOBS.get(Data.MOB_BEAST).name + ".");
    }

    private void beastKill(Hero h, int mapId, int templateId) throws IOException {
        if (h.beastGoal <= 0 || h.beastProgress >= h.beastGoal || mapId != Data.BEAST_MAP
                || templateId != Data.MOB_BEAST) {
            return;
        }
        h.beastProgress++;
        log(h.session, "Tà Thú " + h.beastProgress + "/" + h.beastGoal);
        if (h.beastProgress >= h.beastGoal) {
            h.gold += 500;
            sendSelf(h);
            info(h, "Hoàn thành nhiệm vụ Tà Thú: +500 yên.");
            gainExp(h, 200);
        }
        sendBeastTask(h);
    }

    private void gainExp(Hero h, int exp) throws IOException {
        h.exp += exp;
        boolean up = false;
        while (h.level < 100 && h.exp >= h.level * 100) {
            h.exp -= h.level * 100;
            h.level++;
            up = true;
        }
        if (up) {
            h.hp = h.maxHp();
            h.mp = h.maxMp();
            log(h.session, "level up to " + h.level);
            sendSelf(h);
            toZone(h.zone, Wire.PLAYER_HP, hpMsg(h), null);
            info(h, "Chúc mừng! Bạn đã lên cấp " + h.level + ".");
        }
        sendPkInfo(h);
    }

    /** whether a may hurt b: either is role 3 (PK), or a mutual pair (PROTOCOL changes 5, 8) */
    private boolean mayHurt(Hero a, Hero b) {
        return a != b && a.zone == b.zone && !b.dead()
                && (a.role == 3 || b.role == 3 || a.pairId == b.id && b.pairId == a.id);
    }

    private void hitHero(Hero a, Hero b, int dmg) throws IOException {
        if (!mayHurt(a, b)) {
            log(a.session, "hit on " + b.name + " refused: not both PK and not a pair");
            return;
        }
        int real = b.reduce(dmg);
        b.hp -= real;
        if (b.npc && b.enemy == null) {
            b.enemy = a;
            b.nextHitAt = System.currentTimeMillis() + 800;
        }
        toZone(b.zone, Wire.PLAYER_HP, hpMsg(b), null);
        if (b.hp <= 0) {
            die(b, a.id);
            log(a.session, "killed player " + b.name);
            // a kill costs 5% of the level's exp per PK point held, exp may go below 0
            a.pkPoints++;
            a.exp -= a.level * 100 * 5 * a.pkPoints / 100;
            log(a.session, "PK points " + a.pkPoints + ", exp " + a.exp);
            sendPkInfo(a);
            if (!a.npc) {
                questCount(a, Data.STEP_DEFEAT, a.mapId, -1);
            }
        }
    }

    /** PK_INFO: the own PK points and exp (negative: below zero) */
    private void sendPkInfo(Hero h) throws IOException {
        send(h, Wire.PK_INFO, out().s(h.pkPoints).i(h.exp));
    }

    /** EXP_TABLE: the exp needed to pass each level 0..100 (level 0 is not used) */
    private void sendExpTable(Hero h) throws IOException {
        Msg.Out o = out().s(101);
        for (int level = 0; level <= 100; level++) {
            o.i(Math.max(1, level) * 100);
        }
        send(h, Wire.EXP_TABLE, o);
    }

    private void die(Hero h, int killerId) throws IOException {
        h.hp = 0;
        h.status = 14;
        h.enemy = null;
        h.diedAt = System.currentTimeMillis();
        cancelTrade(h);
        for (Mob m : h.zone.mobs) {
            if (m.target == h) {
                m.target = null;
                if (m.status == Mob.FIGHTING) {
                    m.status = Mob.ALIVE;
                }
            }
        }
        toZone(h.zone, Wire.PLAYER_DIE, out().i(h.id).i(killerId), null);
        log(h.session, (h.npc ? "[" + h.name + "] " : "") + "died (killer " + killerId + ")");
    }

    private void revive(Hero h, int targetId) throws IOException {
        Hero t = online(targetId);
        String what = "REVIVE " + targetId;
        if (h.dead()) {
            log(h.session, what + " refused: reviver dead");
            return;
        }
        if (t == null || t.zone != h.zone || !t.dead()) {
            log(h.session, what + " refused: no dead player here");
            info(h, "Không có đồng đội nào cần hồi sinh.");
            return;
        }
        if (h.party == null || t.party != h.party) {
            log(h.session, what + " refused: not a party member");
            info(h, "Chỉ hồi sinh được đồng đội.");
            return;
        }
        if (!near(h.x, h.y, t.x, t.y, 50)) {
            log(h.session, what + " refused: too far");
            info(h, "Đứng quá xa.");
            return;
        }
        if (h.mp < 50) {
            log(h.session, what + " refused: not enough mp");
            info(h, "Không đủ MP.");
            return;
        }
        h.mp -= 50;
        t.status = 0;
        t.hp = t.maxHp() / 2;
        log(h.session, what + " " + t.name + " revived");
        toZone(h.zone, Wire.PLAYER_HP, hpMsg(t), null);
        toZone(h.zone, Wire.PLAYER_HP, hpMsg(h), null);
        sendSelf(t);
        info(t, h.name + " đã hồi sinh bạn.");
    }

    private void role(Hero h, int role) throws IOException {
        h.role = role == 3 ? 3 : 0;
        log(h.session, "ROLE " + h.role);
        toZone(h.zone, Wire.ROLE_MSG, out().i(h.id).b(h.role), null);
    }

    // ---------------------------------------------------------------- items

    /** puts an item into the bag (stacking when it can); returns the slot or -1 when full */
    private int addToBag(Hero h, Item it) {
        if (it.template().stackable()) {
            for (int i = 0; i < Hero.BAG_SIZE; i++) {
                Item b = h.bag[i];
                if (b != null && b.templateId == it.templateId && b.locked == it.locked && b.count + it.count <= 30000) {
                    b.count += it.count;
                    return i;
                }
            }
        }
        for (int i = 0; i < Hero.BAG_SIZE; i++) {
            if (h.bag[i] == null) {
                h.bag[i] = it;
                return i;
            }
        }
        return -1;
    }

    private void takeFromBag(Hero h, int slot, int n) throws IOException {
        Item it = h.bag[slot];
        it.count -= n;
        if (it.count <= 0) {
            h.bag[slot] = null;
        }
        sendBagSlot(h, slot);
    }

    private void pickup(Hero h, int dropId) throws IOException {
        Zone z = h.zone;
        Drop d = z.drops.get(dropId);
        String what = "PICKUP " + dropId;
        String fail = null;
        if (h.dead()) {
            fail = "Bạn đã kiệt sức.";
        } else if (d == null) {
            fail = "Vật phẩm không còn.";
        } else if (!near(h.x, h.y, d.x, d.y, PICKUP_RANGE)) {
            fail = "Đứng quá xa vật phẩm.";
        } else if (d.ownerId != 0 && d.ownerId != h.id && System.currentTimeMillis() - d.createdAt < OWNER_MS) {
            Hero owner = online(d.ownerId);
            if (owner == null || h.party == null || owner.party != h.party) {
                fail = "Vật phẩm của người khác.";
            }
        }
        int slot = -1;
        if (fail == null && d.item.template().type != Data.TYPE_MONEY) {
            slot = addToBag(h, d.item);
            if (slot < 0) {
                fail = "Hành trang đã đầy.";
            }
        }
        if (fail != null) {
            log(h.session, what + " refused: " + fail);
            send(h, Wire.PICKUP_RESULT, out().i(dropId).z(false).u(fail));
            return;
        }
        z.drops.remove(dropId);
        Integer spot = z.spotDrops.remove(dropId);
        if (spot != null) {
            z.spotTakenAt[spot] = System.currentTimeMillis();
        }
        String name = d.item.template().name;
        log(h.session, what + " ok: " + d.item.count + " x " + name);
        send(h, Wire.PICKUP_RESULT, out().i(dropId).z(true).u("Nhặt được " + d.item.count + " " + name + "."));
        toZone(z, Wire.DROP_REMOVE, out().i(dropId).i(h.id), null);
        if (slot < 0) {
            h.gold += d.item.count;
            sendSelf(h);
        } else {
            sendBagSlot(h, slot);
            questItems(h);
        }
    }

    private void useItem(Hero h, int slot) throws IOException {
        Item it = slot >= 0 && slot < Hero.BAG_SIZE ? h.bag[slot] : null;
        String what = "USE_ITEM slot " + slot;
        if (it == null) {
            log(h.session, what + " refused: empty");
            info(h, "Ô hành trang trống.");
            return;
        }
        Data.ItemTemplate t = it.template();
        what += " (" + t.name + ")";
        if (h.dead()) {
            log(h.session, what + " refused: dead");
            info(h, "Bạn đã kiệt sức.");
            return;
        }
        long now = System.currentTimeMillis();
        if (t.wearable()) {
            if (h.level < t.level) {
                log(h.session, what + " refused: needs level " + t.level);
                info(h, "Cần đạt cấp " + t.level + ".");
                return;
            }
            h.bag[slot] = h.equip[t.type];
            h.equip[t.type] = it;
            h.hp = Math.min(h.hp, h.maxHp());
            log(h.session, what + " worn");
            sendBag(h);
            sendSelf(h);
            toZone(h.zone, Wire.SUB, equipMsg(h), null);
            return;
        }
        switch (t.type) {
            case Data.TYPE_HP:
                if (h.hasEffect(21)) {
                    log(h.session, what + " refused: potion still working");
                    info(h, "Đang hồi máu, hãy chờ.");
                    return;
                }
                h.hp = Math.min(h.maxHp(), h.hp + t.power);
                h.effects.put(21, now + 3000);
                takeFromBag(h, slot, 1);
                log(h.session, what + " hp " + h.hp + "/" + h.maxHp());
                toZone(h.zone, Wire.PLAYER_HP, hpMsg(h), null);
                toZone(h.zone, Wire.EFFECTS, effectsMsg(h), null);
                return;
            case Data.TYPE_MP:
                h.mp = Math.min(h.maxMp(), h.mp + t.power);
                takeFromBag(h, slot, 1);
                log(h.session, what + " mp " + h.mp + "/" + h.maxMp());
                toZone(h.zone, Wire.PLAYER_HP, hpMsg(h), null);
                return;
            case Data.TYPE_FOOD:
                h.effects.put(t.id, now + t.power * 1000L);
                takeFromBag(h, slot, 1);
                log(h.session, what + " buff " + t.power + " s");
                toZone(h.zone, Wire.EFFECTS, effectsMsg(h), null);
                // a text badge (layout -1: there is no icon art) counting the buff down (mode 1)
                send(h, Wire.SUB, out().b(2).s(t.id).u(t.name).i(t.power).s(-1).b(1));
                return;
            default:
                break;
        }
        if (t.id == Data.ITEM_RECALL) {
            takeFromBag(h, slot, 1);
            GameMap home = Data.MAPS.get(Data.HOME_MAP);
            log(h.session, what + " back home");
            enterMap(h, home, -1, home.pixelWidth() / 2, home.groundY);
            return;
        }
        if (t.id == Data.ITEM_ZONE_CARD || t.id == Data.ITEM_ZONE_CARD_VIP) {
            log(h.session, what + " refused: used through a zone change");
            info(h, "Thẻ này dùng khi chuyển khu.");
            return;
        }
        for (int[] u : Data.SUMMONS) {
            if (u[0] == t.id) {
                takeFromBag(h, slot, 1);
                Mob m = new Mob(nextMobId++, Data.MOBS.get(u[1]), h.x, h.y);
                m.summoned = true;
                h.zone.mobs.add(m);
                Msg.Out o = out();
                Wire.monster(o, m);
                toZone(h.zone, Wire.MONSTER_ADD, o, null);
                log(h.session, what + " called " + m.t.name + " #" + m.id);
                info(h, "Đã gọi " + m.t.name + ".");
                return;
            }
        }
        for (int[] u : Data.USE_SPOTS) {
            if (u[0] == h.mapId && u[4] == t.id) {
                if (!near(h.x, h.y, u[1], u[2], u[3])) {
                    log(h.session, what + " refused: not at the quest spot " + u[1] + "," + u[2]);
                    info(h, "Không thể dùng ở đây.");
                    return;
                }
                if (u[5] == 1) {
                    takeFromBag(h, slot, 1);
                }
                int to = addToBag(h, new Item(u[6], 1));
                if (to < 0) {
                    info(h, "Hành trang đã đầy.");
                    return;
                }
                sendBagSlot(h, to);
                log(h.session, what + " quest step: got " + Data.item(u[6]).name);
                info(h, "Nhận được " + Data.item(u[6]).name + ".");
                return;
            }
        }
        log(h.session, what + " refused: cannot be used");
        info(h, "Không thể sử dụng vật phẩm này.");
    }

    private void unequip(Hero h, int type) throws IOException {
        Item it = type >= 0 && type < Hero.EQUIP_SLOTS ? h.equip[type] : null;
        if (it == null) {
            log(h.session, "UNEQUIP " + type + " refused: nothing worn");
            info(h, "Không mặc trang bị này.");
            return;
        }
        int slot = addToBag(h, it);
        if (slot < 0) {
            log(h.session, "UNEQUIP " + type + " refused: bag full");
            info(h, "Hành trang đã đầy.");
            return;
        }
        h.equip[type] = null;
        h.hp = Math.min(h.hp, h.maxHp());
        log(h.session, "UNEQUIP " + type + " " + it.template().name + " -> slot " + slot);
        sendBag(h);
        sendSelf(h);
        toZone(h.zone, Wire.SUB, equipMsg(h), null);
    }

    private void dropItem(Hero h, int slot, int count) throws IOException {
        Item it = slot >= 0 && slot < Hero.BAG_SIZE ? h.bag[slot] : null;
        if (it == null || it.locked) {
            log(h.session, "DROP_ITEM " + slot + " refused: " + (it == null ? "empty" : "locked"));
            info(h, it == null ? "Ô hành trang trống." : "Vật phẩm đã khóa.");
            return;
        }
        int n = count < 0 || count >= it.count ? it.count : Math.max(1, count);
        Item dropped = it.copy(n);
        send(h, Wire.ITEM_ACK, out().b(1).b(slot));
        takeFromBag(h, slot, n);
        Drop d = new Drop(nextDropId++, dropped, h.x, h.zone.map.groundY, 0, System.currentTimeMillis());
        h.zone.drops.put(d.id, d);
        Msg.Out o = out();
        Wire.drop(o, d);
        toZone(h.zone, Wire.DROP_ADD, o, null);
        log(h.session, "DROP_ITEM " + slot + " " + n + " x " + dropped.template().name + " -> drop " + d.id);
    }

    private void sellItem(Hero h, int slot, int count) throws IOException {
        Item it = slot >= 0 && slot < Hero.BAG_SIZE ? h.bag[slot] : null;
        // a lock keeps an item from trades and drops, not from the shop (the filter sells locked items)
        if (it == null) {
            log(h.session, "SELL_ITEM " + slot + " refused: empty");
            info(h, "Ô hành trang trống.");
            return;
        }
        int n = count <= 0 || count >= it.count ? it.count : count;
        int price = it.template().price * n;
        h.gold += price;
        log(h.session, "SELL_ITEM " + slot + " " + n + " x " + it.template().name + " for " + price);
        send(h, Wire.ITEM_ACK, out().b(2).b(slot));
        takeFromBag(h, slot, n);
        sendSelf(h);
    }

    private void itemInfo(Hero h, int where, int slot) throws IOException {
        Item[] from = where == 0 ? h.bag : where == 1 ? h.box : where == 2 ? h.equip : null;
        Item it = from != null && slot >= 0 && slot < from.length ? from[slot] : null;
        if (it == null) {
            log(h.session, "ITEM_INFO_REQ " + where + "/" + slot + " refused: empty");
            info(h, "Không có vật phẩm.");
            return;
        }
        Data.ItemTemplate t = it.template();
        String desc = t.name + (it.upgrade > 0 ? " +" + it.upgrade : "") + ", cấp " + t.level
                + (it.count > 1 ? ", số lượng " + it.count : "") + (it.locked ? ", đã khóa" : "")
                + ", giá bán " + t.price + " yên";
        log(h.session, "ITEM_INFO_REQ " + where + "/" + slot + " " + t.name);
        send(h, Wire.ITEM_INFO, out().b(where).b(slot).i(t.price).s(t.level).u(desc));
    }

    private boolean nearNpc(Hero h, int templateId) {
        GameMap.NpcDef n = h.zone.map.npc(templateId);
        return n != null && near(h.x, h.y, n.x, n.y, NPC_RANGE);
    }

    private void boxPut(Hero h, int slot) throws IOException {
        Item it = slot >= 0 && slot < Hero.BAG_SIZE ? h.bag[slot] : null;
        if (!nearNpc(h, Data.NPC_BOX)) {
            log(h.session, "BOX_PUT " + slot + " refused: not next to the box keeper");
            info(h, "Hãy đến gần Thủ kho.");
            return;
        }
        if (it == null) {
            log(h.session, "BOX_PUT " + slot + " refused: empty");
            info(h, "Ô hành trang trống.");
            return;
        }
        int to = -1;
        if (it.template().stackable()) {
            for (int i = 0; i < Hero.BOX_SIZE && to < 0; i++) {
                if (h.box[i] != null && h.box[i].templateId == it.templateId && h.box[i].locked == it.locked
                        && h.box[i].count + it.count <= 30000) {
                    h.box[i].count += it.count;
                    to = i;
                }
            }
        }
        for (int i = 0; i < Hero.BOX_SIZE && to < 0; i++) {
            if (h.box[i] == null) {
                h.box[i] = it;
                to = i;
            }
        }
        if (to < 0) {
            log(h.session, "BOX_PUT " + slot + " refused: box full");
            info(h, "Rương đồ đã đầy.");
            return;
        }
        h.bag[slot] = null;
        log(h.session, "BOX_PUT bag " + slot + " " + it.template().name + " -> box " + to);
        sendBagSlot(h, slot);
        sendBox(h);
    }

    private void boxTake(Hero h, int slot) throws IOException {
        Item it = slot >= 0 && slot < Hero.BOX_SIZE ? h.box[slot] : null;
        if (!nearNpc(h, Data.NPC_BOX)) {
            log(h.session, "BOX_TAKE " + slot + " refused: not next to the box keeper");
            info(h, "Hãy đến gần Thủ kho.");
            return;
        }
        if (it == null) {
            log(h.session, "BOX_TAKE " + slot + " refused: empty");
            info(h, "Ô rương trống.");
            return;
        }
        int to = addToBag(h, it);
        if (to < 0) {
            log(h.session, "BOX_TAKE " + slot + " refused: bag full");
            info(h, "Hành trang đã đầy.");
            return;
        }
        h.box[slot] = null;
        log(h.session, "BOX_TAKE box " + slot + " " + it.template().name + " -> bag " + to);
        sendBagSlot(h, to);
        sendBox(h);
    }

    private void upgrade(Hero h, DataInputStream in) throws IOException {
        int slot = in.readByte();
        boolean keep = in.readBoolean();
        int n = in.readUnsignedByte();
        int[] mats = new int[n];
        for (int i = 0; i < n; i++) {
            mats[i] = in.readByte();
        }
        Item it = slot >= 0 && slot < Hero.BAG_SIZE ? h.bag[slot] : null;
        if (!npcHere(h, Data.NPC_SMITH)) {
            log(h.session, "UPGRADE " + slot + " refused: no smith here");
            return;
        }
        if (it == null || !it.template().wearable()) {
            log(h.session, "UPGRADE " + slot + " refused: not equipment");
            info(h, "Chỉ nâng cấp được trang bị.");
            return;
        }
        if (it.upgrade >= 16) {
            log(h.session, "UPGRADE " + slot + " refused: already +16");
            info(h, "Trang bị đã đạt cấp tối đa.");
            return;
        }
        // an attempt takes one piece of each material slot sent; their weights must reach half the
        // table's weight for the item's level (UPGRADE_TABLE), and it costs the table's price
        int type = it.template().type;
        int need = Data.upgradeWeight(type, it.upgrade) / 2;
        int price = Data.upgradePrice(type, it.upgrade);
        int have = 0;
        for (int m : mats) {
            Item s = m >= 0 && m < Hero.BAG_SIZE ? h.bag[m] : null;
            if (s != null && s.template().type == Data.TYPE_MATERIAL) {
                have += Data.smallWeight(s.template().subtype);
            }
        }
        if (have < need || h.gold < price) {
            log(h.session, "UPGRADE " + slot + " refused: weight " + have + " of " + need + ", gold " + h.gold + " of " + price);
            info(h, have < need ? "Cần thêm " + Data.item(Data.ITEM_MATERIAL).name + "." : "Không đủ yên.");
            return;
        }
        for (int m : mats) {
            Item s = m >= 0 && m < Hero.BAG_SIZE ? h.bag[m] : null;
            if (s != null && s.template().type == Data.TYPE_MATERIAL && --s.count <= 0) {
                h.bag[m] = null;
            }
        }
        h.gold -= price;
        sendSelf(h);
        boolean ok = rnd.nextInt(100) < Math.max(20, 100 - it.upgrade * 8);
        if (ok) {
            it.upgrade++;
        } else if (!keep && it.upgrade > 0) {
            it.upgrade--;
        }
        log(h.session, "UPGRADE " + it.template().name + (ok ? " ok" : " failed") + " -> +" + it.upgrade);
        sendBag(h);
        info(h, (ok ? "Nâng cấp thành công: " : "Nâng cấp thất bại: ") + it.template().name + " +" + it.upgrade + ".");
        if (ok) {
            questCount(h, Data.STEP_UPGRADE, h.mapId, type);
        }
    }

    // ---------------------------------------------------------------- npcs

    private String[] menu(Hero h, int npcId, int menuId) {
        if (questNpc(npcId)) {
            return questMenu(npcId, menuId);
        }
        if (npcId == Data.NPC_CAVE && menuId == 2) {
            String[] r = new String[Data.CAVES.length + 1];
            r[0] = "Người giữ hang: Vào hang nào (cấp " + Data.CAVE_LEVEL + " trở lên)?";
            for (int i = 0; i < Data.CAVES.length; i++) {
                GameMap cave = Data.MAPS.get(Data.CAVES[i]);
                r[i + 1] = i == 0 ? "Thôi" : cave != null ? cave.name : "Hang " + Data.CAVES[i];
            }
            return r;
        }
        if (npcId == Data.NPC_BEAST && menuId == 2) {
            return new String[] {"Thầy trừ tà: Diệt Tà thú giúp ta?", "Nhận nhiệm vụ Tà Thú"};
        }
        if (menuId != 0) {
            return null;
        }
        switch (npcId) {
            case Data.NPC_TELEPORT: {
                String[] r = new String[Data.TELEPORTS.length + 1];
                r[0] = "Xa phu: Ngươi muốn đi đâu?";
                for (int i = 0; i < Data.TELEPORTS.length; i++) {
                    int[] t = Data.TELEPORTS[i];
                    r[i + 1] = Data.MAPS.get(t[0]).name + " (" + t[1] + " yên)";
                }
                return r;
            }
            case Data.NPC_SHOP: {
                String[] r = new String[SHOP.length + 1];
                r[0] = "Bà bán thuốc: Mua gì nào?";
                for (int i = 0; i < SHOP.length; i++) {
                    r[i + 1] = Data.item(SHOP[i][0]).name + " x" + SHOP[i][1] + " (" + SHOP[i][2] + " yên)";
                }
                return r;
            }
            case Data.NPC_BOX:
                return new String[] {"Thủ kho: Ta giữ đồ cho ngươi.", "Mở rương đồ"};
            case Data.NPC_ELDER:
                return new String[] {"Trưởng làng: Giúp ta đưa thư nhé?", "Nhận nhiệm vụ", "Trả nhiệm vụ"};
            case Data.NPC_COOK:
                return new String[] {"Đầu bếp: Đói bụng thì ăn cơm.", "Nấu " + Data.item(275).name + " (" + Data.COOK_PRICE + " yên)"};
            case Data.NPC_SMITH:
                return new String[] {"Thợ rèn: Đưa trang bị và đá đây.", "Nâng cấp"};
            case Data.NPC_AREA:
                return new String[] {"Sứ giả: Rời khu môn phái?", "Rời khỏi"};
            case Data.NPC_STAGE:
                return new String[] {"Quản môn: Mỗi giai đoạn môn phái 300 yên.", "Nâng giai đoạn"};
            default:
                return null;
        }
    }

    /** what the shop sells: {itemId, count, price} */
    private static final int[][] SHOP = {
        {Data.ITEM_HP_S, 10, 200}, {Data.ITEM_MP_S, 10, 200}, {Data.ITEM_RECALL, 1, 50},
        {Data.ITEM_ZONE_CARD, 1, 100}, {275, 5, 150},
    };

    private boolean npcHere(Hero h, int npcId) throws IOException {
        if (h.zone.map.npc(npcId) == null) {
            info(h, "Không tìm thấy NPC này ở đây.");
            return false;
        }
        return true;
    }

    private void sendMenu(Hero h, int npcId, int menuId) throws IOException {
        String[] m = menu(h, npcId, menuId);
        if (m == null) {
            log(h.session, "menu " + menuId + " of npc " + npcId + " does not exist");
            info(h, "Không có gì để nói.");
            return;
        }
        Msg.Out o = out().s(npcId).b(menuId).u(m[0]).b(m.length - 1);
        for (int i = 1; i < m.length; i++) {
            o.u(m[i]);
        }
        h.openNpc = npcId;
        send(h, Wire.NPC_MENU, o);
    }

    private void npcOpen(Hero h, int npcId) throws IOException {
        log(h.session, "NPC_OPEN " + npcId);
        if (npcHere(h, npcId)) {
            sendMenu(h, npcId, 0);
        }
    }

    private void npcAction(Hero h, int kind, int npcId, int menuId, int option) throws IOException {
        log(h.session, "NPC_ACTION kind " + kind + " npc " + npcId + " menu " + menuId + " option " + option);
        if (!npcHere(h, npcId)) {
            return;
        }
        if (kind == 0) {
            sendMenu(h, npcId, menuId);
        } else {
            info(h, "Không có gì để nói.");
        }
    }

    private void npcReply(Hero h, int npcId, int menuId, int option) throws IOException {
        String what = "NPC_REPLY npc " + npcId + " menu " + menuId + " option " + option;
        if (!npcHere(h, npcId)) {
            log(h.session, what + " refused: npc not on this map");
            return;
        }
        String[] m = menu(h, npcId, menuId);
        if (m == null || option < 0 || option >= m.length - 1) {
            log(h.session, what + " refused: no such option");
            info(h, "Lựa chọn không hợp lệ.");
            return;
        }
        if (h.dead()) {
            log(h.session, what + " refused: dead");
            return;
        }
        switch (npcId) {
            case Data.NPC_CAVE: {
                GameMap cave = option > 0 ? Data.MAPS.get(Data.CAVES[option]) : null;
                if (cave == null || h.level < cave.minLevel) {
                    log(h.session, what + " refused: " + (cave == null ? "cave not served" : "level " + h.level));
                    info(h, cave == null ? (option > 0 ? "Hang này chưa mở trên máy chủ." : "Hẹn gặp lại.")
                            : "Cần đạt cấp " + cave.minLevel + ".");
                    return;
                }
                log(h.session, what + " enter cave " + cave.id + " " + cave.name);
                enterMap(h, cave, -1, cave.pixelWidth() / 2, cave.groundY);
                return;
            }
            case Data.NPC_BEAST:
                giveBeastTask(h, what);
                return;
            case Data.NPC_TELEPORT: {
                int[] t = Data.TELEPORTS[option];
                GameMap to = Data.MAPS.get(t[0]);
                if (to.id == h.mapId) {
                    log(h.session, what + " refused: already on " + to.name);
                    info(h, "Ngươi đang ở " + to.name + " rồi.");
                    return;
                }
                if (h.level < to.minLevel || h.gold < t[1]) {
                    log(h.session, what + " refused: level or gold");
                    info(h, h.gold < t[1] ? "Không đủ yên." : "Cần đạt cấp " + to.minLevel + ".");
                    return;
                }
                h.gold -= t[1];
                log(h.session, what + " teleport to " + to.id + " " + to.name);
                sendSelf(h);
                GameMap.NpcDef there = null;
                for (GameMap.NpcDef n : to.npcs) {
                    if (n.templateId == Data.NPC_TELEPORT) {
                        there = n;
                    }
                }
                enterMap(h, to, -1, there != null ? there.x + 48 : to.pixelWidth() / 2, to.groundY);
                return;
            }
            case Data.NPC_SHOP: {
                int[] s = SHOP[option];
                if (h.gold < s[2]) {
                    log(h.session, what + " refused: not enough gold");
                    info(h, "Không đủ yên.");
                    return;
                }
                int slot = addToBag(h, new Item(s[0], s[1]));
                if (slot < 0) {
                    log(h.session, what + " refused: bag full");
                    info(h, "Hành trang đã đầy.");
                    return;
                }
                h.gold -= s[2];
                log(h.session, what + " bought " + s[1] + " x " + Data.item(s[0]).name);
                sendBagSlot(h, slot);
                sendSelf(h);
                return;
            }
            case Data.NPC_GATE:
            case Data.NPC_ROAD:
            case Data.NPC_SCHOOL:
            case Data.NPC_SCHOOL + 1:
            case Data.NPC_SCHOOL + 2:
                questReply(h, npcId, menuId, option, what);
                return;
            case Data.NPC_BOX:
                log(h.session, what + " box opened");
                sendBox(h);
                return;
            case Data.NPC_COOK: {
                if (h.gold < Data.COOK_PRICE) {
                    log(h.session, what + " refused: not enough gold");
                    info(h, "Không đủ yên.");
                    return;
                }
                int slot = addToBag(h, new Item(275, 1));
                if (slot < 0) {
                    log(h.session, what + " refused: bag full");
                    info(h, "Hành trang đã đầy.");
                    return;
                }
                h.gold -= Data.COOK_PRICE;
                log(h.session, what + " cooked " + Data.item(275).name + ", gold " + h.gold);
                sendBagSlot(h, slot);
                sendSelf(h);
                return;
            }
            case Data.NPC_SMITH: {
                int weight = 0;
                for (Item b : h.bag) {
                    if (b != null && b.template().type == Data.TYPE_MATERIAL) {
                        weight += Data.smallWeight(b.template().subtype);
                    }
                }
                log(h.session, what + " smith: material weight " + weight);
                info(h, "Đá trong hành trang: " + weight + " phân. Hãy đưa trang bị cần nâng cấp.");
                return;
            }
            case Data.NPC_AREA: {
                GameMap to = Data.MAPS.get(h.zone.map.portals.get(0).toMap);
                int[] at = to.arrival(h.mapId);
                log(h.session, what + " leaves the area to " + to.id + " " + to.name);
                enterMap(h, to, -1, at[0], at[1]);
                return;
            }
            case Data.NPC_STAGE:
                log(h.session, what + " stage " + h.factionStage);
                info(h, "Giai đoạn môn phái: " + h.factionStage + "/10. Nâng đủ cần " + 300 * (10 - h.factionStage) + " yên.");
                return;
            case Data.NPC_ELDER:
                if (option == 0) {
                    if (h.findBag(266) >= 0 || h.findBag(267) >= 0) {
                        log(h.session, what + " refused: quest already taken");
                        info(h, "Ngươi đã nhận thư rồi. Hãy đến chỗ dưới chân ta và mở thư.");
                        return;
                    }
                    int slot = addToBag(h, new Item(266, 1));
                    if (slot < 0) {
                        info(h, "Hành trang đã đầy.");
                        return;
                    }
                    log(h.session, what + " quest taken");
                    sendBagSlot(h, slot);
                    info(h, "Nhận " + Data.item(266).name + ".");
                } else {
                    int slot = h.findBag(267);
                    if (slot < 0) {
                        log(h.session, what + " refused: no answer letter");
                        info(h, "Ngươi chưa có " + Data.item(267).name + ".");
                        return;
                    }
                    takeFromBag(h, slot, 1);
                    h.gold += 500;
                    log(h.session, what + " quest done");
                    gainExp(h, 300);
                    sendSelf(h);
                    info(h, "Hoàn thành nhiệm vụ: +500 yên, +300 kinh nghiệm.");
                }
                return;
            default:
                info(h, "Không có gì để nói.");
        }
    }

    // ---------------------------------------------------------------- chat, party, trade

    private void broadcast(int channel, int fromId, String fromName, String text) {
        byte[] body;
        try {
            body = out().b(channel).i(fromId).u(fromName).u(text).bytes();
        } catch (IOException e) {
            return;
        }
        for (Session s : sessions) {
            if (s.hero != null) {
                s.send(Wire.CHAT_MSG, body);
            }
        }
    }

    private void chat(Hero h, String to, String text) throws IOException {
        if (to.isEmpty()) {
            log(h.session, "CHAT zone: " + text);
            toZone(h.zone, Wire.CHAT_MSG, out().b(0).i(h.id).u(h.name).u(text), null);
            return;
        }
        Hero t = onlineByName(to);
        if (t == null) {
            log(h.session, "CHAT to " + to + " refused: not online");
            send(h, Wire.CHAT_MSG, out().b(3).i(0).u("Hệ thống").u(to + " không trực tuyến."));
            return;
        }
        log(h.session, "CHAT to " + t.name + ": " + text);
        Msg.Out o = out().b(1).i(h.id).u(h.name).u(text);
        send(t, Wire.CHAT_MSG, o);
        if (t != h) {
            send(h, Wire.CHAT_MSG, o);
        }
    }

    private static long inviteKey(int kind, int fromId) {
        return kind * 1_000_000_000L + fromId;
    }

    /** PARTY_ASK (PROTOCOL change 9): the party invite from asker to asked is a request to join */
    private final java.util.Set<Long> asks = new java.util.HashSet<>();

    private static long askKey(int askedId, int askerId) {
        return ((long) askedId << 32) | askerId;
    }

    private void invite(Hero h, int kind, int targetId) throws IOException {
        String what = (kind == 0 ? (asks.contains(askKey(targetId, h.id)) ? "PARTY_ASK " : "PARTY_INVITE ")
                : kind == 1 ? "TRADE_INVITE " : "DUEL_INVITE ") + targetId;
        Hero t = online(targetId);
        if (t == null || t == h) {
            log(h.session, what + " refused: no such player online");
            info(h, "Người chơi không trực tuyến.");
            return;
        }
        if (kind != 0 && t.zone != h.zone) {
            log(h.session, what + " refused: not in the same zone");
            info(h, "Hãy đứng cùng khu với " + t.name + ".");
            return;
        }
        if (kind == 1) {
            if (t.trade != null || h.trade != null) {
                log(h.session, what + " refused: a trade is open");
                info(h, "Đang giao dịch.");
                return;
            }
        }
        t.invites.put(inviteKey(kind, h.id), System.currentTimeMillis());
        log(h.session, what + " sent to " + t.name);
        send(t, Wire.INVITE, out().b(kind).i(h.id).u(h.name));
        info(h, "Đã gửi lời mời tới " + t.name + ".");
    }

    private void inviteReply(Hero h, int kind, int fromId, boolean accept) throws IOException {
        String what = "INVITE_REPLY kind " + kind + " from " + fromId + (accept ? " accept" : " refuse");
        Long at = h.invites.remove(inviteKey(kind, fromId));
        boolean asked = kind == 0 && asks.remove(askKey(h.id, fromId));
        Hero from = online(fromId);
        if (at == null || from == null || System.currentTimeMillis() - at > INVITE_MS) {
            log(h.session, what + " ignored: no such invite");
            info(h, "Lời mời đã hết hạn.");
            return;
        }
        if (!accept) {
            log(h.session, what);
            info(from, h.name + " đã từ chối lời mời.");
            return;
        }
        if (kind == 0) {
            // the two become a pair (each one's partyId is the other), then one joins the
            // other's party: the invitee the inviter's, else the inviter the invitee's, else a
            // new party led by the inviter (by the asked one, h, after a PARTY_ASK)
            pair(from, h);
            Hero joiner;
            Party p;
            if (from.party != null && h.party == null) {
                p = from.party;
                joiner = h;
            } else if (from.party == null && h.party != null) {
                p = h.party;
                joiner = from;
            } else if (from.party == null && asked) {
                p = new Party(h);
                h.party = p;
                joiner = from;
            } else if (from.party == null) {
                p = new Party(from);
                from.party = p;
                joiner = h;
            } else {
                log(h.session, what + ": paired; no party change (" + (from.party == h.party ? "same party" : "both in a party") + ")");
                return;
            }
            if (p.members.size() >= Party.MAX) {
                log(h.session, what + " refused: party full");
                info(h, "Nhóm đã đủ người.");
                if (p.members.size() == 1) {
                    from.party = null;
                }
                return;
            }
            p.members.add(joiner);
            joiner.party = p;
            log(h.session, what + ": " + joiner.name + " joined the party of " + p.leader.name);
            for (Hero m : p.members) {
                sendParty(m);
            }
        } else if (kind == 1) {
            if (h.trade != null || from.trade != null || from.zone != h.zone) {
                log(h.session, what + " refused: trade not possible now");
                info(h, "Không thể giao dịch lúc này.");
                return;
            }
            Trade t = new Trade(from, h);
            from.trade = t;
            h.trade = t;
            log(h.session, what + ": trade open with " + from.name);
            send(from, Wire.TRADE, out().b(0).i(h.id).u(h.name));
            send(h, Wire.TRADE, out().b(0).i(from.id).u(from.name));
        } else if (kind == 2) {
            // a duel: the two become a pair, who may fight each other (PROTOCOL change 9)
            pair(from, h);
            log(h.session, what + ": duel with " + from.name);
            info(from, h.name + " nhận lời tỉ thí.");
            info(h, "Tỉ thí với " + from.name + ".");
        } else {
            log(h.session, what + " ignored: unknown kind");
        }
    }

    /** makes a and b a pair and tells them and the players around them */
    private void pair(Hero a, Hero b) throws IOException {
        unpair(a);
        unpair(b);
        a.pairId = b.id;
        b.pairId = a.id;
        announcePair(a);
        announcePair(b);
    }

    /** ends the pair of h, if any */
    private void unpair(Hero h) throws IOException {
        if (h.pairId < 0) {
            return;
        }
        Hero other = online(h.pairId);
        h.pairId = -1;
        announcePair(h);
        if (other != null && other.pairId == h.id) {
            other.pairId = -1;
            announcePair(other);
        }
    }

    private void announcePair(Hero h) throws IOException {
        if (h.session == null || h.zone == null) {
            return;
        }
        sendSelf(h);
        Msg.Out o = out();
        Wire.player(o, h);
        toZone(h.zone, Wire.PLAYER_ADD, o, h);
    }

    private void leaveParty(Hero h) throws IOException {
        Party p = h.party;
        if (p == null) {
            return;
        }
        p.members.remove(h);
        h.party = null;
        if (p.members.size() <= 1) {
            for (Hero m : p.members) {
                m.party = null;
                sendParty(m);
            }
            p.members.clear();
            return;
        }
        if (p.leader == h) {
            p.leader = p.members.get(0);
        }
        for (Hero m : p.members) {
            sendParty(m);
        }
    }

    private void cancelTrade(Hero h) throws IOException {
        Trade t = h.trade;
        if (t == null) {
            return;
        }
        t.a.trade = null;
        t.b.trade = null;
        // the bag again: a client may have taken its offer out of its own bag view
        for (Hero x : new Hero[] {t.a, t.b}) {
            sendBag(x);
            send(x, Wire.TRADE, out().b(2).z(false));
        }
    }

    private void tradeItems(Hero h, DataInputStream in) throws IOException {
        int money = in.readInt();
        int n = in.readUnsignedByte();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            slots.add((int) in.readByte());
        }
        Trade t = h.trade;
        if (t == null) {
            log(h.session, "TRADE_ITEMS ignored: no trade open");
            return;
        }
        if (t.lockedBy(h)) {
            log(h.session, "TRADE_ITEMS refused: offer already locked");
            info(h, "Đã khóa giao dịch, không thể đổi.");
            return;
        }
        if (money < 0 || money > h.gold) {
            log(h.session, "TRADE_ITEMS refused: money " + money + " of " + h.gold);
            info(h, "Không đủ yên.");
            return;
        }
        for (int s : slots) {
            Item it = s >= 0 && s < Hero.BAG_SIZE ? h.bag[s] : null;
            if (it == null || it.locked || slots.indexOf(s) != slots.lastIndexOf(s)) {
                log(h.session, "TRADE_ITEMS refused: slot " + s + " empty, locked or repeated");
                info(h, "Không thể giao dịch vật phẩm này.");
                return;
            }
        }
        t.lock(h, slots, money);
        log(h.session, "TRADE_ITEMS locked: slots " + slots + ", " + money + " yên");
        Msg.Out o = out().b(1).i(money).b(slots.size());
        for (int s : slots) {
            Wire.item(o, s, h.bag[s]);
        }
        send(t.partner(h), Wire.TRADE, o);
    }

    private void tradeConfirm(Hero h) throws IOException {
        Trade t = h.trade;
        if (t == null) {
            log(h.session, "TRADE_CONFIRM ignored: no trade open");
            return;
        }
        if (!t.lockedBy(h)) {
            log(h.session, "TRADE_CONFIRM refused: own offer not locked");
            info(h, "Hãy khóa giao dịch trước.");
            return;
        }
        if (h == t.a) {
            t.confirmedA = true;
        } else {
            t.confirmedB = true;
        }
        Hero p = t.partner(h);
        log(h.session, "TRADE_CONFIRM with " + p.name);
        if (!(t.confirmedA && t.confirmedB)) {
            info(p, h.name + " đã xác nhận giao dịch.");
            return;
        }
        String fault = !t.unchanged(t.a) || !t.unchanged(t.b) ? "vật phẩm đã thay đổi"
                : t.a.gold < t.moneyA || t.b.gold < t.moneyB ? "không đủ yên" : null;
        List<Item> fromA = null;
        List<Item> fromB = null;
        if (fault == null) {
            fromA = take(t.a, t.offerA);
            fromB = take(t.b, t.offerB);
            if (free(t.a) < fromB.size() || free(t.b) < fromA.size()) {
                putBack(t.a, t.offerA, fromA);
                putBack(t.b, t.offerB, fromB);
                fault = "hành trang đầy";
            }
        }
        if (fault != null) {
            log(h.session, "trade failed: " + fault);
            info(t.a, "Giao dịch thất bại: " + fault + ".");
            info(t.b, "Giao dịch thất bại: " + fault + ".");
            cancelTrade(h);
            return;
        }
        for (Item it : fromB) {
            addToBag(t.a, it);
        }
        for (Item it : fromA) {
            addToBag(t.b, it);
        }
        t.a.gold += t.moneyB - t.moneyA;
        t.b.gold += t.moneyA - t.moneyB;
        t.a.trade = null;
        t.b.trade = null;
        log(h.session, "trade done: " + fromA.size() + " item(s) + " + t.moneyA + " yên <-> " + fromB.size()
                + " item(s) + " + t.moneyB + " yên");
        for (Hero x : new Hero[] {t.a, t.b}) {
            sendBag(x);
            sendSelf(x);
            send(x, Wire.TRADE, out().b(2).z(true));
        }
    }

    private static List<Item> take(Hero h, List<Integer> slots) {
        List<Item> r = new ArrayList<>();
        for (int s : slots) {
            if (h.bag[s] != null) {
                r.add(h.bag[s]);
                h.bag[s] = null;
            }
        }
        return r;
    }

    private static void putBack(Hero h, List<Integer> slots, List<Item> items) {
        for (int i = 0; i < items.size(); i++) {
            h.bag[slots.get(i)] = items.get(i);
        }
    }

    private static int free(Hero h) {
        int n = 0;
        for (Item it : h.bag) {
            if (it == null) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- main quest (AutoFaction's line)

    private void sendSkills(Hero h) throws IOException {
        Msg.Out sk = out();
        int[] ids = Data.JOB_SKILLS.get(h.job);
        sk.b(ids.length);
        for (int id : ids) {
            Data.SkillDef d = Data.SKILLS.get(id);
            sk.s(d.id).u(d.name).b(d.type).s(d.mpCost).i(d.cooldownMs).s(d.rangeX).s(d.rangeY).b(d.maxTargets);
        }
        send(h, Wire.SKILLS, sk);
    }

    private void sendQuest(Hero h) throws IOException {
        send(h, Wire.QUEST, out().s(h.taskIndex).b(h.taskStep).u(questText(h)).b(h.factionStage));
    }

    /** the step of the current quest, or null past the quest line */
    private static int[] questStep(Hero h) {
        return h.taskIndex < Data.QUESTS.length ? Data.QUESTS[h.taskIndex][h.taskStep] : null;
    }

    /** what the current step asks, and how far it is */
    private static String questText(Hero h) {
        int[] st = questStep(h);
        if (st == null) {
            return "Đã xong các nhiệm vụ chính.";
        }
        String where = st[1] < 0 ? "" : " ở " + Data.MAPS.get(st[1]).name;
        switch (st[0]) {
            case Data.STEP_KILL:
                return "Hạ " + st[3] + " " + (st[2] < 0 ? "quái vật" : Data.MOBS.get(st[2]).name) + where
                        + " (" + h.taskCount + "/" + st[3] + ")";
            case Data.STEP_ITEM:
                return "Mang về " + st[3] + " " + Data.item(st[2]).name + where;
            case Data.STEP_JOIN:
                return "Vào một lớp ở trường";
            case Data.STEP_CHALLENGE:
                return "Thách đấu " + st[3] + " người chơi";
            case Data.STEP_UPGRADE:
                return "Nâng cấp vũ khí ở thợ rèn";
            case Data.STEP_DEFEAT:
                return "Hạ " + st[3] + " đối thủ ở " + Data.MAPS.get(st[1]).name + " (" + h.taskCount + "/" + st[3] + ")";
            default:
                return "Báo cáo với hiệu trưởng";
        }
    }

    /**
     * one more of what a step of that kind counts, done on map mapId with target (monster
     * template, item type) (quest 9 counts only once in a class)
     */
    private void questCount(Hero h, int kind, int mapId, int target) throws IOException {
        int[] st = questStep(h);
        if (st == null || st[0] != kind || st[1] >= 0 && st[1] != mapId || st[2] >= 0 && st[2] != target
                || h.taskIndex == 9 && h.job == 0) {
            return;
        }
        h.taskCount++;
        if (h.taskCount >= st[3]) {
            questStepDone(h);
        } else {
            sendQuest(h);
        }
    }

    /** an item step is done once the bag holds its items; they are taken then */
    private void questItems(Hero h) throws IOException {
        int[] st = questStep(h);
        if (st == null || st[0] != Data.STEP_ITEM || h.countBag(st[2]) < st[3]) {
            return;
        }
        int left = st[3];
        for (int i = 0; i < Hero.BAG_SIZE && left > 0; i++) {
            if (h.bag[i] != null && h.bag[i].templateId == st[2]) {
                int n = Math.min(left, h.bag[i].count);
                left -= n;
                takeFromBag(h, i, n);
            }
        }
        questStepDone(h);
    }

    /** the next step, or after the last one the reward and the next quest */
    private void questStepDone(Hero h) throws IOException {
        int q = h.taskIndex;
        h.taskCount = 0;
        if (h.taskStep + 1 < Data.QUESTS[q].length) {
            h.taskStep++;
            log(h.session, "quest " + q + " step " + h.taskStep + ": " + questText(h));
            sendQuest(h);
            info(h, "Nhiệm vụ: " + questText(h));
            questItems(h);
            return;
        }
        h.taskIndex++;
        h.taskStep = 0;
        int gold = 100 * (q + 1);
        h.gold += gold;
        log(h.session, "quest " + q + " done, now quest " + h.taskIndex);
        sendQuest(h);
        sendSelf(h);
        info(h, "Hoàn thành nhiệm vụ " + q + ": +" + gold + " yên.");
        gainExp(h, 50 * (q + 1));
    }

    private static boolean questNpc(int npcId) {
        return npcId == Data.NPC_GATE || npcId == Data.NPC_ROAD
                || npcId >= Data.NPC_SCHOOL && npcId < Data.NPC_SCHOOL + 3;
    }

    /** the road guide's menu m goes to ROADS[m], the gate keeper's to GATES[m]; schools: 0 report, 1 join */
    private static String[] questMenu(int npcId, int menuId) {
        if (npcId == Data.NPC_GATE || npcId == Data.NPC_ROAD) {
            int[] to = npcId == Data.NPC_GATE ? Data.GATES : Data.ROADS;
            if (menuId < 0 || menuId >= to.length || to[menuId] < 0) {
                return null;
            }
            GameMap m = Data.MAPS.get(to[menuId]);
            return new String[] {"Ngươi muốn đi đâu?", "Đi " + (m != null ? m.name : "bản đồ " + to[menuId])};
        }
        int first = 2 * (npcId - Data.NPC_SCHOOL) + 1;
        if (menuId == 0) {
            return new String[] {"Hiệu trưởng: Ngươi đến báo cáo nhiệm vụ?", "Báo cáo nhiệm vụ"};
        }
        if (menuId == 1) {
            return new String[] {"Hiệu trưởng: Ngươi muốn vào lớp nào?", "Lớp " + Data.CLASS_NAMES[first],
                "Lớp " + Data.CLASS_NAMES[first + 1]};
        }
        return null;
    }

    private void questReply(Hero h, int npcId, int menuId, int option, String what) throws IOException {
        if (npcId == Data.NPC_GATE || npcId == Data.NPC_ROAD) {
            GameMap to = Data.MAPS.get((npcId == Data.NPC_GATE ? Data.GATES : Data.ROADS)[menuId]);
            if (to == null || to.id == h.mapId) {
                log(h.session, what + " refused: " + (to == null ? "map not served" : "already there"));
                info(h, to == null ? "Bản đồ này chưa mở trên máy chủ." : "Ngươi đang ở " + to.name + " rồi.");
                return;
            }
            log(h.session, what + " travel to " + to.id + " " + to.name);
            GameMap.NpcDef there = to.npc(npcId);
            enterMap(h, to, -1, there != null ? there.x + 48 : to.pixelWidth() / 2, to.groundY);
            return;
        }
        int[] st = questStep(h);
        if (menuId == 0) {
            if (st == null || st[0] != Data.STEP_REPORT) {
                log(h.session, what + " refused: nothing to report");
                info(h, "Ngươi chưa có gì để báo cáo.");
                return;
            }
            log(h.session, what + " quest reported");
            questStepDone(h);
            return;
        }
        int job = 2 * (npcId - Data.NPC_SCHOOL) + 1 + option;
        if (h.job != 0 || h.taskIndex < 9) {
            log(h.session, what + " refused: " + (h.job != 0 ? "has class " + h.job : "quest " + h.taskIndex + " < 9"));
            info(h, h.job != 0 ? "Ngươi đã vào lớp " + Data.CLASS_NAMES[h.job] + " rồi."
                    : "Hãy làm xong nhiệm vụ " + h.taskIndex + " trước.");
            return;
        }
        int slot = addToBag(h, new Item(Data.CLASS_WEAPONS[job], 1));
        if (slot < 0) {
            log(h.session, what + " refused: bag full");
            info(h, "Hành trang đã đầy.");
            return;
        }
        h.job = job;
        h.selectedSkill = -1;
        log(h.session, what + " joined class " + job + " " + Data.CLASS_NAMES[job]);
        sendBagSlot(h, slot);
        sendSelf(h);
        sendSkills(h);
        Msg.Out o = out();
        Wire.player(o, h);
        toZone(h.zone, Wire.PLAYER_ADD, o, h);
        info(h, "Chào mừng ngươi vào lớp " + Data.CLASS_NAMES[job] + ".");
        if (st != null && st[0] == Data.STEP_JOIN) {
            questStepDone(h);
        }
    }

    // ---------------------------------------------------------------- faction

    private void factionStat(Hero h, int a, int b, int c) throws IOException {
        int stages = Math.max(0, Math.min(c, 10 - h.factionStage));
        int cost = stages * 300;
        if (stages == 0 || h.gold < cost) {
            log(h.session, "FACTION_STAT " + a + "," + b + "," + c + " refused");
            info(h, stages == 0 ? "Đã đạt giai đoạn tối đa." : "Không đủ yên.");
            return;
        }
        h.gold -= cost;
        h.factionStage += stages;
        log(h.session, "FACTION_STAT " + a + "," + b + "," + c + " -> stage " + h.factionStage);
        sendSelf(h);
        sendQuest(h);
        info(h, "Đã nâng lên giai đoạn " + h.factionStage + " (-" + cost + " yên).");
    }

    /**
     * FACTION_ENTER from the school NPC of the own class: a faction area step (STEP_DEFEAT) takes
     * the character into its area for one faction stage
     */
    private void factionEnter(Hero h, int npcId, int b) throws IOException {
        String what = "FACTION_ENTER " + npcId + "," + b;
        int[] st = questStep(h);
        if (h.job == 0 || npcId != Data.NPC_SCHOOL + (h.job - 1) / 2 || h.zone.map.npc(npcId) == null) {
            log(h.session, what + " denied: not at the own school");
            deny(h, 3, "Hãy đến hiệu trưởng của lớp ngươi.");
        } else if (st == null || st[0] != Data.STEP_DEFEAT) {
            log(h.session, what + " denied: no faction area step");
            deny(h, 3, "Chưa đến lúc vào khu môn phái.");
        } else if (h.factionStage < 1) {
            log(h.session, what + " denied: stage 0");
            deny(h, 3, "Hãy nâng giai đoạn môn phái ở Quản môn.");
        } else {
            h.factionStage--;
            GameMap area = Data.MAPS.get(st[1]);
            log(h.session, what + " -> " + area.name + ", stage " + h.factionStage);
            sendQuest(h);
            enterMap(h, area, -1, 240, area.groundY);
        }
    }

    // ---------------------------------------------------------------- ticks

    /** monsters fight back and come back, drops vanish, hp/mp come back, effects end */
    synchronized void tick() {
        long now = System.currentTimeMillis();
        try {
            for (GameMap map : Data.MAPS.values()) {
                for (Zone z : map.zones()) {
                    tickZone(z, now);
                }
            }
            tickFighters(now);
            if (now - lastRegenAt >= 5000) {
                lastRegenAt = now;
                for (Session s : sessions) {
                    Hero h = s.hero;
                    if (h != null && h.zone != null && !h.dead()) {
                        regen(h);
                    }
                }
            }
            for (Session s : sessions) {
                Hero h = s.hero;
                if (h == null || h.zone == null) {
                    continue;
                }
                boolean ended = h.effects.values().removeIf(end -> end <= now);
                if (ended) {
                    toZone(h.zone, Wire.EFFECTS, effectsMsg(h), null);
                }
                h.invites.values().removeIf(at -> now - at > INVITE_MS);
            }
        } catch (IOException e) {
            // bodies are built in memory
        } catch (RuntimeException e) {
            log(null, "tick failed: " + e);
            e.printStackTrace(System.out);
        }
    }

    /** the server's characters: back at their post 10 s after dying; they hit back in reach */
    private void tickFighters(long now) throws IOException {
        Data.SkillDef basic = Data.SKILLS.get(0);
        for (Hero f : fighters) {
            if (f.dead()) {
                if (now - f.diedAt >= 10000) {
                    f.status = 0;
                    f.hp = f.maxHp();
                    f.x = f.postX;
                    toZone(f.zone, Wire.PLAYER_MOVE, out().i(f.id).s(f.x).s(f.y), null);
                    toZone(f.zone, Wire.PLAYER_HP, hpMsg(f), null);
                }
                continue;
            }
            Hero e = f.enemy;
            if (e == null) {
                continue;
            }
            if (e.zone != f.zone || e.dead()) {
                f.enemy = null;
            } else if (now >= f.nextHitAt && inReach(f, e.x, e.y, basic)) {
                f.nextHitAt = now + 1500;
                System.out.println(clock.format(new Date()) + " [" + f.name + "] hits back " + e.name);
                hitHero(f, e, vary(f.attack()));
            }
        }
    }

    private void regen(Hero h) throws IOException {
        int hp = h.hp;
        int mp = h.mp;
        int hpStep = Math.max(1, h.maxHp() / 100) * (h.hasEffect(275) ? 3 : 1);
        int mpStep = Math.max(1, h.maxMp() / 100) * (h.hasEffect(276) ? 3 : 1);
        h.hp = Math.min(h.maxHp(), h.hp + hpStep);
        h.mp = Math.min(h.maxMp(), h.mp + mpStep);
        if (h.hp != hp || h.mp != mp) {
            toZone(h.zone, Wire.PLAYER_HP, hpMsg(h), null);
        }
    }

    private void tickZone(Zone z, long now) throws IOException {
        z.mobs.removeIf(m -> m.summoned && m.status == Mob.DEAD);
        for (Mob m : z.mobs) {
            if (m.status == Mob.DEAD) {
                if (now - m.diedAt >= m.t.respawnMs) {
                    m.status = Mob.ALIVE;
                    m.hp = m.maxHp;
                    m.x = m.spawnX;
                    m.y = m.spawnY;
                    m.target = null;
                    Msg.Out o = out();
                    Wire.monster(o, m);
                    toZone(z, Wire.MONSTER_ADD, o, null);
                }
                continue;
            }
            if (m.status == Mob.FIGHTING) {
                mobFight(z, m, now);
            }
        }
        Iterator<Drop> it = z.drops.values().iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            if (!z.spotDrops.containsKey(d.id) && now - d.createdAt > DROP_LIFE_MS) {
                it.remove();
                toZone(z, Wire.DROP_REMOVE, out().i(d.id).i(0), null);
            }
        }
        for (int i = 0; i < z.spotTakenAt.length; i++) {
            if (z.spotTakenAt[i] > 0 && now - z.spotTakenAt[i] >= SPOT_BACK_MS) {
                placeSpot(z, i, true);
            }
        }
    }

    private void mobFight(Zone z, Mob m, long now) throws IOException {
        Hero t = m.target;
        if (t == null || t.zone != z || t.dead()) {
            m.target = null;
            m.status = Mob.ALIVE;
            return;
        }
        if (now < m.nextHitAt || t.hasEffect(9)) {
            return;
        }
        if (Math.abs(m.x - t.x) <= 150 && Math.abs(m.y - t.y) <= 80) {
            int dmg = t.reduce(vary(m.t.damage()));
            t.hp -= dmg;
            m.nextHitAt = now + 2000;
            toZone(z, Wire.PLAYER_HP, hpMsg(t), null);
            if (t.hp <= 0) {
                die(t, m.id);
            }
            return;
        }
        int step = Math.max(-48, Math.min(48, t.x - m.x));
        m.x += step;
        m.nextHitAt = now + 1000;
        toZone(z, Wire.MONSTER_MOVE, out().i(m.id).s(m.x).s(m.y), null);
    }

    // ---------------------------------------------------------------- console

    /** a console command of the operator: who, kick USER, kill NAME, passwd USER NEWPASS, sms USER */
    synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length == 0 || w[0].isEmpty()) {
            return "";
        }
        if (w[0].equals("who")) {
            StringBuilder b = new StringBuilder();
            for (Session s : sessions) {
                Hero h = s.hero;
                b.append(s.tag());
                if (h != null && h.zone != null) {
                    b.append(" map ").append(h.mapId).append(" zone ").append(h.zoneIndex).append(" at ")
                            .append(h.x).append(',').append(h.y).append(" hp ").append(h.hp).append('/')
                            .append(h.maxHp()).append(" lv ").append(h.level).append(" gold ").append(h.gold);
                }
                b.append('\n');
            }
            return b.length() == 0 ? "nobody online" : b.toString().trim();
        }
        if (w[0].equals("kick") && w.length > 1) {
            Account a = accounts.get(w[1].toLowerCase());
            if (a == null || a.online == null) {
                return w[1] + " is not online";
            }
            Session s = a.online;
            leaveGame(s);
            s.conn.close();
            return "closed the link of " + w[1];
        }
        if (w[0].equals("kill") && w.length > 1) {
            // lays an online character low, e.g. a party member for a healer to revive
            Hero t = onlineByName(w[1]);
            if (t == null || t.zone == null || t.dead()) {
                return w[1] + " is not online, or dead already";
            }
            try {
                die(t, 0);
            } catch (IOException e) {
                // bodies are built in memory
            }
            return w[1] + " is dead";
        }
        if (w[0].equals("sms") && w.length > 1) {
            // the offer of an SMS top-up; nothing here receives the SMS or credits anything for it
            Account a = accounts.get(w[1].toLowerCase());
            if (a == null || a.online == null) {
                return w[1] + " is not online";
            }
            try {
                a.online.send(Wire.SMS_REQUEST, out().u("Nạp Yên: gửi tin nhắn \"NAP " + a.user + "\" đến 8785?")
                        .u("NAP " + a.user).s(8785).bytes());
            } catch (IOException e) {
                // bodies are built in memory
            }
            return "offered " + w[1] + " an SMS";
        }
        if (w[0].equals("passwd") && w.length > 2) {
            Account a = accounts.get(w[1].toLowerCase());
            if (a == null) {
                return "no account " + w[1];
            }
            a.pass = w[2];
            return "password of " + w[1] + " changed";
        }
        return "commands: who | kick USER | kill NAME | passwd USER NEWPASS | sms USER";
    }
}
