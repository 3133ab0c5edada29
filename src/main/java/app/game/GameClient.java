package app.game;

import java.util.Calendar;

/**
 * The bot hub and the static game state the bots share. startGame() starts the hub thread: while
 * the character is in game and a bot is set, it drives bot.runTick(), and it runs the periodic
 * ticks (item filter, auto group, auto on/off schedule, auto buff). One bot runs at a time:
 * setTask(bot) starts one, stopAll() stops it. The item queries read the bag of
 * PlayerState.current().
 */
public final class GameClient implements Runnable {

    /** Pause of the hub loop between two passes, in ms (at least 10 ms after a long tick). */
    public static final long TICK_MS = 100L;
    /** Period of the item filter scan, the group invites and the schedule check, in ms. */
    private static final long FILTER_PERIOD_MS = 2000L;
    private static final long GROUP_PERIOD_MS = 5000L;
    private static final long SCHEDULE_PERIOD_MS = 1000L;
    /** Number of map ids (the size of MapManager's map graph). */
    private static final int MAP_COUNT = 160;

    /** The hub instance; its thread runs the loop, GameSocket.disconnect() calls clearAll(). */
    public static final GameClient hub = new GameClient();
    private static Thread hubThread;

    // ---- the running bot ----

    /** The one running bot, or null. Setting it to null stops the bot after its current tick. */
    public static volatile CombatBot bot;
    /** The hunt AutoMassacre hands over to at the boss times (AutoHunt runs the boss maps). */
    public static AutoHunt massacreTask = new AutoHunt();
    /** Bot running when the schedule turned the game off; started again by the ON time. */
    private static CombatBot resumeBot;
    /** The bot whose runTick the hub thread is in, or null. */
    private static volatile CombatBot ticking;
    /** startAutoBuff() was asked while not in game: the buff bot starts on entering the game. */
    private static boolean autoBuffPending;
    /** True while in game and connected (the zone-change senders need it). */
    public static volatile boolean enabled;
    /** Rounds finished by AutoPkTask before it handed back to the saved bot. */
    public static int doneCount;
    /** Raised by every CombatBot.resetState(). */
    public static int stateCounter;

    // ---- hunting settings read by CombatBot / TargetSelector ----

    /** Centre of the hunting area: the character's position when the bot was started. */
    public static int anchorX;
    public static int anchorY;
    /** Monsters farther than this from the anchor are not chosen; -1 = no limit. */
    public static int maxAnchorDist = -1;
    /** TargetSelector only re-targets within this distance of the anchor; -1 = no limit. */
    public static int searchRadius = -1;
    /** Drops farther than this are not picked up; negative = no limit. */
    public static int searchRange = 240;
    /** Pause after walking to a monster before the next step, in ms ("tele quai"). */
    public static long teleDelayMs = 200L;
    /** Pause after walking to a player target, in ms. */
    public static long moveWaitMs = 100L;
    /** Least time between two walks to a PK target, in ms. */
    public static long retargetIntervalMs = 300L;
    /** No zone change before this time (ms since epoch); 0 = none. */
    public static long nextActionTime;
    /** Revive on the spot (uses a reset) instead of going back to town after a death. */
    public static boolean autoRoundReset;
    /** Cast without playing the own cast animation. */
    public static boolean freeCasting;
    /** TargetSelector is switched off while this is set. */
    public static boolean busy;
    /** Zone of the current map; TargetSelector forgets its packs when it changes. */
    public static int currentZone = -1;
    /** Zone rotation walks through zoneCycleList instead of looking for the emptiest zone. */
    public static boolean zoneCycling;
    public static int[] zoneCycleList = {0, 1, 2};
    public static int cycleIndex;
    /** Name of the party member the others follow when changing zone; null = nobody. */
    public static String followName;
    /** AutoMassacre helps a friendly player in a fight first. */
    public static boolean attackEnabled;
    /** PK task invites the target into the party instead of switching to PK role. */
    public static boolean useMonsterPartyTeleport;

    /** Listed hunting points per map id (Integer pixel x / y, same index); see addListedPoint. */
    public static SyncVector[] monsterXs = new SyncVector[MAP_COUNT];
    public static SyncVector[] monsterYs = new SyncVector[MAP_COUNT];
    /** Hunt only at the listed points of the map when it has some. */
    public static boolean useListedMonsters;
    /** Index of the listed point in use; -1 = none chosen since the bot started. */
    public static int listIndex = -1;
    /** The minimap shows the listed points (the one in use highlighted). */
    public static boolean showSpawns = true;

    static {
        // Every map gets its own list here, so callers index monsterXs and monsterYs without a
        // null test.
        for (int i = 0; i < MAP_COUNT; i++) {
            monsterXs[i] = new SyncVector();
            monsterYs[i] = new SyncVector();
        }
    }

    // ---- other settings ----

    /** Relogin after every disconnect, with or without a running bot. */
    public static boolean keepConnection;
    /** Item ids AutoSkillTask treats as buff items (positive entries only). */
    public static int[] buffIds = new int[0];
    /** Item ids the sell filter treats as listed (positive entries only). */
    public static int[] listedIds = new int[0];
    /** Pause between two rounds of ActionLoop, in ms, and its most rounds. */
    public static long sleepInterval = 500L;
    public static int maxRounds = 100;
    /** Pause after each hop of MapManager.goMap, in ms. */
    public static long sleepMillis = 300L;
    /** Skill.getScreenX/Y use these ranges instead of the skill's own when set. */
    public static boolean overrideScreenX;
    public static boolean overrideScreenY;
    public static int overrideX;
    public static int overrideY;
    /** Shown by the auto-start trace only. */
    public static int fakeVerticalActual;
    public static int fakeVerticalMax;
    public static int fakeHorizontalActual;
    public static int fakeHorizontalMax;

    // ---- auto buff (BuffSettingsForm, ReviveBuffTask) ----

    public static boolean buffEnabled;
    public static boolean buffOn = true;
    public static boolean resurrectOn;
    /** 0: buff the party leader, 1: buff targetName. */
    public static int targetMode;
    public static String targetName = "";

    // ---- auto group (AutoGroupSettings) ----

    public static boolean groupEnabled;
    /** 0: this character leads and invites memberNames; 1: it joins leaderName's party. */
    public static int groupRole;
    public static String leaderName;
    public static SyncVector memberNames = new SyncVector();

    // ---- auto on/off (AutoOnOffSettings) ----

    public static boolean onScheduleOn;
    public static boolean offScheduleOn;
    /** Times as hour * 100 + minute (07:30 is 730). */
    public static int[] onTimes = new int[0];
    public static int[] offTimes = new int[0];
    /** The same times as minutes of the day. */
    public static int[] onMinutes = new int[0];
    public static int[] offMinutes = new int[0];
    /** An ON time fired: the bot that ran before the OFF time starts again once in game. */
    public static boolean onActive;

    // ---- repeated item actions (RepeatActionRunner, TimedActionThread) ----

    /** Actions queued for repetition; the runners stop when it is empty. */
    public static SyncVector actionSlots = new SyncVector();

    // ---- upgrade data of the faction quest (AutoFaction, level 12) ----

    /** Material weight needed per upgrade level (and weight of a material by its grade). */
    public static int[] smallWeights = new int[17];
    public static int[] mediumWeights = new int[17];
    public static int[] largeWeights = new int[17];
    /** Money needed per upgrade level. */
    public static int[] smallCounts = new int[17];
    public static int[] mediumCounts = new int[17];
    public static int[] largeCounts = new int[17];
    /** The upgrade in progress; the answer clears pendingStack[0]. */
    public static ActionSlot pendingItem;
    public static ActionSlot[] pendingStack = new ActionSlot[18];
    /** Faction stat stage of the character (0..10). */
    public static int stage;

    /** Consecutive ticks of the running bot that threw; MAX_FAILURES in a row stop it. */
    private static final int MAX_FAILURES = 20;
    private int failures;
    private long lastFilterAt;
    private volatile long lastGroupAt;
    private long lastScheduleAt;
    private int lastScheduleMinute = -1;

    /**
     * hub is the only instance.
     */
    private GameClient() {
    }

    // =========================================================================================
    // Start and hub loop
    // =========================================================================================

    /**
     * Starts the hub thread and enters the first screen, both on the first call only (startApp is
     * called again when the MIDlet resumes).
     */
    public static void startGame() {
        // The class lock stops two concurrent calls from both seeing a null hubThread. Only the
        // first call gets past the return, so the menu is entered only once too.
        synchronized (GameClient.class) {
            if (hubThread != null) {
                return;
            }
            hubThread = new Thread(hub);
            hubThread.start();
        }
        GameCanvas.menu.enter();
    }

    /** The hub loop; it runs as long as the program. */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            try {
                // Everything pass() throws is caught here, so one bad pass never ends the hub
                // thread. Errors that are not RuntimeExceptions also land here and do not count
                // toward MAX_FAILURES.
                pass(start);
            } catch (Throwable t) {
                DebugLog.logError("GameClient tick " + bot, t);
                t.printStackTrace();
            }
            // When a pass takes longer than TICK_MS the wait goes negative; the loop still sleeps
            // 10 ms so other threads get time. Example: a 130 ms pass gives 100 - 130 = -30, so it
            // sleeps 10 ms.
            long wait = TICK_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 10L ? 10L : wait);
            } catch (InterruptedException e) {
                // keep running
            }
        }
    }

    /** One pass of the hub: the periodic ticks, then one tick of the bot. */
    private void pass(long now) {
        // The schedule check comes before the in-game test on purpose: an ON time has to fire
        // while the character is logged out.
        if (now - lastScheduleAt >= SCHEDULE_PERIOD_MS) {
            lastScheduleAt = now;
            scheduleTick();
        }
        boolean inGame = isInGame();
        enabled = inGame;
        if (!inGame) {
            return;
        }
        currentZone = MapManager.zoneId;
        // onActive is only cleared here, on the first in-game pass after the ON time fired. The
        // kept bot is not started if another bot was set in the meantime, and it is forgotten
        // either way.
        if (onActive) {
            // Back in game after an ON time.
            onActive = false;
            if (resumeBot != null && bot == null) {
                setTask(resumeBot);
            }
            resumeBot = null;
        }
        // The flag is cleared before startAutoBuff, which tests isInGame again. That test passes
        // here, so the request is not queued a second time.
        if (autoBuffPending) {
            autoBuffPending = false;
            startAutoBuff();
        }
        // The hub asks every GROUP_PERIOD_MS. refreshGroup has its own 1 s guard for calls from
        // the form.
        if (groupEnabled && now - lastGroupAt >= GROUP_PERIOD_MS) {
            refreshGroup();
        }
        CombatBot current = bot;
        // tickReturn only runs while a bot is set. While it reports true, both the filter request
        // and the bot tick are skipped for this pass.
        if (current != null && FilterController.tickReturn()) {
            // Selling or dropping at the safe spot; the bot waits.
            return;
        }
        // The filter is asked to return every FILTER_PERIOD_MS, whether or not a bot is running.
        if (now - lastFilterAt >= FILTER_PERIOD_MS) {
            lastFilterAt = now;
            FilterController.requestReturnSafe();
        }
        // Read bot again, because the resume and auto-buff steps above may have set a new bot
        // during this pass.
        current = bot;
        if (current == null) {
            return;
        }
        // Lets setTask recognise a bot that names itself from inside its own runTick.
        ticking = current;
        try {
            current.runTick();
            // Any successful tick resets the count, so only MAX_FAILURES failures in a row stop a
            // bot.
            failures = 0;
        } catch (RuntimeException e) {
            // A bot that fails on every tick is stopped instead of flooding the log.
            DebugLog.logError("GameClient " + current, e);
            // The bot is stopped only if it is still the running one; a bot that replaced it
            // during the failing tick keeps running.
            if (++failures >= MAX_FAILURES && bot == current) {
                failures = 0;
                showMessage("Lỗi auto, dừng " + current);
                stopAll();
            }
        } finally {
            ticking = null;
        }
    }

    /** The in-game screen is shown and the connection is up. */
    public static boolean isInGame() {
        return GameCanvas.currentScreen == ActorList.IN_GAME && GameSocket.getInstance().isConnected();
    }

    /** Forgets the session's world state on a disconnect; the bot stays set for the relogin. */
    public void clearAll() {
        enabled = false;
        CombatBot.clearTargets();
        CombatBot.clearPlayers();
        CombatBot.clearZoneLock();
        CombatBot.stopLock();
        FilterController.resetSession("DISCONNECT");
        pendingItem = null;
        for (int i = 0; i < pendingStack.length; i++) {
            pendingStack[i] = null;
        }
    }

    // =========================================================================================
    // Starting and stopping bots
    // =========================================================================================

    /**
     * Makes task the running bot (the caller has already called its start method, which resets
     * it). The hunting anchor is the character's position now.
     */
    public static void setTask(CombatBot task) {
        if (task == null) {
            stopAll();
            return;
        }
        if (task == ticking && Thread.currentThread() == hubThread) {
            // A bot naming itself during its own tick (CombatBot does after each attack) is
            // either running already or was stopped or replaced meanwhile: nothing changes.
            return;
        }
        // The anchor moves only when the bot changes. Naming the same bot again from another
        // thread keeps the old anchor.
        if (bot != task) {
            PlayerState me = PlayerState.current();
            if (me != null) {
                anchorX = me.x;
                anchorY = me.y;
            }
            bot = task;
            System.out.println("[auto] bat: " + task);
        }
    }

    /** Stops the running bot and what it left behind (targets, skill lock, zone move). */
    public static void stopAll() {
        // bot is cleared before the locks are released, so the hub's next pass no longer ticks the
        // old bot.
        CombatBot old = bot;
        bot = null;
        CombatBot.stopLock();
        CombatBot.clearZoneLock();
        resetAction();
        if (old != null) {
            showMessage("Đã tắt " + old);
        }
    }

    /** Drops the character's current monster and player targets, so it stays where it is. */
    public static void resetAction() {
        PlayerState me = PlayerState.current();
        if (me != null) {
            me.targetMonster = null;
            me.targetPlayer = null;
        }
    }

    /**
     * Basic attack on the nearest live monster within 100 px, if any, without leaving the spot
     * for longer than the hit; otherwise the character just holds its position.
     */
    public static void attackNow() {
        PlayerState me = PlayerState.current();
        BuffState best = null;
        // The test is d < bestDist, so starting at 101 accepts a monster exactly 100 px away.
        int bestDist = 101;
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            BuffState m = (BuffState) ActorList.monsters.elementAt(i);
            // status < 2 counts as not alive. isIdle and getEnemyCount use the same test.
            if (m == null || m.hp <= 0 || m.status < 2 || MonsterFilter.isFiltered(m)) {
                continue;
            }
            int d = TrigMath.distance(me.x, me.y, m.pixelX, m.pixelY);
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        if (best == null) {
            resetAction();
            return;
        }
        CombatBot.setAttackTarget(best);
        Sleeper.sleep(200L);
    }

    /** Starts the auto buff (ReviveBuffTask) at the current map and zone with the form's settings. */
    public static void startAutoBuff() {
        // Outside the game the request is only remembered; the hub's first in-game pass calls this
        // method again.
        if (!isInGame()) {
            autoBuffPending = true;
            return;
        }
        ReviveBuffTask task = new ReviveBuffTask();
        task.configureTarget(MapManager.mapId, MapManager.zoneId, buffOn, resurrectOn, targetMode, targetName);
        setTask(task);
        showMessage("Bật auto buff");
    }

    public static void stopAutoBuff() {
        autoBuffPending = false;
        if (bot instanceof ReviveBuffTask) {
            stopAll();
        }
    }

    /**
     * Starts repeating slot's action in its own thread (timed: TimedActionThread, at most
     * slot.count times; else RepeatActionRunner, at most Settings.maxRepeats times).
     */
    public static void startRepeat(final ActionSlot slot, final boolean timed) {
        // The slot is listed before the thread starts, so getQueueSize counts it at once. The
        // finally removes it even when the runner throws, and removing a slot that stopRepeats
        // already dropped does nothing.
        actionSlots.addElement(slot);
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (timed) {
                        new TimedActionThread(slot).run();
                    } else {
                        new RepeatActionRunner(slot).run();
                    }
                } finally {
                    actionSlots.removeElement(slot);
                }
            }
        }).start();
    }

    /** Stops every repeated action. */
    public static void stopRepeats() {
        actionSlots.removeAllElements();
    }

    public static int getQueueSize() {
        return actionSlots.size();
    }

    // =========================================================================================
    // Messages
    // =========================================================================================

    /**
     * Shows a message: in game in the system chat tab, otherwise in a notice box; always on
     * System.out.
     */
    public static void showMessage(String text) {
        if (text == null) {
            return;
        }
        System.out.println("[auto] " + text);
        // Throwables from the UI are swallowed; the message has already gone to System.out above.
        try {
            if (GameCanvas.currentScreen == ActorList.IN_GAME) {
                ChatTabs.logFor(3).addMessage(text);
            } else {
                GameCanvas.showNotice(text);
            }
        } catch (Throwable t) {
            // The UI is not up yet.
        }
    }

    /** Every received packet passes here (Packet's constructor); traced with -Dpb.log.on/map. */
    public static void onPacket(byte type, byte[] data) {
        if (DebugLog2.logEnabled && DebugLog2.logMap) {
            DebugLog2.logGeneral("NHAN goi " + type + " (" + (data == null ? 0 : data.length) + " byte)");
        }
    }

    // =========================================================================================
    // Bag queries (PlayerState.current().items)
    // =========================================================================================

    private static ActionSlot[] bag() {
        PlayerState me = PlayerState.current();
        ActionSlot[] items = me == null ? null : me.items;
        // With no character or no bag the result is an empty array, so every bag query below
        // returns -1, null, 0 or false.
        return items == null ? new ActionSlot[0] : items;
    }

    /** Bag index of the first usable item of that template, or -1. */
    public static int findItemSlot(int templateId) {
        ActionSlot[] items = bag();
        for (int i = 0; i < items.length; i++) {
            ActionSlot s = items[i];
            if (s != null && s.item != null && s.item.id == templateId && !s.consumed) {
                return i;
            }
        }
        return -1;
    }

    /** First usable bag item of that template, or null. */
    public static ActionSlot findItem(int templateId) {
        ActionSlot[] items = bag();
        int i = findItemSlot(templateId);
        // The bounds test also covers -1, the value for "not found".
        return i < 0 || i >= items.length ? null : items[i];
    }

    public static boolean hasItem(int templateId) {
        return findItemSlot(templateId) >= 0;
    }

    /** Number of occupied bag slots. */
    public static int countItems() {
        ActionSlot[] items = bag();
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                n++;
            }
        }
        return n;
    }

    /** Number of empty bag slots. */
    public static int freeSlots() {
        ActionSlot[] items = bag();
        return items.length - countItems();
    }

    /** Number of unlocked bag entries whose template has that type. */
    public static int countItemsOfType(int type) {
        ActionSlot[] items = bag();
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            ActionSlot s = items[i];
            // Locked entries are skipped, so hasItemOfType is false when all matching items are
            // locked.
            if (s != null && s.item != null && s.item.type == type && !s.locked) {
                n++;
            }
        }
        return n;
    }

    public static boolean hasItemOfType(int type) {
        return countItemsOfType(type) > 0;
    }

    /**
     * Whether the bots pick up a drop of this template: equipment (types 0..9) only with
     * PlayerState.pickEquipment, upgrade material (type 26) only with PlayerState.pickPotions,
     * everything else always.
     */
    public static boolean isTargetItem(BuffRef item) {
        if (item == null) {
            return false;
        }
        // The template is wrapped in a temporary ActionSlot so the sell filter can classify it as
        // if it were a carried item.
        if (FilterController.getMode() == 0 && SellDecision.isFilterCategory(
                SellDecision.classifyItem(new ActionSlot(item, -1, 1), System.currentTimeMillis()))) {
            // The filter drops it on the spot: it is left lying.
            return false;
        }
        if (item.type >= 0 && item.type <= 9) {
            return PlayerState.pickEquipment;
        }
        if (item.type == 26) {
            return PlayerState.pickPotions;
        }
        return true;
    }

    /** The item filter holds off while a trade or the box panel is open. */
    public static boolean isSpecialState() {
        return ActorList.tradeOpen || ActorList.panelOpen;
    }

    // =========================================================================================
    // Character state
    // =========================================================================================

    public static int hpPercent() {
        PlayerState me = PlayerState.current();
        // Integer percent, rounded down: hp 199 of maxHp 400 gives 49. A maxHp of 0 or less gives
        // 0 rather than a division by zero.
        return me == null || me.maxHp <= 0 ? 0 : me.hp * 100 / me.maxHp;
    }

    /** The character has no live monster target. */
    public static boolean isIdle() {
        PlayerState me = PlayerState.current();
        BuffState t = me == null ? null : me.targetMonster;
        return t == null || t.hp <= 0 || t.status < 2;
    }

    /** Live monsters in the zone. */
    public static int getEnemyCount() {
        int n = 0;
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            BuffState m = (BuffState) ActorList.monsters.elementAt(i);
            if (m != null && m.hp > 0 && m.status >= 2) {
                n++;
            }
        }
        return n;
    }

    /**
     * Players the bots never attack: the own character, the party, the auto-group names and the
     * priority list.
     */
    public static boolean isIgnoredName(String name) {
        if (name == null) {
            return false;
        }
        PlayerState me = PlayerState.current();
        if (me != null && name.equals(me.name)) {
            return true;
        }
        for (int i = 0; i < ActorList.party.size(); i++) {
            PartyMember m = (PartyMember) ActorList.party.elementAt(i);
            if (m != null && name.equals(m.name)) {
                return true;
            }
        }
        // leaderName may be null; equals(null) is false, so a null leader matches nobody.
        if (name.equals(leaderName) || memberNames.contains(name)) {
            return true;
        }
        return PriorityListForm.containsPlayerName(name);
    }

    // =========================================================================================
    // Auto group
    // =========================================================================================

    /**
     * One group tick. As leader (role 0) it invites every member name that stands in the zone and
     * is not in the party yet; as member (role 1) it asks the leader standing in the zone to take
     * it in, until it is in the leader's party. The packet dispatcher accepts the invites of both.
     */
    public static synchronized void refreshGroup() {
        long now = System.currentTimeMillis();
        // The method is synchronized, and the 1 s guard means a form save and a hub tick that
        // arrive together send only one round of invites.
        if (!groupEnabled || !isInGame() || now - hub.lastGroupAt < 1000L) {
            // (the form's save and the hub's tick may come at once: one invite is enough)
            return;
        }
        hub.lastGroupAt = now;
        // Any role other than 0 acts as member.
        if (groupRole != 0) {
            PlayerState leader = findPlayer(leaderName);
            if (leader != null && !inParty(leader.id)) {
                ActionSender.getInstance().sendPartyAsk(leader.id);
            }
            return;
        }
        for (int i = 0; i < memberNames.size(); i++) {
            String name = (String) memberNames.elementAt(i);
            PlayerState p = findPlayer(name);
            if (p != null && !inParty(p.id)) {
                ActionSender.getInstance().sendPartyInvite(p.id);
            }
        }
    }

    private static boolean inParty(int id) {
        for (int i = 0; i < ActorList.party.size(); i++) {
            PartyMember m = (PartyMember) ActorList.party.elementAt(i);
            if (m != null && m.id == id) {
                return true;
            }
        }
        return false;
    }

    private static PlayerState findPlayer(String name) {
        return Sleeper.findByName(name);
    }

    /** Stores the auto-group settings. */
    public static void saveConfig() {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < memberNames.size(); i++) {
            if (i > 0) {
                names.append(',');
            }
            names.append((String) memberNames.elementAt(i));
        }
        // Stored as "v1;enabled;role;leader;names" with the names joined by ','. Example: leader
        // unset, members A and B give "v1;1;0;;A,B".
        ConfigStore.save("autoGroup", "v1;" + (groupEnabled ? 1 : 0) + ";" + groupRole + ";"
                + (leaderName == null ? "" : leaderName) + ";" + names.toString());
    }

    /** Stores the auto-buff settings. */
    public static void saveBuffSettings() {
        ConfigStore.save("autoBuff", "v1;" + (buffEnabled ? 1 : 0) + ";" + (buffOn ? 1 : 0) + ";"
                + (resurrectOn ? 1 : 0) + ";" + targetMode + ";" + (targetName == null ? "" : targetName));
    }

    /** Reads the stored auto-group, auto-buff, auto on/off and connection settings. */
    static void loadSettings() {
        // The version field is not checked for autoGroup or autoBuff; only the field count is. An
        // empty names field splits to one empty entry, which the trim test drops.
        String[] f = fields(Sleeper.readText("autoGroup"), 5);
        if (f != null) {
            groupEnabled = "1".equals(f[1]);
            groupRole = parseInt(f[2], 0);
            // A leader stored as "" (meaning none) is read back as null.
            leaderName = f[3].length() == 0 ? null : f[3];
            memberNames.removeAllElements();
            String[] names = splitString(f[4], ",");
            for (int i = 0; i < names.length; i++) {
                if (names[i].trim().length() > 0) {
                    memberNames.addElement(names[i].trim());
                }
            }
        }
        f = fields(Sleeper.readText("autoBuff"), 6);
        if (f != null) {
            buffEnabled = "1".equals(f[1]);
            buffOn = "1".equals(f[2]);
            resurrectOn = "1".equals(f[3]);
            targetMode = parseInt(f[4], 0);
            targetName = f[5];
        }
        f = fields(Sleeper.readText("autoOnOff"), 5);
        if (f != null && "v2".equals(f[0])) {
            // "-" stands for an empty list in the stored on/off settings.
            onTimes = "-".equals(f[3]) ? new int[0] : parseTimes(f[3]);
            offTimes = "-".equals(f[4]) ? new int[0] : parseTimes(f[4]);
            // A schedule counts as on only if its list has at least one valid time.
            onScheduleOn = "1".equals(f[1]) && onTimes.length > 0;
            offScheduleOn = "1".equals(f[2]) && offTimes.length > 0;
            onMinutes = toMinutes(onTimes);
            offMinutes = toMinutes(offTimes);
        }
        keepConnection = ConfigStore.readInt("keepConnection") == 1;
    }

    /** Stores keepConnection. */
    public static void saveKeepConnection() {
        ConfigStore.writeInt("keepConnection", keepConnection ? 1 : 0);
    }

    /** The text split at ';' when it has at least n fields, else null. */
    private static String[] fields(String text, int n) {
        if (text == null) {
            return null;
        }
        String[] f = splitString(text, ";");
        return f.length < n ? null : f;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    // =========================================================================================
    // Auto on/off schedule
    // =========================================================================================

    /**
     * At an OFF time the game disconnects and stays out (the running bot is kept aside); at an ON
     * time it logs in again with the last account, and the kept bot starts once in game.
     */
    private void scheduleTick() {
        if (!onScheduleOn && !offScheduleOn) {
            return;
        }
        int minute = AutoHunt.getVietnamCalendarField(Calendar.HOUR_OF_DAY) * 60
                + AutoHunt.getVietnamCalendarField(Calendar.MINUTE);
        // scheduleTick runs every second, so this makes each minute fire at most once. The start
        // value of -1 lets the very first check fire.
        if (minute == lastScheduleMinute) {
            return;
        }
        lastScheduleMinute = minute;
        // scheduledOff stays set until an ON time, so the same OFF time cannot disconnect twice.
        if (offScheduleOn && contains(offMinutes, minute) && !ReloginThread.scheduledOff) {
            // Minutes of the day go back to the hour * 100 + minute form: 450 becomes 730, shown
            // as "07:30".
            showMessage("Hẹn giờ OFF " + formatTime(minute / 60 * 100 + minute % 60));
            if (bot != null) {
                // A bot already kept aside stays kept when no bot is running at this OFF time.
                resumeBot = bot;
            }
            // bot is cleared directly instead of through stopAll, so no "stopped" message is
            // shown. The disconnect that follows leads to clearAll, which drops targets and locks.
            bot = null;
            onActive = false;
            ReloginThread.scheduledOff = true;
            GameSocket.getInstance().disconnect();
            ReloginThread.onDisconnect();
        }
        // An ON time needs a stored username to log in with.
        boolean canLogin = Config2.username != null && Config2.username.length() > 0;
        if (onScheduleOn && contains(onMinutes, minute) && canLogin
                && (ReloginThread.scheduledOff || !GameSocket.getInstance().isConnected())) {
            showMessage("Hẹn giờ ON " + formatTime(minute / 60 * 100 + minute % 60));
            ReloginThread.scheduledOff = false;
            ReloginThread.userCancelled = false;
            onActive = true;
            // When still connected (only the scheduled-off flag was set), no relogin is needed;
            // the next in-game pass sees onActive and starts the kept bot.
            if (!GameSocket.getInstance().isConnected()) {
                ReloginThread.startRelogin();
            }
        }
    }

    private static boolean contains(int[] values, int value) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads times separated by ',' written "7:30", "07:30", "7h30" or "7" (hour only). Invalid
     * entries are skipped. Result: hour * 100 + minute each.
     */
    public static int[] parseTimes(String text) {
        if (text == null) {
            return new int[0];
        }
        String[] parts = splitString(text, ",");
        // Sized for the worst case; invalid entries are left out and the copy at the end trims the
        // array.
        int[] found = new int[parts.length];
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim().toLowerCase();
            if (p.length() == 0) {
                continue;
            }
            // ':' takes precedence over 'h'. "7h30" gives 7 and 30, "7:" gives minute 0, "24:00"
            // or "-1" fail the range test, and text that is not a number is caught below.
            int sep = p.indexOf(':');
            if (sep < 0) {
                sep = p.indexOf('h');
            }
            try {
                int hour;
                int minute = 0;
                if (sep < 0) {
                    hour = Integer.parseInt(p);
                } else {
                    hour = Integer.parseInt(p.substring(0, sep).trim());
                    String m = p.substring(sep + 1).trim();
                    minute = m.length() == 0 ? 0 : Integer.parseInt(m);
                }
                if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
                    found[n++] = hour * 100 + minute;
                }
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        int[] result = new int[n];
        System.arraycopy(found, 0, result, 0, n);
        return result;
    }

    /** hour * 100 + minute values to minutes of the day. */
    public static int[] toMinutes(int[] times) {
        int[] result = new int[times == null ? 0 : times.length];
        for (int i = 0; i < result.length; i++) {
            // 730 becomes 7 * 60 + 30 = 450.
            result[i] = times[i] / 100 * 60 + times[i] % 100;
        }
        return result;
    }

    /** "07:30,22:00" for {730, 2200}. */
    public static String formatTimeList(int[] times) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; times != null && i < times.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append(formatTime(times[i]));
        }
        return b.toString();
    }

    private static String formatTime(int time) {
        int hour = time / 100;
        int minute = time % 100;
        // Both parts are padded to two digits: 5 becomes "00:05".
        return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    // =========================================================================================
    // Listed hunting points
    // =========================================================================================

    /** Adds the character's position as a listed hunting point of the current map, and stores it. */
    public static void addListedPoint() {
        int map = MapManager.mapId;
        // Map ids outside 0..MAP_COUNT-1 have no point list, so the call does nothing.
        if (map < 0 || map >= MAP_COUNT) {
            return;
        }
        PlayerState me = PlayerState.current();
        monsterXs[map].addElement(new Integer(me.x));
        monsterYs[map].addElement(new Integer(me.y));
        saveListedPoints();
        showMessage("Thêm điểm " + monsterXs[map].size() + " (" + me.x + "," + me.y + ")");
    }

    /** Removes the listed points of the current map. */
    public static void clearListedPoints() {
        int map = MapManager.mapId;
        if (map < 0 || map >= MAP_COUNT) {
            return;
        }
        monsterXs[map].removeAllElements();
        monsterYs[map].removeAllElements();
        // The chosen index could point past the now empty list, so it goes back to "none".
        listIndex = -1;
        saveListedPoints();
    }

    /** Stored as "map,x,y;map,x,y;..." under "listedPoints". */
    private static void saveListedPoints() {
        StringBuffer b = new StringBuffer();
        for (int map = 0; map < MAP_COUNT; map++) {
            // monsterXs and monsterYs grow and shrink together, so index i forms one x/y pair.
            for (int i = 0; i < monsterXs[map].size(); i++) {
                if (b.length() > 0) {
                    b.append(';');
                }
                b.append(map).append(',').append(monsterXs[map].elementAt(i)).append(',')
                        .append(monsterYs[map].elementAt(i));
            }
        }
        ConfigStore.save("listedPoints", b.toString());
    }

    /** Reads the stored listed points of every map. */
    static void loadListedPoints() {
        String text = Sleeper.readText("listedPoints");
        if (text == null || text.length() == 0) {
            return;
        }
        // Points are added to what the lists already hold; nothing is cleared first.
        String[] points = splitString(text, ";");
        for (int i = 0; i < points.length; i++) {
            String[] f = splitString(points[i], ",");
            // Entries without exactly three fields, or with a map id out of range or a negative
            // coordinate, are skipped.
            if (f.length == 3) {
                int map = parseInt(f[0], -1);
                int x = parseInt(f[1], -1);
                int y = parseInt(f[2], -1);
                if (map >= 0 && map < MAP_COUNT && x >= 0 && y >= 0) {
                    monsterXs[map].addElement(new Integer(x));
                    monsterYs[map].addElement(new Integer(y));
                }
            }
        }
    }

    // =========================================================================================
    // Text
    // =========================================================================================

    /** Splits text at every occurrence of separator; empty fields are kept. */
    public static String[] splitString(String text, String separator) {
        SyncVector parts = new SyncVector();
        int start = 0;
        int at;
        // Empty fields are kept: "a;;b" splits into "a", "", "b", and "" gives one empty field.
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
