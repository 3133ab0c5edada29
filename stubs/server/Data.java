package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The fixed tables of the stand-in world: items, monsters, skills, maps and the seeded accounts. */
final class Data {
    private Data() {
    }

    // item types: 0..4 worn (the index of the equipment slot), 16 hp potion, 17 mp potion,
    // 18 food (buff), 19 money, 20 scroll / zone card, 24 upgrade stone, 25 quest item, 26 upgrade
    // material (one piece a slot: it does not stack)
    static final int SLOT_HAT = 0;
    static final int SLOT_WEAPON = 1;
    static final int TYPE_HP = 16;
    static final int TYPE_MP = 17;
    static final int TYPE_FOOD = 18;
    static final int TYPE_MONEY = 19;
    static final int TYPE_SCROLL = 20;
    static final int TYPE_STONE = 24;
    static final int TYPE_QUEST = 25;
    static final int TYPE_MATERIAL = 26;

    static final int ITEM_MONEY = 12;
    static final int ITEM_HP_S = 13;
    static final int ITEM_HP_L = 14;
    static final int ITEM_MP_S = 18;
    static final int ITEM_MP_L = 19;
    static final int ITEM_STONE = 10;
    static final int ITEM_ZONE_CARD = 35;
    static final int ITEM_ZONE_CARD_VIP = 37;
    static final int ITEM_RECALL = 490;
    /** used, it calls the boss MOB_SUMMONED next to the user (SUMMONS) */
    static final int ITEM_SUMMON = 560;
    static final int MOB_SUMMONED = 8;

    static final int HOME_MAP = 1;
    static final int NPC_TELEPORT = 1;
    static final int NPC_SHOP = 2;
    static final int NPC_BOX = 5;
    static final int NPC_ELDER = 20;
    /** menu 2 option k takes a level 30+ character into cave CAVES[k] (MapManager.goMap's cave hop) */
    static final int NPC_CAVE = 0;
    static final int[] CAVES = {-1, 91, 94, 105, 114, 125, 157};
    static final int CAVE_LEVEL = 30;
    /** menu 2 option 0 gives the Tà Thú task: kill BEAST_GOAL of MOB_BEAST on BEAST_MAP */
    static final int NPC_BEAST = 25;
    static final int MOB_BEAST = 40;
    static final int BEAST_MAP = 3;
    static final int BEAST_GOAL = 5;
    /** the hops of the client's map travel: the gate keeper (menu m: GATES[m]) and the road guide (ROADS[m]) */
    static final int NPC_GATE = 7;
    static final int NPC_ROAD = 8;
    static final int[] GATES = {-1, 10, 17, 22, 32, 38, 43, 48};
    static final int[] ROADS = {1, 27, 72};
    /** school NPCs 9, 10, 11 teach jobs 1-2, 3-4, 5-6 and hand out the class weapon (CLASS_WEAPONS[job]) */
    static final int NPC_SCHOOL = 9;
    static final int[] CLASS_WEAPONS = {-1, 94, 114, 99, 109, 105, 119};
    static final String[] CLASS_NAMES = {"", "Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"};
    /** cooks one Cơm nắm (275) for COOK_PRICE a time: what the client's ActionLoop repeats */
    static final int NPC_COOK = 30;
    static final int COOK_PRICE = 50;
    /** the smith (map 22): UPGRADE is done next to it */
    static final int NPC_SMITH = 6;
    /** the faction stage keeper on the school maps (FACTION_STAT) */
    static final int NPC_STAGE = 3;
    /** in each faction area: menu 0 option 0 leads out to the map of the area's portal (the client's way out) */
    static final int NPC_AREA = 4;
    /** upgrade material: one piece weighs smallWeight(subtype) */
    static final int ITEM_MATERIAL = 1;

    /**
     * The upgrade table (UPGRADE_TABLE), by upgrade level: the material weight an upgrade needs
     * (small: types 0, 2, 4; medium: type 3; large: the weapon) and its price in yên. A material
     * piece of subtype s weighs smallWeight(s).
     */
    static int smallWeight(int level) {
        return 2 * (level + 1);
    }

    static int mediumWeight(int level) {
        return 3 * (level + 1);
    }

    static int largeWeight(int level) {
        return 4 * (level + 2);
    }

    static int upgradeWeight(int type, int level) {
        return type == SLOT_WEAPON ? largeWeight(level) : type % 2 == 1 ? mediumWeight(level) : smallWeight(level);
    }

    static int upgradePrice(int type, int level) {
        return (type == SLOT_WEAPON ? 200 : type % 2 == 1 ? 150 : 100) * (level + 1);
    }

    static final class ItemTemplate {
        final int id, type, subtype, level, price;
        final String name;
        /** hp or mp restored, or seconds of a food buff */
        final int power;

        ItemTemplate(int id, int type, int subtype, String name, int level, int price, int power) {
            this.id = id;
            this.type = type;
            this.subtype = subtype;
            this.name = name;
            this.level = level;
            this.price = price;
            this.power = power;
        }

        boolean wearable() {
            return type >= 0 && type < Hero.EQUIP_SLOTS;
        }

        boolean stackable() {
            return !wearable() && type != TYPE_MATERIAL;
        }
    }

    static final class MobTemplate {
        /** maxHp: the template's; an elite (kind 1) has 10 times it, a boss (kind 2) 100 times */
        final int id, level, maxHp, kind, respawnMs;
        final String name;
        final boolean boss;
        /** {itemId, percent, min, max} */
        final int[][] drops;

        MobTemplate(int id, String name, int level, int maxHp, int kind, boolean boss, int respawnMs, int[][] drops) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.maxHp = maxHp;
            this.kind = kind;
            this.boss = boss;
            this.respawnMs = respawnMs;
            this.drops = drops;
        }

        int exp() {
            return level * 12 * (boss ? 20 : 1);
        }

        int damage() {
            return 8 + level * 6;
        }
    }

    /**
     * type, as the client's bots read it: 1 attack in reach (melee), 2 self/ally cast, 3 area
     * attack in reach, 4 revive. The bots walk to a target out of reach only for 1 and 3, so every
     * attack, the basic hit too, is 1 or 3; the basic hit is the first skill of each job (0).
     */
    static final class SkillDef {
        final int id, type, mpCost, cooldownMs, rangeX, rangeY, maxTargets;
        final String name;
        /** attack: percent of the basic hit; support: hp healed (negative: mp restored) */
        final int power;
        /** support: effect given and its seconds (0 = none) */
        final int effectId, effectSeconds;

        SkillDef(int id, String name, int type, int mpCost, int cooldownMs, int rangeX, int rangeY,
                int maxTargets, int power, int effectId, int effectSeconds) {
            this.id = id;
            this.maxTargets = maxTargets;
            this.name = name;
            this.type = type;
            this.mpCost = mpCost;
            this.cooldownMs = cooldownMs;
            this.rangeX = rangeX;
            this.rangeY = rangeY;
            this.power = power;
            this.effectId = effectId;
            this.effectSeconds = effectSeconds;
        }

        boolean offensive() {
            return type == 1 || type == 3;
        }
    }

    static final Map<Integer, ItemTemplate> ITEMS = new LinkedHashMap<>();
    static final Map<Integer, MobTemplate> MOBS = new LinkedHashMap<>();
    static final Map<Integer, SkillDef> SKILLS = new LinkedHashMap<>();
    static final Map<Integer, int[]> JOB_SKILLS = new LinkedHashMap<>();
    static final Map<Integer, GameMap> MAPS = new LinkedHashMap<>();

    static ItemTemplate item(int id) {
        ItemTemplate t = ITEMS.get(id);
        return t != null ? t : new ItemTemplate(id, TYPE_QUEST, 0, "Vật phẩm " + id, 1, 0, 0);
    }

    private static void item(int id, int type, String name, int level, int price, int power) {
        ITEMS.put(id, new ItemTemplate(id, type, 0, name, level, price, power));
    }

    private static void skill(SkillDef s) {
        SKILLS.put(s.id, s);
    }

    private static void map(GameMap m) {
        MAPS.put(m.id, m);
    }

    static {
        item(ITEM_STONE, TYPE_STONE, "Đá nâng cấp", 1, 50, 0);
        item(ITEM_MONEY, TYPE_MONEY, "Yên", 1, 1, 0);
        item(ITEM_HP_S, TYPE_HP, "Bình HP nhỏ", 1, 20, 200);
        item(ITEM_HP_L, TYPE_HP, "Bình HP lớn", 10, 80, 1000);
        item(ITEM_MP_S, TYPE_MP, "Bình MP nhỏ", 1, 20, 150);
        item(ITEM_MP_L, TYPE_MP, "Bình MP lớn", 10, 80, 600);
        item(ITEM_ZONE_CARD, TYPE_SCROLL, "Thẻ chuyển khu", 1, 100, 0);
        item(ITEM_ZONE_CARD_VIP, TYPE_SCROLL, "Thẻ chuyển khu VIP", 1, 300, 0);
        item(100, SLOT_WEAPON, "Kiếm gỗ", 1, 100, 0);
        item(101, SLOT_WEAPON, "Kiếm sắt", 10, 600, 0);
        item(110, SLOT_HAT, "Nón vải", 1, 80, 0);
        item(120, 2, "Áo vải", 1, 100, 0);
        item(121, 2, "Áo giáp da", 10, 700, 0);
        item(130, 3, "Găng tay vải", 5, 150, 0);
        item(140, 4, "Giày vải", 8, 200, 0);
        item(219, TYPE_QUEST, "Giỏ tre", 1, 0, 0);
        item(220, TYPE_QUEST, "Nấm linh chi", 1, 5, 0);
        item(257, TYPE_MP, "Thuốc hồi khí", 1, 40, 300);
        item(266, TYPE_QUEST, "Thư tay trưởng làng", 1, 0, 0);
        item(267, TYPE_QUEST, "Thư hồi âm", 1, 0, 0);
        item(275, TYPE_FOOD, "Cơm nắm", 1, 30, 300);
        item(276, TYPE_FOOD, "Bánh bao", 1, 30, 300);
        item(277, TYPE_FOOD, "Canh cá", 1, 50, 300);
        item(278, TYPE_FOOD, "Trà xanh", 1, 50, 300);
        item(347, TYPE_QUEST, "Lá bùa cổ", 1, 0, 0);
        item(212, TYPE_QUEST, "Cỏ ba lá", 1, 0, 0);
        item(213, TYPE_QUEST, "Nanh sói tuyết", 1, 0, 0);
        for (int job = 1; job <= 6; job++) {
            item(CLASS_WEAPONS[job], SLOT_WEAPON, CLASS_NAMES[job] + " nhập môn", 9, 200, 0);
        }
        item(ITEM_RECALL, TYPE_SCROLL, "Cổ lệnh", 1, 50, 0);
        item(ITEM_SUMMON, TYPE_SCROLL, "Bùa gọi Hồ ly", 1, 0, 0);
        ITEMS.put(ITEM_MATERIAL, new ItemTemplate(ITEM_MATERIAL, TYPE_MATERIAL, 1, "Đá cường hóa", 1, 20, 0));

        MOBS.put(1, new MobTemplate(1, "Thỏ trắng", 1, 400, 0, false, 6000,
                new int[][] {{ITEM_MONEY, 70, 5, 20}, {ITEM_HP_S, 15, 1, 1}, {100, 3, 1, 1}}));
        MOBS.put(2, new MobTemplate(2, "Ốc sên", 3, 700, 0, false, 6000,
                new int[][] {{ITEM_MONEY, 70, 10, 30}, {ITEM_MP_S, 15, 1, 1}, {110, 4, 1, 1}}));
        MOBS.put(3, new MobTemplate(3, "Chuột núi", 6, 1200, 0, false, 8000,
                new int[][] {{ITEM_MONEY, 70, 10, 50}, {ITEM_STONE, 10, 1, 1}, {120, 4, 1, 1}}));
        MOBS.put(4, new MobTemplate(4, "Sói xám", 10, 2500, 0, false, 8000,
                new int[][] {{ITEM_MONEY, 70, 20, 80}, {ITEM_HP_L, 8, 1, 1}, {130, 4, 1, 1}, {ITEM_STONE, 10, 1, 1}}));
        MOBS.put(5, new MobTemplate(5, "Gấu nâu", 14, 400, 1, false, 10000,
                new int[][] {{ITEM_MONEY, 70, 30, 120}, {140, 4, 1, 1}, {101, 3, 1, 1}}));
        MOBS.put(6, new MobTemplate(6, "Khỉ đá", 20, 300, 2, true, 60000,
                new int[][] {{ITEM_MONEY, 100, 500, 1000}, {ITEM_STONE, 100, 3, 3}, {101, 50, 1, 1}, {121, 50, 1, 1}}));

        // only called by ITEM_SUMMON: never placed by a map, never comes back
        MOBS.put(MOB_SUMMONED, new MobTemplate(MOB_SUMMONED, "Hồ ly tinh", 10, 20, 2, true, 0,
                new int[][] {{ITEM_MONEY, 100, 100, 200}, {ITEM_STONE, 50, 1, 1}}));

        // kind 3: only the Tà Thú bot (AutoBeastHunt) fights them
        MOBS.put(MOB_BEAST, new MobTemplate(MOB_BEAST, "Tà thú", 12, 800, 3, false, 8000,
                new int[][] {{ITEM_MONEY, 100, 50, 150}, {ITEM_HP_S, 30, 1, 1}}));
        // the cave of levels 30-39 (map 91)
        MOBS.put(41, new MobTemplate(41, "Dơi hang", 33, 2000, 0, false, 6000,
                new int[][] {{ITEM_MONEY, 70, 40, 120}, {ITEM_HP_L, 10, 1, 1}, {130, 5, 1, 1}}));
        MOBS.put(42, new MobTemplate(42, "Nhện hang", 36, 2500, 0, false, 6000,
                new int[][] {{ITEM_MONEY, 70, 50, 150}, {ITEM_STONE, 15, 1, 1}, {140, 5, 1, 1}}));

        // the monsters the quest line (QUESTS) names
        MOBS.put(7, new MobTemplate(7, "Bọ cạp", 12, 900, 0, false, 6000,
                new int[][] {{ITEM_MONEY, 70, 20, 60}, {ITEM_HP_S, 15, 1, 1}, {ITEM_MATERIAL, 60, 1, 1}}));
        MOBS.put(15, new MobTemplate(15, "Sói tuyết", 14, 1000, 0, false, 6000,
                new int[][] {{ITEM_MONEY, 70, 20, 60}, {213, 60, 1, 1}}));
        MOBS.put(23, new MobTemplate(23, "Rắn độc", 16, 600, 0, false, 6000,
                new int[][] {{ITEM_MONEY, 70, 30, 80}, {ITEM_MP_S, 15, 1, 1}}));
        MOBS.put(24, new MobTemplate(24, "Quạ đen", 16, 600, 0, false, 6000,
                new int[][] {{ITEM_MONEY, 70, 30, 80}, {ITEM_HP_S, 15, 1, 1}}));

        // every job has the basic hit (0), sent first; the rest by job
        skill(new SkillDef(0, "Đánh thường", 1, 0, 500, 60, 40, 1, 100, 0, 0));
        skill(new SkillDef(1, "Chém mạnh", 1, 10, 1000, 80, 40, 1, 150, 0, 0));
        skill(new SkillDef(5, "Kiếm phong", 3, 20, 1500, 120, 60, 5, 200, 0, 0));
        skill(new SkillDef(6, "Hộ thân", 2, 30, 30000, 100, 60, 6, 0, 6, 30));
        skill(new SkillDef(7, "Tăng lực", 2, 30, 30000, 100, 60, 6, 0, 7, 30));
        skill(new SkillDef(12, "Phi tiêu", 1, 20, 1200, 200, 80, 1, 180, 0, 0));
        skill(new SkillDef(13, "Ẩn thân", 2, 40, 25000, 0, 0, 1, 0, 9, 20));
        skill(new SkillDef(16, "Phân thân", 2, 40, 30000, 0, 0, 1, 0, 16, 30));
        skill(new SkillDef(24, "Cung tiễn", 1, 20, 1200, 240, 80, 1, 170, 0, 0));
        skill(new SkillDef(25, "Ưng nhãn", 2, 30, 30000, 0, 0, 1, 0, 25, 30));
        skill(new SkillDef(31, "Đao phong", 3, 20, 1500, 100, 60, 3, 220, 0, 0));
        skill(new SkillDef(32, "Trị thương", 2, 40, 3000, 120, 80, 6, 300, 0, 0));
        skill(new SkillDef(41, "Quạt gió", 3, 25, 1500, 160, 80, 5, 190, 0, 0));
        skill(new SkillDef(42, "Thủy thuẫn", 2, 30, 30000, 100, 60, 6, 0, 42, 30));
        skill(new SkillDef(43, "Hồi khí", 2, 0, 10000, 100, 60, 6, -200, 0, 0));
        skill(new SkillDef(51, "Độc châm", 1, 20, 1200, 180, 80, 1, 170, 0, 0));
        skill(new SkillDef(52, "Chữa lành", 2, 40, 3000, 120, 80, 6, 400, 0, 0));
        skill(new SkillDef(60, "Hồi sinh", 4, 50, 5000, 50, 50, 1, 0, 0, 0));
        JOB_SKILLS.put(0, new int[] {0, 1});
        JOB_SKILLS.put(1, new int[] {0, 5, 6, 7});
        JOB_SKILLS.put(2, new int[] {0, 12, 13, 16});
        JOB_SKILLS.put(3, new int[] {0, 24, 25});
        JOB_SKILLS.put(4, new int[] {0, 31, 32});
        JOB_SKILLS.put(5, new int[] {0, 41, 42, 43});
        JOB_SKILLS.put(6, new int[] {0, 51, 52, 60});

        // the loop 1-2-6-7-5-4-3-1 of the client's neighbour table; portal order = that table's order
        map(new GameMap(1, "Làng Tone", 40, 14, 11, 5, 0)
                .portal(2, true).portal(3, false)
                .keeper(160)
                .npc(NPC_TELEPORT, "Xa phu", 300, 264)
                .npc(NPC_SHOP, "Bà bán thuốc", 420, 264)
                .npc(NPC_STAGE, "Quản môn", 480, 264)
                .npc(NPC_BOX, "Thủ kho", 540, 264)
                .npc(NPC_COOK, "Đầu bếp", 620, 264)
                .platform(27, 31, 4)
                .npc(NPC_ELDER, "Trưởng làng", 700, 96)
                .npc(NPC_SCHOOL, "Hiệu trưởng Hirosaki", 780, 264)
                .npc(NPC_ROAD, "Người dẫn đường", 860, 264)
                .npc(NPC_CAVE, "Người giữ hang", 240, 264)
                .npc(NPC_BEAST, "Thầy trừ tà", 360, 264));
        map(new GameMap(2, "Rừng Trúc", 60, 14, 11, 10, 1)
                .portal(6, true).portal(1, false)
                .keeper(160)
                .fighter("Hắc Y", 1, 10, 3, 210).fighter("Sát Thủ", 2, 9, 3, 240).fighter("Tiều Phu", 0, 8, 0, 270)
                .spawn(1, 300, 420, 540, 660, 780, 900).spawn(2, 1020, 1140, 1260, 1320));
        map(new GameMap(3, "Đồi Cỏ", 60, 14, 11, 10, 1)
                .portal(1, true).portal(4, false)
                .keeper(160)
                .spawn(1, 300, 420, 540, 660).spawn(2, 780, 900, 1020, 1140, 1260, 1320)
                .beasts(MOB_BEAST, 480, 840, 1200));
        map(new GameMap(91, "Hang động 35", 60, 14, 11, 10, CAVE_LEVEL)
                .keeper(160)
                .spawn(41, 360, 480, 600, 720, 840).spawn(42, 960, 1080, 1200, 1320));
        map(new GameMap(4, "Suối Đá", 60, 14, 11, 10, 5)
                .portal(3, true).portal(5, false)
                .keeper(160)
                .npc(NPC_TELEPORT, "Xa phu", 240, 264)
                .spawn(3, 360, 480, 600, 720, 840, 960, 1080, 1200)
                .normal(6, 1260, 1320));
        map(new GameMap(5, "Hang Sói", 60, 14, 11, 10, 8)
                .portal(7, false).portal(4, true)
                .keeper(160)
                .spawn(4, 360, 480, 600, 720, 840, 960, 1080, 1200));
        map(new GameMap(6, "Thung Lũng", 60, 14, 11, 10, 3)
                .portal(7, true).portal(2, false).door(20, 25).door(21, 45)
                .keeper(160)
                .spawn(2, 300, 420, 540).spawn(3, 660, 780, 900, 1020, 1140));
        map(new GameMap(7, "Núi Tuyết", 60, 14, 11, 10, 10)
                .portal(6, false).portal(5, true).door(8, 55)
                .keeper(160)
                .npc(NPC_TELEPORT, "Xa phu", 240, 264)
                .spawn(4, 360, 480, 600, 720).spawn(5, 840, 960, 1080, 1200).spawn(6, 720));
        // the quest maps and the ways of the client's map travel (MapManager.goMap) between the
        // served maps: gate keepers on 10/22/32/38/43/48, road guides on 1/27/72, and the portals
        // 6-21-22-23-25-26-27-28-60-29-30-31-32, 7-8-9-10, 38-68-59-24, 72-39-40-41-42, 41-43,
        // 39-46-63, 46-47-48
        map(new GameMap(21, "Đường Núi", 40, 14, 11, 5, 1)
                .portal(22, true).portal(6, false)
                .keeper(160));
        map(new GameMap(22, "Làng Chài", 40, 14, 11, 5, 1)
                .portal(23, true).portal(21, false)
                .keeper(160)
                .npc(NPC_GATE, "Người gác cổng", 480, 264)
                .npc(NPC_SMITH, "Thợ rèn", 600, 264));
        map(new GameMap(38, "Bến Cảng", 40, 14, 11, 5, 1)
                .portal(67, true).portal(68, false)
                .keeper(160)
                .npc(NPC_GATE, "Người gác cổng", 480, 264));
        map(new GameMap(8, "Dốc Tuyết", 40, 14, 11, 5, 1).portal(7, true).portal(9, false).keeper(160));
        map(new GameMap(9, "Rừng Băng", 40, 14, 11, 5, 1).portal(8, true).portal(10, false).keeper(160));
        map(new GameMap(10, "Cổng Băng", 40, 14, 11, 5, 1).portal(9, true).portal(11, false).keeper(160)
                .npc(NPC_GATE, "Người gác cổng", 480, 264));
        map(new GameMap(23, "Bãi Cát", 40, 14, 11, 5, 1).portal(22, false).portal(69, true).door(25, 20).keeper(160));
        map(new GameMap(25, "Đồi Cát", 40, 14, 11, 5, 1).portal(23, false).portal(26, true).keeper(160));
        map(new GameMap(26, "Ruộng Bậc", 40, 14, 11, 5, 1).portal(27, true).portal(25, false).keeper(160));
        map(new GameMap(30, "Thác Nước", 40, 14, 11, 5, 1).portal(29, true).portal(31, false).keeper(160));
        map(new GameMap(31, "Hang Dơi", 40, 14, 11, 5, 1).portal(32, false).portal(30, true).keeper(160));
        map(new GameMap(32, "Cổng Núi", 40, 14, 11, 5, 1).portal(31, true).portal(61, false).keeper(160)
                .npc(NPC_GATE, "Người gác cổng", 480, 264));
        map(new GameMap(43, "Cổng Đá", 40, 14, 11, 5, 1)
                .portal(41, true).portal(44, false)
                .keeper(160)
                .npc(NPC_GATE, "Người gác cổng", 480, 264));
        map(new GameMap(48, "Cổng Gỗ", 40, 14, 11, 5, 1)
                .portal(47, true).portal(50, false)
                .keeper(160)
                .npc(NPC_GATE, "Người gác cổng", 480, 264));
        map(new GameMap(68, "Đèo Gió", 40, 14, 11, 5, 1)
                .portal(59, true).portal(38, false)
                .keeper(160));
        map(new GameMap(59, "Rừng Thông", 40, 14, 11, 5, 1)
                .portal(68, false).portal(24, true)
                .keeper(160));
        map(new GameMap(27, "Làng Ookaza", 40, 14, 11, 5, 1)
                .portal(26, true).portal(28, false)
                .keeper(160)
                .npc(NPC_ROAD, "Người dẫn đường", 300, 264)
                .npc(NPC_SCHOOL + 2, "Hiệu trưởng Ookaza", 480, 264)
                .npc(NPC_STAGE, "Quản môn", 600, 264));
        map(new GameMap(28, "Rừng Sâu", 60, 14, 11, 10, 1)
                .portal(27, true).portal(60, false)
                .keeper(160)
                .fighter("Võ sinh", 1, 5, 0, 200)
                .spawn(2, 300, 420, 540, 660).spawn(3, 780, 900, 1020, 1140).spawn(5, 1260, 1350));
        map(new GameMap(60, "Suối Lạnh", 40, 14, 11, 5, 1)
                .portal(28, true).portal(29, false)
                .keeper(160));
        map(new GameMap(29, "Đồi Hoa", 60, 14, 11, 10, 1)
                .portal(60, true).portal(30, false)
                .keeper(160)
                .spawn(3, 300, 420, 540, 660).spawn(4, 960, 1080, 1200)
                .questSpot(212, 780, 264).questSpot(212, 840, 264));
        map(new GameMap(72, "Làng Haruna", 40, 14, 11, 5, 1)
                .portal(71, true).portal(39, false)
                .keeper(160)
                .npc(NPC_ROAD, "Người dẫn đường", 300, 264)
                .npc(NPC_SCHOOL + 1, "Hiệu trưởng Haruna", 480, 264)
                .npc(NPC_STAGE, "Quản môn", 600, 264));
        map(new GameMap(39, "Đồng Lúa", 40, 14, 11, 5, 1)
                .portal(72, true).portal(46, false).door(40, 20)
                .keeper(160));
        map(new GameMap(40, "Đầm Lầy", 60, 14, 11, 10, 1)
                .portal(39, true).portal(65, false).door(41, 40)
                .keeper(160)
                .spawn(15, 360, 480, 600, 720, 840));
        map(new GameMap(41, "Hẻm Núi", 40, 14, 11, 5, 1)
                .portal(42, true).portal(40, false).door(43, 20)
                .keeper(160));
        map(new GameMap(46, "Rừng Già", 60, 14, 11, 10, 1)
                .portal(63, true).portal(39, false).door(47, 40)
                .keeper(160)
                .spawn(7, 360, 480, 600, 720, 840));
        map(new GameMap(63, "Hang Rắn", 60, 14, 11, 10, 1)
                .portal(46, false)
                .keeper(160)
                .spawn(7, 360, 480, 600).spawn(23, 720, 840, 960, 1080));
        map(new GameMap(47, "Vách Đá", 60, 14, 11, 10, 1)
                .portal(46, true).portal(48, false)
                .keeper(160)
                .spawn(24, 360, 480, 600, 720, 840));
        // quest maps
        map(new GameMap(24, "Rừng Nấm", 40, 17, 14, 5, 1)
                .portal(59, true).portal(36, false)
                .keeper(160)
                .npc(NPC_TELEPORT, "Xa phu", 240, 336));
        map(new GameMap(42, "Đền Cổ", 50, 26, 22, 30, 1)
                .portal(62, true).portal(41, false)
                .keeper(160)
                .npc(NPC_TELEPORT, "Xa phu", 240, 528)
                .platform(30, 33, 21)
                .questSpot(347, 503, 528).questSpot(347, 745, 480));
    }

    /**
     * the faction areas (quest 13), entered from the school NPC (FACTION_ENTER), each with one
     * rival in PK mode and no zone keeper: the rival is the first player of the zone, whom the bot
     * fights
     */
    static {
        map(new GameMap(56, "Võ đài Haruna", 60, 14, 11, 5, 1).portal(72, true)
                .npc(NPC_AREA, "Sứ giả môn phái", 120, 264)
                .fighter("Đệ tử Haruna", 3, 8, 3, 480));
        map(new GameMap(0, "Võ đài Ookaza", 60, 14, 11, 5, 1).portal(27, true)
                .npc(NPC_AREA, "Sứ giả môn phái", 120, 264)
                .fighter("Đệ tử Ookaza", 5, 8, 3, 480));
        map(new GameMap(73, "Võ đài Tone", 60, 14, 11, 5, 1).portal(1, true)
                .npc(NPC_AREA, "Sứ giả môn phái", 120, 264)
                .fighter("Đệ tử Tone", 1, 8, 3, 480));
    }

    /** the Xa phu's destinations: {mapId, price} */
    static final int[][] TELEPORTS = {{1, 0}, {4, 100}, {7, 200}, {24, 100}, {42, 100}};

    /** quest rules for using an item at a spot: {map, x, y, radius, usedItem, consumed(0/1), givenItem} */
    static final int[][] USE_SPOTS = {
        {1, 700, 264, 30, 266, 1, 267},
        {24, 365, 335, 24, 219, 0, 220},
    };

    /** items that call a monster when used: {usedItem, monsterTemplate} */
    static final int[][] SUMMONS = {
        {ITEM_SUMMON, MOB_SUMMONED},
    };

    /**
     * main quest step kinds: kills, items held (taken), joining a class, reporting to the school,
     * targeting another player of the zone (FOCUS), upgrading a worn item of a type (the item
     * field) with success, defeating a player in a faction area (the map field, FACTION_ENTER)
     */
    static final int STEP_KILL = 0, STEP_ITEM = 1, STEP_JOIN = 2, STEP_REPORT = 3, STEP_CHALLENGE = 4,
            STEP_UPGRADE = 5, STEP_DEFEAT = 6;

    /**
     * The main quest line (AutoFaction's), by quest index: its steps {kind, map (-1 any), monster
     * template or item (-1 any), count}. The last step done gives the reward and the next quest.
     */
    static final int[][][] QUESTS = new int[17][][];

    static {
        for (int i = 0; i < 9; i++) {
            QUESTS[i] = new int[][] {{STEP_KILL, -1, -1, 5}};
        }
        QUESTS[9] = new int[][] {{STEP_JOIN, -1, -1, 1}, {STEP_KILL, 28, -1, 5}};
        QUESTS[10] = new int[][] {{STEP_KILL, 28, 5, 2}, {STEP_KILL, 4, 6, 2}, {STEP_KILL, 46, 7, 3}};
        QUESTS[11] = new int[][] {{STEP_KILL, 28, -1, 8}, {STEP_CHALLENGE, -1, -1, 1}};
        QUESTS[12] = new int[][] {{STEP_KILL, 3, -1, 5}, {STEP_UPGRADE, -1, SLOT_WEAPON, 1}};
        QUESTS[13] = new int[][] {{STEP_KILL, 4, -1, 5}, {STEP_DEFEAT, 56, -1, 1}, {STEP_DEFEAT, 0, -1, 1},
            {STEP_DEFEAT, 73, -1, 1}};
        QUESTS[14] = new int[][] {{STEP_KILL, 29, -1, 5}, {STEP_ITEM, 29, 212, 3}, {STEP_ITEM, 40, 213, 3}};
        QUESTS[15] = new int[][] {{STEP_KILL, 63, -1, 5}, {STEP_REPORT, -1, -1, 1}};
        QUESTS[16] = new int[][] {{STEP_KILL, 63, -1, 5}, {STEP_KILL, 63, 23, 3}, {STEP_KILL, 47, 24, 3}};
    }

    /** seeded accounts; characters are made by World.seed */
    static List<String[]> accounts() {
        List<String[]> a = new ArrayList<>();
        a.add(new String[] {"test1", "123456"});
        a.add(new String[] {"test2", "123456"});
        a.add(new String[] {"test3", "123456"});
        a.add(new String[] {"test4", "123456"});
        a.add(new String[] {"test5", "123456"});
        a.add(new String[] {"test6", "123456"});
        a.add(new String[] {"test7", "123456"});
        return a;
    }
}
