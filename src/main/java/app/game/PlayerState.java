package app.game;

/**
 * A character on the map. current() is the local player; the other characters of the zone are
 * PlayerState objects too (ActorList.players). The packet dispatcher fills the fields. Positions
 * are map pixels (24 px per tile). The static flags are the auto-play settings the bots read.
 */
public class PlayerState {

    /**
     * Never null, because setCurrent swaps a null argument for a fresh, empty state.
     */
    private static PlayerState me = new PlayerState();

    // ---- auto-play settings ----

    /** Which monster kinds the hunting bots attack: kind 0 (normal), 1 (elite), 2 (boss). */
    public static boolean argA = true;
    public static boolean argB = true;
    public static boolean argC = true;
    /** Use the job-specific skill rotation instead of the basic skill only. */
    public static boolean advancedSkills = true;
    /** Cast buff skills (ids 67..72) while the attack skill cools down. */
    public static boolean allowBuffSkills = true;
    /** HP potion (ActionCooldown.tryUseAttack) and MP potion (tryUseSkill) are allowed. */
    public static boolean attackEnabled = true;
    public static boolean skillEnabled = true;
    /** The sell filter also examines low categories instead of deciding at once. */
    public static boolean autoMode = false;
    /** Change zone when the hunting spot gives nothing or is dangerous. */
    public static boolean autoRotateZone = true;
    /** Treat spots with hostile players as blocked. */
    public static boolean avoidPlayers = false;
    /** Route through the teleporter map (138) when looking for a path. */
    public static boolean canUseTeleport = false;
    /** The bots revive and go back to their spot after a death. */
    public static boolean dead = true;
    /** Same for AutoSkillTask. */
    public static boolean zoneChanged = true;
    /** AttackPlayerTask goes back to its zone when it was moved out of it. */
    public static boolean moving = true;
    /** With no recall scroll in the bag, buy one when 10 scrolls of credit are there. */
    public static boolean hasRecall = true;
    /** Recovery thresholds of AutoBeastHunt, in percent of the maximum. */
    public static int hpPercent = 50;
    public static int mpPercent = 30;
    /** Party play: follow and revive the party members. */
    public static boolean inParty = false;
    /** Picking filters of the item filter. */
    public static boolean pickEquipment = true;
    public static boolean pickPotions = true;
    /** Relogin after a disconnect while a bot runs. */
    public static boolean reconnect = true;
    /** AutoMassacre rests at the safe spot when the map is quiet. */
    public static boolean safeToRest = false;
    /** AutoSkillTask first fetches the start buff on map 22 when the player needs it. */
    public static boolean startPending = true;
    /** Use the queue of elite and boss monsters. */
    public static boolean sweepEnabled = true;
    /** Progress of the boss event on maps 157..159, as sent by the server. */
    public static int progress;

    /** Standing pose of the character parts: {head, leg, body, weapon} x {part frame, dx, dy}. */
    public static int[][][] slotOffsets = {
        { { 0, -13, 34 }, { 1, -8, 10 }, { 1, -9, 16 }, { 1, -9, 45 } }
    };

    // ---- identity and stats ----

    public int id = -1;
    public String name = "";
    /** Kind of actor: 0 player, 13 zone keeper, other values special characters. */
    public int kind;
    public int level;
    public JobInfo job = new JobInfo();
    /** Index of the current main quest (AutoFaction's quest line; 17 = past it). */
    public int taskIndex;
    /** Step of the current quest (AutoFaction). */
    public QuestStep mode = new QuestStep();
    public int gender;
    /** Coins (yên) of the local player: the upgrade and faction stage costs of AutoFaction. */
    public int capacity;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    /** 0 normal, 5 busy/idle, 14 dead, 15 gone or hidden. */
    public int status;
    /** PK state: 0 peaceful, 1 and 3 fighting modes, 4/5 the two camps of a war. */
    public int role;
    public int partyId = -1;
    public int allyId = -1;
    /** Map id the character is on (party members may be elsewhere). */
    public int mapId = -1;
    /** Hostility points; the map travel refuses to use a recall scroll above 0. */
    public int combatPower;
    /** PK level read by AutoPkTask. */
    public int energy;
    /** Experience below zero (AutoPkTask), and the experience itself. */
    public int petHp;
    public int playerHp;
    public int recallScrolls;
    public int resetCounter;
    public int cooldownLeft;
    public int turn;
    public int subZone;
    public long sequence;
    /** The player lacks the start buff of map 22 (AutoSkillTask). */
    public boolean needsStart;
    /** Maps above the player's level are avoided by the path search. */
    public boolean questGate = true;
    /** Set while the player is linked to another map object; no buff skills then. */
    public Object mapLink;
    /** The character's clone, or null. */
    public PlayerState self;

    // ---- position and size ----

    public int x;
    public int y;
    /** Last position the server sent; 0,0 when none came yet. */
    public int serverX;
    public int serverY;
    public int width = 30;
    public int height = 50;

    // ---- items ----

    /** The bag. */
    public ActionSlot[] items = new ActionSlot[0];
    /** The storage box (NPC 5). */
    public ActionSlot[] box = new ActionSlot[0];
    /** Worn items, by item type (1 weapon, 8 shoes, 9 amulet...). */
    public ActionSlot[] equipment = new ActionSlot[16];
    /** The five mount slots. */
    public ActionSlot[] bonusSlots = new ActionSlot[5];
    /** The pet that follows the character, or null. */
    public BuffState buff;
    /** Quests of the player (Option entries, the first argument is the quest id). */
    public SyncVector tasks = new SyncVector();

    // ---- effects and skills ----

    /** Effect entries; hasEffects is set whenever the list is not empty. */
    public SyncVector effects = new SyncVector();
    public boolean hasEffects;
    public SyncVector skills = new SyncVector();
    public SyncVector skillBar = new SyncVector();
    public Skill basicSkill;
    public Skill activeSkill;
    public Skill selectedSkill;
    /** Animation of the skill last cast by this character, -1 when none. */
    public int castAnimation = -1;
    public long castAt;

    // ---- targets ----

    public BuffState targetMonster;
    public PlayerState targetPlayer;
    public Tween targetItem;
    public Npc talkTarget;
    public TargetEntry[] targetEntries;
    /** What a thrown weapon flies at: a monster or a player. */
    public Object followTarget;
    public BuffState followSprite;
    public PlayerState followPlayer;
    /** Snap back to the server position when the follow ends. */
    public boolean needsRefresh;
    public SpeechBubble speechBubble;

    public PlayerState() {
    }

    public static PlayerState current() {
        return me;
    }

    public static void setCurrent(PlayerState player) {
        // A null argument gets an empty state, so callers of current() need no null check.
        me = player == null ? new PlayerState() : player;
    }

    // ---- moving the local player ----

    /** Places the local player at once and tells the server. */
    public static void setPosition(int x, int y) {
        PlayerState p = current();
        p.x = x;
        p.y = y;
        // The server position moves too, so a later refresh() keeps this spot instead of snapping
        // back.
        p.serverX = x;
        p.serverY = y;
        ActionSender.getInstance().sendMove(x, y);
    }

    /** Walks in steps of at most 48 px, one move packet per step, 60 ms apart. */
    public static void walkTo(int x, int y) {
        PlayerState p = current();
        // The loop takes at most 200 steps, about 9600 px on each axis, and does nothing when the
        // player is there already. Example: x from 100 to 200 sends 148, 196, then 200.
        for (int guard = 0; guard < 200 && (p.x != x || p.y != y); guard++) {
            int nx = step(p.x, x);
            int ny = step(p.y, y);
            setPosition(nx, ny);
            if (nx == x && ny == y) {
                return;
            }
            // The pause falls only between steps; the last step returns without waiting.
            Sleeper.sleep(60L);
        }
    }

    private static int step(int from, int to) {
        // Moves at most 48 px towards to, or lands on it when it is within 48 px.
        if (to - from > 48) {
            return from + 48;
        }
        if (from - to > 48) {
            return from - 48;
        }
        return to;
    }

    /**
     * Moves the local player to (x, y). False when the point lies outside the map or the player
     * is dead or gone, and nothing is sent then.
     */
    public static boolean moveTo(int x, int y) {
        PlayerState p = current();
        // Negative coordinates and a dead (14) or gone (15) player are refused first. The map
        // bounds below apply only once a map width above 0 is known.
        if (x < 0 || y < 0 || p.status == 14 || p.status == 15) {
            return false;
        }
        // y == mapPixelHeight is the bottom edge: a fall (CombatBot.returnToSafeSpot's way back).
        if (MapManager.mapPixelWidth > 0 && (x >= MapManager.mapPixelWidth || y > MapManager.mapPixelHeight)) {
            return false;
        }
        // Returns true even when the player already stands there, and no packet is sent then.
        if (p.x != x || p.y != y) {
            setPosition(x, y);
        }
        return true;
    }

    /** Moves to the standing tile at (x, y), or to the nearest one below or above it. */
    public static boolean approach(int x, int y) {
        // With no tile data loaded, the point is used as given.
        if (MapManager.tileFlags == null) {
            return moveTo(x, y);
        }
        int[] spot = new int[2];
        if (MapManager.findNearbyFreeTile(x, y, spot)) {
            return moveTo(spot[0], spot[1]);
        }
        // No free tile near the point: x is kept and the y from findFreeTileY is used.
        return moveTo(x, MapManager.findFreeTileY(x, y));
    }

    /** True when the player stands inside the map on or near a standing tile. */
    public static boolean isReachable(PlayerState target) {
        if (target == null || target.status == 15 || target.x < 0 || target.y < 0) {
            return false;
        }
        // Unlike moveTo, a y equal to the map height counts as outside here.
        if (MapManager.mapPixelWidth > 0 && (target.x >= MapManager.mapPixelWidth || target.y >= MapManager.mapPixelHeight)) {
            return false;
        }
        // Without tile data, any point inside the bounds counts as reachable.
        return MapManager.tileFlags == null || MapManager.findNearbyFreeTile(target.x, target.y, new int[2]);
    }

    // ---- items ----

    /** Number of items of that template in the bag of the local player. */
    public static int countItem(int templateId) {
        ActionSlot[] bag = current().items;
        int total = 0;
        for (int i = 0; bag != null && i < bag.length; i++) {
            if (bag[i] != null && bag[i].item != null && bag[i].item.id == templateId) {
                // A count of 0 or less counts the slot as one item.
                total += bag[i].count > 0 ? bag[i].count : 1;
            }
        }
        return total;
    }

    /** First bag entry of that template of the local player, or null. */
    public static ActionSlot getItem(int templateId) {
        PlayerState p = current();
        int i = p.findItemIndex(templateId);
        return i < 0 ? null : p.items[i];
    }

    /** Bag index of the first item of that template, or -1. */
    public int findItemIndex(int templateId) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null && items[i].item != null && items[i].item.id == templateId) {
                return i;
            }
        }
        return -1;
    }

    /** Quest of the local player with that id, or null. */
    public static Option findOption(int questId) {
        SyncVector list = current().tasks;
        for (int i = 0; list != null && i < list.size(); i++) {
            Option o = (Option) list.elementAt(i);
            // The quest id is kept in the option's min field.
            if (o != null && o.min == questId) {
                return o;
            }
        }
        return null;
    }

    /**
     * Uses the first bag item whose template has that type (16 HP potion, 17 MP potion). False
     * when the bag holds none.
     */
    public boolean useSkill(int itemType) {
        for (int i = 0; items != null && i < items.length; i++) {
            ActionSlot s = items[i];
            // Matches the template type, not the template id. It sends the slot's own index, which
            // need not equal i.
            if (s != null && s.item != null && s.item.type == itemType) {
                ActionSender.getInstance().sendUseItem(s.index);
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the cast animation (a frame set index) on this character; the cast itself was sent
     * already. type is the cast type the server uses (0 normal); the animation plays once on
     * the character either way.
     */
    public void useSkill(int animation, int type) {
        // castAt is stamped even when the animation has no frame set and nothing is spawned.
        castAnimation = animation;
        castAt = System.currentTimeMillis();
        // These checks keep an unknown animation id from indexing outside frameSets.
        if (animation >= 0 && ActorList.frameSets != null && animation < ActorList.frameSets.length
                && ActorList.frameSets[animation] != null) {
            SpriteEffect.spawnOnTarget(animation, this, 1);
        }
    }

    /** The learned skill with that skill id, or null. */
    public Skill getSkill(int skillId) {
        for (int i = 0; skills != null && i < skills.size(); i++) {
            Skill s = (Skill) skills.elementAt(i);
            if (s != null && s.info != null && s.info.id == skillId) {
                return s;
            }
        }
        return null;
    }

    /** Spread of an area skill around its first target: the range of the selected skill. */
    public int getFormationSize() {
        // The active skill wins over the basic one. A skill without a positive screenX falls back
        // to half the width, which is 15 px at the default width of 30.
        Skill s = activeSkill != null ? activeSkill : basicSkill;
        if (s != null && s.screenX > 0) {
            return s.screenX;
        }
        return halfWidth();
    }

    // ---- state ----

    public int halfWidth() {
        // Integer halves, so a width of 31 gives 15.
        return width / 2;
    }

    public int halfHeight() {
        return height / 2;
    }

    /** Left the zone or hidden. */
    public boolean isGone() {
        return status == 15;
    }

    public void clearFollow() {
        followSprite = null;
        followPlayer = null;
    }

    /** Puts the character back at the last position the server sent. */
    public void refresh() {
        // The flag is cleared even when no server position is known.
        needsRefresh = false;
        // 0,0 means no server position has come yet, so the local position is kept. A real server
        // position of 0,0 is not restored either.
        if (serverX != 0 || serverY != 0) {
            x = serverX;
            y = serverY;
        }
    }
}
