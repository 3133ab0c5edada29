package server;

import java.util.LinkedHashMap;
import java.util.Map;

/** A character: kept in its account while offline, placed in a zone while online. */
final class Hero {
    static final int BAG_SIZE = 30;
    static final int BOX_SIZE = 30;
    static final int EQUIP_SLOTS = 5;

    final int id;
    final String name;
    /** class 0..6 (0: none yet; set once, by the school NPC) */
    int job;
    final int look;
    int level;
    int exp;
    int hp;
    int mp;
    int gold;
    int mapId;
    int zoneIndex;
    int x;
    int y;
    /** 0 normal, 5 busy, 14 dead */
    int status;
    /** 0 peaceful, 3 PK */
    int role;
    /** the player this one paired with by an accepted party invite, -1 = none (PLAYER.partyId) */
    int pairId = -1;
    int resetCounter = 3;
    int recallScrolls = 10;
    int factionStage;
    /** the Tà Thú task (NPC 25): kills so far and kills needed (0 = none taken) */
    int beastProgress;
    int beastGoal;
    /** main quest (Data.QUESTS index; past the table = done), its step and the step's progress */
    int taskIndex;
    int taskStep;
    int taskCount;
    final Item[] bag = new Item[BAG_SIZE];
    final Item[] equip = new Item[EQUIP_SLOTS];
    final Item[] box = new Item[BOX_SIZE];
    /** effect id -> epoch ms when it ends */
    final Map<Integer, Long> effects = new LinkedHashMap<>();

    // online only
    Session session;
    Zone zone;
    int selectedSkill = -1;
    final Map<Integer, Long> skillUsedAt = new LinkedHashMap<>();
    long lastBasicAt;
    long lastZoneChangeAt;
    Party party;
    Trade trade;
    int openNpc = -1;
    /** pending invites to this hero: kind * 1_000_000_000L + fromId -> time */
    final Map<Long, Long> invites = new LinkedHashMap<>();

    /** PK points: +1 per player killed, -1 per monster killed (PROTOCOL change 8) */
    int pkPoints;

    // played by the server (no session): stands at its post, hits back whoever hit it
    boolean npc;
    int postX;
    Hero enemy;
    long nextHitAt;
    long diedAt;

    Hero(int id, String name, int job, int look, int level) {
        this.id = id;
        this.name = name;
        this.job = job;
        this.look = look;
        this.level = level;
        this.hp = maxHp();
        this.mp = maxMp();
    }

    int maxHp() {
        int armor = 0;
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            if (i != Data.SLOT_WEAPON && equip[i] != null) {
                armor += equip[i].template().level * 8 + equip[i].upgrade * 20;
            }
        }
        return 300 + level * 60 + armor;
    }

    int maxMp() {
        return 100 + level * 25;
    }

    /** damage of one basic hit before skill multipliers */
    int attack() {
        Item w = equip[Data.SLOT_WEAPON];
        int bonus = w == null ? 0 : w.template().level * 3 + w.upgrade * 15;
        int dmg = 20 + level * 6 + bonus;
        if (hasEffect(7) || hasEffect(16) || hasEffect(25)) {
            dmg = dmg * 13 / 10;
        }
        if (hasEffect(277)) {
            dmg = dmg * 11 / 10;
        }
        return dmg;
    }

    /** damage left after armour and defensive effects */
    int reduce(int dmg) {
        int def = 0;
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            if (i != Data.SLOT_WEAPON && equip[i] != null) {
                def += equip[i].template().level + equip[i].upgrade * 3;
            }
        }
        dmg -= def;
        if (hasEffect(6) || hasEffect(42)) {
            dmg = dmg * 7 / 10;
        }
        if (hasEffect(278)) {
            dmg = dmg * 9 / 10;
        }
        return Math.max(1, dmg);
    }

    boolean hasEffect(int effectId) {
        Long end = effects.get(effectId);
        return end != null && end > System.currentTimeMillis();
    }

    boolean dead() {
        return status == 14 || hp <= 0;
    }

    /** the partyId field of PLAYER and SELF_INFO: the pair, not the party */
    int partyId() {
        return pairId;
    }

    int findBag(int templateId) {
        for (int i = 0; i < BAG_SIZE; i++) {
            if (bag[i] != null && bag[i].templateId == templateId) {
                return i;
            }
        }
        return -1;
    }

    int countBag(int templateId) {
        int n = 0;
        for (Item it : bag) {
            if (it != null && it.templateId == templateId) {
                n += it.count;
            }
        }
        return n;
    }
}
