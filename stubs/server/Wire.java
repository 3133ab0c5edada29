package server;

import java.io.IOException;
import java.util.List;

/** Command ids and entry layouts of PROTOCOL.md beside this file. */
final class Wire {
    private Wire() {
    }

    // client -> server
    static final int HELLO = -27, LOGIN = 1, SELECT_CHAR = 2, CREATE_CHAR = 3, MOVE = 4, MAP_CHANGE = 5,
            ZONE_CHANGE = 6, ZONE_LIST = 7, RESPAWN = 8, FOCUS = 9, SKILL = 10, SKILL_CAST = 11, PICKUP = 12,
            USE_ITEM = 13, UNEQUIP = 14, DROP_ITEM = 15, SELL_ITEM = 16, ITEM_INFO_REQ = 17, BOX_PUT = 18,
            BOX_TAKE = 19, NPC_OPEN = 20, NPC_ACTION = 21, NPC_REPLY = 22, NPC_CLOSE = 23, CHAT = 24, ROLE = 25,
            PARTY_INVITE = 26, INVITE_REPLY = 27, TRADE_INVITE = 28, TRADE_ITEMS = 29, TRADE_CONFIRM = 30,
            REVIVE = 31, UPGRADE = 32, FACTION_STAT = 33, FACTION_ENTER = 34, REFRESH = 35, EFFECT_REQ = 36,
            ICON_REQ = 37, PARTY_ASK = 40, DUEL_INVITE = 41;

    // server -> client
    static final int KEY = -27, LOGIN_WAIT = -26, LOGIN_FAIL = 60, CHAR_LIST = 61, MAP_ENTER = 62,
            SELF_INFO = 63, SKILLS = 64, BAG = 65, BAG_SLOT = 66, PLAYER_ADD = 67, PLAYER_MOVE = 68,
            PLAYER_REMOVE = 69, MONSTER_ADD = 70, MONSTER_MOVE = 71, MONSTER_HP = 72, MONSTER_DIE = 73,
            PLAYER_HP = 74, PLAYER_DIE = 75, NPC_ADD = 76, DROP_ADD = 77, DROP_REMOVE = 78, PICKUP_RESULT = 79,
            CHAT_MSG = 80, NPC_MENU = 81, SUB = 82, INFO = 83, MAP_DENIED = 84, ZONE_COUNTS = 85, PARTY = 86,
            INVITE = 87, TRADE = 88, ITEM_TEMPLATES = 89, MONSTER_TEMPLATES = 90, EFFECT_DATA = 91,
            ICON_DATA = 92, EFFECTS = 93, ZONE_DELAY = 94, BOX = 95, ROLE_MSG = 96, MAP_ACTORS = 97,
            ITEM_INFO = 98, BLOCKED_WORDS = 99,
            EXP_TABLE = 110, PK_INFO = 111, QUEST = 112, BEAST_TASK = 113, ITEM_ACK = 114,
            SMS_REQUEST = 115, UPGRADE_TABLE = 116;

    static String name(int cmd) {
        switch (cmd) {
            case HELLO: return "HELLO";
            case LOGIN: return "LOGIN";
            case SELECT_CHAR: return "SELECT_CHAR";
            case CREATE_CHAR: return "CREATE_CHAR";
            case MOVE: return "MOVE";
            case MAP_CHANGE: return "MAP_CHANGE";
            case ZONE_CHANGE: return "ZONE_CHANGE";
            case ZONE_LIST: return "ZONE_LIST";
            case RESPAWN: return "RESPAWN";
            case FOCUS: return "FOCUS";
            case SKILL: return "SKILL";
            case SKILL_CAST: return "SKILL_CAST";
            case PICKUP: return "PICKUP";
            case USE_ITEM: return "USE_ITEM";
            case UNEQUIP: return "UNEQUIP";
            case DROP_ITEM: return "DROP_ITEM";
            case SELL_ITEM: return "SELL_ITEM";
            case ITEM_INFO_REQ: return "ITEM_INFO_REQ";
            case BOX_PUT: return "BOX_PUT";
            case BOX_TAKE: return "BOX_TAKE";
            case NPC_OPEN: return "NPC_OPEN";
            case NPC_ACTION: return "NPC_ACTION";
            case NPC_REPLY: return "NPC_REPLY";
            case NPC_CLOSE: return "NPC_CLOSE";
            case CHAT: return "CHAT";
            case ROLE: return "ROLE";
            case PARTY_INVITE: return "PARTY_INVITE";
            case INVITE_REPLY: return "INVITE_REPLY";
            case TRADE_INVITE: return "TRADE_INVITE";
            case TRADE_ITEMS: return "TRADE_ITEMS";
            case TRADE_CONFIRM: return "TRADE_CONFIRM";
            case REVIVE: return "REVIVE";
            case UPGRADE: return "UPGRADE";
            case FACTION_STAT: return "FACTION_STAT";
            case FACTION_ENTER: return "FACTION_ENTER";
            case REFRESH: return "REFRESH";
            case EFFECT_REQ: return "EFFECT_REQ";
            case ICON_REQ: return "ICON_REQ";
            case PARTY_ASK: return "PARTY_ASK";
            case DUEL_INVITE: return "DUEL_INVITE";
            default: return "cmd " + cmd;
        }
    }

    /** ITEM entry; a null item is an empty slot (templateId -1, nothing follows) */
    static void item(Msg.Out o, int index, Item it) throws IOException {
        o.b(index);
        if (it == null) {
            o.s(-1);
            return;
        }
        o.s(it.templateId).s(it.count).b(it.grade).b(it.upgrade).z(it.locked).l(it.expiresAt);
        o.b(it.options.size());
        for (int[] opt : it.options) {
            o.b(opt[0]).i(opt[1]);
        }
    }

    static void player(Msg.Out o, Hero h) throws IOException {
        o.i(h.id).u(h.name).b(0).b(h.job).s(h.level).i(h.hp).i(h.maxHp()).s(h.x).s(h.y)
                .b(h.status).b(h.role).i(h.partyId());
    }

    /** the zone keeper, a PLAYER entry of kind 13 */
    static void keeper(Msg.Out o, Zone z) throws IOException {
        o.i(z.keeperId()).u("Người giữ khu").b(13).b(0).s(1).i(1).i(1).s(z.map.keeperX).s(z.map.keeperY)
                .b(0).b(0).i(0);
    }

    static void monster(Msg.Out o, Mob m) throws IOException {
        o.i(m.id).s(m.t.id).b(m.kind).s(m.t.level).s(m.x).s(m.y).i(m.hp).i(m.maxHp).b(m.status).z(m.t.boss && m.kind == 2);
    }

    static void npc(Msg.Out o, GameMap.NpcDef n) throws IOException {
        o.s(n.templateId).u(n.name).s(n.x).s(n.y).b(0);
    }

    static void drop(Msg.Out o, Drop d) throws IOException {
        o.i(d.id).s(d.item.templateId).s(d.item.count).s(d.x).s(d.y).i(d.ownerId);
    }

    /** the MAP_ACTORS body: everything of the zone except the hero itself */
    static void actors(Msg.Out o, Zone z, Hero self) throws IOException {
        List<Hero> others = new java.util.ArrayList<>();
        for (Hero h : z.heroes) {
            if (h != self) {
                others.add(h);
            }
        }
        boolean keeper = z.map.keeperX >= 0;
        int np = Math.min(255, others.size() + (keeper ? 1 : 0));
        o.b(np);
        if (keeper) {
            keeper(o, z);
            np--;
        }
        for (int i = 0; i < np; i++) {
            player(o, others.get(i));
        }
        List<Mob> live = new java.util.ArrayList<>();
        for (Mob m : z.mobs) {
            if (m.alive()) {
                live.add(m);
            }
        }
        int nm = Math.min(255, live.size());
        o.b(nm);
        for (int i = 0; i < nm; i++) {
            monster(o, live.get(i));
        }
        int nn = Math.min(255, z.map.npcs.size());
        o.b(nn);
        for (int i = 0; i < nn; i++) {
            npc(o, z.map.npcs.get(i));
        }
        List<Drop> drops = new java.util.ArrayList<>(z.drops.values());
        int nd = Math.min(255, drops.size());
        o.b(nd);
        for (int i = 0; i < nd; i++) {
            drop(o, drops.get(i));
        }
    }
}
