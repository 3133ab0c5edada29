package app.auto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Base class for all bot/automation tasks.
 * Provides shared logic: monster queue, player awareness,
 * channel/zone switching, party leader tracking, item pickup, and skill casting.
 */
public abstract class FarmBot {
    public boolean remoteMode;

    public boolean debugLog;

    // -1 means unset
    public int targetZone;
    public int currentZone;

    public static SkillSlot pendingSkill;

    // player position recorded after the last successful move to a monster
    public int lastX;
    public int lastY;

    // previous position before a move, so we can walk back if needed
    private int prevX;
    private int prevY;

    public FarmBot linkedBot;

    public static SyncVector targets = new SyncVector();       // monster targets of the last cast
    public static SyncVector extraTargets = new SyncVector();  // player targets of the last cast

    // drops selected for pickup
    public static SyncVector itemQueue = new SyncVector();

    // waiting for a dead type-6 party member to be revived
    private static boolean waitingRevive = false;
    private static long reviveStart = 0;
    private static boolean reviveReady = false;
    private static long waitStart = 0;

    // rare/epic/urgent monsters
    public static SyncVector monsterQueue = new SyncVector();

    // players to keep away from
    public static SyncVector nearbyPlayers = new SyncVector();

    // time of the last attack on a monster
    protected long lastTargetTime = 0;

    public int startX;

    public long startGold;

    public long startedAt;

    private long lastSkillUse;

    public static volatile long lastActionTime = 0;

    public static volatile boolean fastMode = false;
    private static long lastRequestTime = 0;
    private static long lastRadonTime = 0;

    private byte mode;
    private ByteArrayInputStream dataStream;
    private DataInputStream dataReader;

    private static long sessionStart = 0;
    private static int sessionZone = 0;
    private static int sessionId = 0;

    private static boolean sessionActive = false;

    private boolean waitingAck;

    private long lastPotionTime;

    protected abstract void runTickStart();

    public abstract String toString();

    public static synchronized void startSession(int zone) {
        if (sessionActive) {
            if (sessionZone <= 0 && zone > 0) sessionZone = zone;
            return;
        }
        sessionActive = true;
        sessionStart = System.currentTimeMillis();
        sessionZone = zone;
        sessionId++;
    }

    public static synchronized void stopSession() {
        sessionActive = false;
        sessionStart = 0;
        sessionZone = 0;
        sessionId++;
    }

    public static synchronized int getSessionId() {
        return sessionActive ? sessionId : -1;
    }

    public static synchronized long getSessionStart(int expectedSessionId) {
        if (!sessionActive || sessionId != expectedSessionId) return 0;
        return sessionStart;
    }

    public static synchronized int getSessionZone(int expectedSessionId) {
        if (!sessionActive || sessionId != expectedSessionId) return 0;
        return sessionZone;
    }

    /**
     * Stops session only if the session ID still matches.
     * Returns true if stopped, false if ignored (wrong session ID).
     */
    public static synchronized boolean stopSessionIfMatch(int expectedSessionId) {
        if (sessionActive && sessionId == expectedSessionId) {
            stopSession();
            return true;
        }
        return false;
    }

    public final void setMode(byte type) {
        this.mode = type;
    }

    public final void setData(byte[] bytes) {
        dataStream = new ByteArrayInputStream(bytes);
        dataReader = new DataInputStream(dataStream);
    }

    /**
     * For messages 4, 60 and 61 addressed to the current player,
     * subtracts the popped amount from the player's reserve.
     */
    protected final void applyCooldownPacket() {
        try {
            switch (mode) {
                case 4:
                case 60:
                case 61:
                    if (PlayerState.current().id == dataReader.readInt()) {
                        int skillId = InputQueue.popKey();
                        if (skillId > 0) {
                            PlayerState m2 = PlayerState.current();
                            m2.reserve -= skillId;
                            if (m2.reserve < 0) {
                                m2.reserve = 0;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Resets the bot state when a round starts.
     */
    public void beginRound() {
        DebugTrace.logAutoStart(this);
        BotSettings.roundCount++;
        targetZone = -1;
        currentZone = -1;
        linkedBot = null;

        pendingSkill = PlayerState.current().attackSkill;
        if (!(this instanceof BuffTask)) {
            SkillSettingsForm.applyAutoSkill();
        }
        BotSettings.spawnIndex = -1;
        BotSettings.alternateIndex = 0;

        startX = PlayerState.current().channel;
        startGold = PlayerState.current().gold;

        startedAt = System.currentTimeMillis();

        stopSession();

        resetFlags();

        remoteMode = false;
        onRoundStart();
    }

    /** Override in subclasses to perform start-of-round actions (no-op by default). */
    protected void onRoundStart() {}

    /**
     * Builds the 3-bit flag for target filters: bit0=normals, bit1=rares, bit2=epics.
     * Returns -1 when the target zone is a chain map.
     */
    public final int buildFlags(boolean includeNormal, boolean includeRare, boolean includeEpic) {
        if (isZoneBlocked()) return -1;
        int flags = 0;
        if (includeNormal) flags = 1;
        if (includeRare) flags = flags | 2;
        if (includeEpic) flags = flags | 4;
        return flags;
    }

    public static void queueMonster(ItemEntry2 monster) {
        if (!(monster.urgent || monster.status != 0 && monster.tier != 3 && monster.maxHp != monster.getTemplate().baseHp)) {
            return;
        }

        if (!monster.urgent && monster.tier == 0) {
            if (monster.maxHp == 10 * monster.getTemplate().baseHp) {
                // rare mob
                monster.tier = 1;
            } else if (monster.maxHp == 100 * monster.getTemplate().baseHp || monster.templateId == 89) {
                // epic mob
                monster.tier = 2;
            } else {
                return;
            }
        }
        if (monsterQueue.contains(monster)) return;

        monsterQueue.addElement(monster);
    }

    public static void dequeueMonster(ItemEntry2 monster) {
        monsterQueue.removeElement(monster);
    }

    public static void clearMonsters() {
        monsterQueue.removeAllElements();
    }

    public static void togglePlayer(PlayerState player) {
        if (player == PlayerState.current()) return;
        if (nearbyPlayers.contains(player)) {
            if (player.team != 3 && player.leaderId != PlayerState.current().id) {
                nearbyPlayers.removeElement(player);
            }
        } else if (player.team == 3 || player.leaderId == PlayerState.current().id) {
            nearbyPlayers.addElement(player);
        }
    }

    public static void clearPlayers() {
        nearbyPlayers.removeAllElements();
    }

    protected static boolean isSelfInactive() {
        return isInactive(PlayerState.current());
    }

    /** Returns true if the player is dead or in state 14 or 5. */
    public static boolean isInactive(PlayerState player) {
        return player.hp <= 0 || player.state == 14 || player.state == 5;
    }

    public int getTargetZone() {
        return targetZone;
    }

    public int getCurrentZone() {
        return currentZone;
    }

    public boolean isZoneBlocked() {
        return GameMap.isChainMap(getTargetZone());
    }

    public int getLastX() {
        return lastX;
    }

    public int getLastY() {
        return lastY;
    }

    public boolean isMasterActive() {
        return this instanceof ResumeHunter
                && ((ResumeHunter) this).hasTarget
                && remoteMode
                && PlayerState.partyEnabled
                && Game2.partyMembers.size() > 0
                && !isPartyLeader();
    }

    public long getLastTargetTime() {
        return lastTargetTime;
    }

    /** Returns the party leader's live target when following a leader. */
    protected ItemEntry2 findPriorityTarget() {
        if (!isMasterActive()) return null;
        if (Game2.partyMembers.size() == 0) return null;
        PartyMember firstMember = (PartyMember) Game2.partyMembers.firstElement();
        PlayerState leader = firstMember.player;
        if (leader == null || leader.hp <= 0) return null;
        ItemEntry2 monster = leader.target;
        if (monster == null || monster.hp <= 0 || monster.status == 0 || monster.status == 1) return null;
        for (int j = 0; j < Game2.monsters.size(); j++) {
            if (Game2.monsters.elementAt(j) == monster) {
                return monster;
            }
        }
        return null;
    }

    protected final ItemEntry2 findQueuedTarget(int monsterId, int flags) {
        if (!PlayerState.autoTargetEnabled || isZoneBlocked()) return null;
        boolean allowRare = (flags & 2) != 0;   // bit1
        boolean allowEpic = (flags & 4) != 0;   // bit2
        for (int j = 0; j < monsterQueue.size(); j++) {
            final ItemEntry2 rec = (ItemEntry2) monsterQueue.elementAt(j);

            if (rec.hp <= 0 || rec.status == 0 || rec.status == 1) {
                continue;
            } else if (isNearMonsterBlocked(flags, rec.tileX, rec.tileY)) {
                continue;
            } else if (isPlayerNearby(rec.tileX, rec.tileY)) {
                continue;
            } else if (!matchesMonsterId(rec, monsterId)) {
                continue;
            } else if (!((allowRare && rec.tier == 1) || (allowEpic && rec.tier == 2))) {
                continue;
            } else if (!MonsterFilter.isIgnored(rec)) {
                return rec;
            }
        }

        return null;
    }

    protected final ItemEntry2 findNearestMonster(int centerX, int centerY, int monsterId, int flags, int maxDx, int maxDy) {
        ItemEntry2 best3 = null;
        int best = -1;
        for (int j = 0; j < Game2.monsters.size(); j++) {
            final ItemEntry2 rec = (ItemEntry2) Game2.monsters.elementAt(j);

            if (rec == null || rec.hp <= 0 || rec.status == 0 || rec.status == 1) {
                continue;
            } else if (!matchesMonsterId(rec, monsterId)) {
                continue;
            } else if (!matchesLootType(rec.tier, flags)) {
                continue;
            } else if (MonsterFilter.isIgnored(rec)) {
                continue;
            } else if (isNearMonsterBlocked(flags, rec.tileX, rec.tileY)) {
                continue;
            } else if (isPlayerNearby(rec.tileX, rec.tileY)) {
                continue;
            }

            int dx = Math.abs(rec.tileX - centerX);
            int dy = Math.abs(rec.tileY - centerY);
            if (dx <= maxDx && dy <= maxDy) {
                int dist = dx > dy ? dx : dy;
                if (best < 0 || dist < best) {
                    best3 = rec;
                    best = dist;
                }
            }
        }
        return best3;
    }

    public void handleRemap(int mapId, int channelId, int x, int y) {
        if (DebugLog2.logMap) DebugLog2.logMap("REMAP muon map=" + mapId + " khu=" + channelId
                + " (" + x + "," + y + ") | dang " + DebugLog2.describeCharacter());
        if (!(mapId >= 139 && mapId <= 148) && GameMap.currentMapId >= 139 && GameMap.currentMapId <= 148) {
            // inside maps 139-148 while the destination is outside them
            returnToSafeZone();
        } else if (GameMap.currentMapId != mapId) {
            if (!GameMap.goMap(mapId)) {
                if (GameMap.isSpecialMap(mapId)) {
                    Pause.sleep(100);
                }
            } else {
                Pause.sleep(100);
            }
        } else if (GameMap.borderStyleA != channelId) {
            if (channelId == -1) {
                if (BotSettings.useChannelRotation) {
                    int[] channels = BotSettings.channelList;
                    BotSettings.alternateIndex = 0;
                    switchToZone(channels[0]);
                } else {
                    switchToEmptyZone(channelId);
                }
            } else if (channelId >= 0) {
                switchToZone(channelId);
            }
        } else if (x > 0 && y > 0) {
            if (this instanceof ManualAttack) {
                PlayerState.moveTo(x, y);
                return;
            }
            ItemEntry2 monster = findMonsterInRange(x, y);
            attackTarget(monster);
        }
    }

    protected static void returnToSafeZone() {
        PlayerState player = PlayerState.current();
        if (BotSettings.hasBuff(37) || BotSettings.hasBuff(35)) {
            PlayerState.moveTo(player.x, GameMap.mapPixelHeight);
        } else {
            PlayerState ally = Game2.findPlayerOfType(13);
            if (ally != null && Math.abs(ally.x - player.x) <= 400 && Math.abs(ally.y - player.y) <= 400) {
                // step 400px away from the type-13 player
                if (ally.x > 400) {
                    PlayerState.moveTo(ally.x - 400, ally.y);
                } else {
                    PlayerState.moveTo(ally.x + 400, ally.y);
                }
            }
            Downloader.getInstance().stopMoving();
        }
        // wait up to 5s while the player is still alive
        long startTime = System.currentTimeMillis();
        while (player.hp > 0 && System.currentTimeMillis() - startTime < 5000) {
            Pause.sleep(100);
        }
    }

    static boolean isRemoteAvailable() {
        return !BotSettings.armed || BotSettings.marker == null;
    }

    public static boolean isBusy() {
        return waitingRevive || reviveReady || waitStart != 0;
    }

    public static void resetFlags() {
        waitingRevive = false;
        reviveStart = 0;
        reviveReady = false;
        waitStart = 0;
    }

    private static void resetWithCooldown() {
        long now = System.currentTimeMillis();
        if (waitStart != 0 && now - waitStart < 3000) return;
        waitStart = now;
        monsterQueue.removeAllElements();
        stopSession();
        Downloader.getInstance().resetSession();
    }

    protected static void tickZoneState(boolean hasTarget) {
        PlayerState player = PlayerState.current();
        if (BotSettings.emergencyMode && player.pendingRevives > 0) {
            monsterQueue.removeAllElements();
            stopSession();
            Pause.paused = true;
            Downloader.getInstance().resetAll();
            Pause.paused = false;
            return;
        }
        if (hasTarget) {
            if (waitingRevive) {
                // wait two seconds before resetting
                if (System.currentTimeMillis() - reviveStart < 2000) return;
                waitingRevive = false;
                reviveReady = true;
            } else if (!reviveReady) {
                if (PlayerState.partyEnabled && Game2.partyMembers.size() > 0) {
                    for (int i = 0; i < Game2.partyMembers.size(); i++) {
                        final PartyMember m = (PartyMember) Game2.partyMembers.elementAt(i);
                        if (m.id == player.id || m.player == null || m.player.hp <= 0 || m.player.jobInfo.type != 6) {
                            continue;
                        }

                        // a living type-6 party member: wait for a revive
                        BotSettings.showMessage("Chờ hồi sinh");
                        reviveStart = System.currentTimeMillis();
                        waitingRevive = true;
                        return;
                    }
                }
            }
            if (reviveReady) {
                resetWithCooldown();
                return;
            }
        }
        monsterQueue.removeAllElements();
        stopSession();
        Pause.paused = true;
        Downloader.getInstance().resetSession();
        GameMap.waitForMapLoad();
        Pause.paused = false;
    }

    private static int lastZone = -999;
    private static long zoneLockUntil = 0;

    /**
     * Applies a pending zone lock if one is set.
     */
    private static void applyZoneLock() {
        int sec = Game.pendingLockSeconds;
        if (sec > 0) {
            Game.pendingLockSeconds = 0;
            long newLock = System.currentTimeMillis() + sec * 1000L;
            if (newLock > zoneLockUntil) {
                zoneLockUntil = newLock;
            }
        }
    }

    private static int pendingZone = -1;

    protected void switchToZone(int zone) {
        if (isSelfInactive()) {
            return;
        }

        // already in the zone; reset the pending trackers
        if (GameMap.borderStyleA == zone) {
            pendingZone = -1;
            zoneAttempts = 0;
            zoneGaveUp = false;
            return;
        }
        if (GameMap.currentMapId != lastZone) {
            lastZone = GameMap.currentMapId;
            pendingZone = -1;
            zoneAttempts = 0;
            zoneGaveUp = false;
        }
        if (pendingZone != zone) {
            pendingZone = zone;
            zoneAttempts = 0;
            zoneGaveUp = false;
        }
        if (zoneGaveUp) {
            switchToEmptyZone(GameMap.borderStyleA);
            return;
        }

        int dashPotSlot = BotSettings.findItemSlot(37);
        if (dashPotSlot == -1) {
            dashPotSlot = BotSettings.findItemSlot(35);
        }
        boolean hasDashPotion = dashPotSlot != -1;

        long wait = getZoneCooldown(hasDashPotion);
        if (wait > 0) {
            if (DebugLog2.logMap) DebugLog2.logMap("KHU1 cho CD con " + wait + "ms (khu " + GameMap.borderStyleA
                    + " -> " + zone + ", item=" + (hasDashPotion ? "co" : "khong") + ")");
            Pause.sleep(100);
            return;
        }

        PlayerState ally = Game2.findPlayerOfType(13);
        if (ally == null || ally.state == 15) {
            if (GameMap.currentMapId != 99 &&
                    GameMap.currentMapId != 103 &&
                    GameMap.currentMapId != 134 &&
                    GameMap.currentMapId != 135 &&
                    GameMap.currentMapId != 136 &&
                    GameMap.currentMapId != 137) {
                return;
            }
            if (dashPotSlot < 0) {
                return;
            }
        } else if (dashPotSlot == -1) {
            // without a dash item the switch needs the type-13 player close by
            if (Math.abs(ally.x - PlayerState.current().x) > 22 ||
                    Math.abs(ally.y - PlayerState.current().y) > 22) {
                PlayerState.moveTo(ally.x, ally.y);
                Pause.sleep(100);
            }
            if (Math.abs(ally.x - PlayerState.current().x) > 22 ||
                    Math.abs(ally.y - PlayerState.current().y) > 22) {
                return;
            }
        }

        if (!isRemoteAvailable() && !isSelfInactive()) {
            System.out.println("[chuyenkhu1] SEND khu " + zone + " (lần " + (zoneAttempts + 1) + "/5)");
            if (DebugLog2.logMap) DebugLog2.logMap("KHU1 GUI doi khu " + GameMap.borderStyleA + " -> " + zone
                    + " (lan " + (zoneAttempts + 1) + "/5, item=" + (hasDashPotion ? "co" : "khong") + ")");
            long sent = System.currentTimeMillis();
            Downloader.getInstance().requestChannel(zone, dashPotSlot);
            lastRequestTime = System.currentTimeMillis();
            zoneAttempts++;
            GameMap.sleepUpTo(3000);
            if (DebugLog2.logMap) DebugLog2.logMap("KHU1 ket qua sau " + (System.currentTimeMillis() - sent) + "ms -> " + "dang o khu " + GameMap.borderStyleA + (GameMap.borderStyleA == zone ? " OK" : " CHUA VAO"));
            if (GameMap.borderStyleA == zone) {
                currentZone = zone;
                pendingZone = -1;
                zoneAttempts = 0;
            } else if (zoneAttempts >= 5) {
                // after 5 failed attempts, switch to the least crowded zone next time
                zoneGaveUp = true;
                System.out.println("[chuyenkhu1] Khu " + zone + " thử đủ 5 lần không vào được -> chọn khu ÍT NGƯỜI");
            }
        }
    }

    /** Consecutive switch attempts to the same target zone; resets on success or zone change. */
    private static int zoneAttempts = 0;

    /** Set to true when zoneAttempts reaches 5. */
    private static boolean zoneGaveUp = false;

    /** Switches to the zone with the fewest players (every 5th zone for AutoCapture). */
    protected final void switchToEmptyZone(int zone) {
        if (remoteMode && BotSettings.lockedNickname != null
                && !PlayerState.current().nickname.equals(BotSettings.lockedNickname)) {
            return;
        }

        if (isSelfInactive()) {
            return;
        }

        int dashPotSlot = BotSettings.findItemSlot(37);
        if (dashPotSlot == -1) {
            dashPotSlot = BotSettings.findItemSlot(35);
        }

        long wait = getZoneCooldown(dashPotSlot != -1);
        if (wait > 0) {
            currentZone = GameMap.borderStyleA;
            Pause.sleep(100);
            return;
        }

        Game2 game = Game2.getInstance();
        PlayerState ally = Game2.findPlayerOfType(13);
        if (ally == null || ally.state == 15) {
            if (GameMap.currentMapId != 99 &&
                    GameMap.currentMapId != 103 &&
                    GameMap.currentMapId != 134 &&
                    GameMap.currentMapId != 135 &&
                    GameMap.currentMapId != 136 &&
                    GameMap.currentMapId != 137) {
                currentZone = GameMap.borderStyleA;
                return;
            }
        } else if (dashPotSlot == -1) {
            if (Math.abs(ally.x - PlayerState.current().x) > 22 ||
                    Math.abs(ally.y - PlayerState.current().y) > 22) {
                PlayerState.moveTo(ally.x, ally.y);
                Pause.sleep(100);
            }
            if (Math.abs(ally.x - PlayerState.current().x) > 22 ||
                    Math.abs(ally.y - PlayerState.current().y) > 22) {
                return;
            }
        }

        if (!isRemoteAvailable() && !isSelfInactive()) {
            if (dashPotSlot != -1) {
                Game2.getInstance().refreshChannels();
            } else {
                dashPotSlot = -1;
                Downloader.getInstance().stopMoving();
            }

            // wait up to 5s for the channel list
            for (int i = 0; i < 50; i++) {
                Pause.sleep(100);
                if (Game2.getInstance().channelCounts != null) {
                    break;
                }
            }

            if (Game2.getInstance().channelCounts == null) {
                currentZone = GameMap.borderStyleA;
                return;
            }
            int fewestZone = -1;

            if (zone < 0) {
                zone = game.channelCounts.length - 1;
            } else if (zone >= game.channelCounts.length) {
                zone = 0;
            }

            if (this instanceof AutoCapture) {
                // next multiple of 5
                fewestZone = (((zone / 5) + 1) * 5) % game.channelCounts.length;
            } else {
                // pick the zone with the fewest players, starting right after the given one
                for (int j = (zone + 1) % game.channelCounts.length; j != zone; j = (j + 1) % game.channelCounts.length) {
                    if (fewestZone == -1 || game.channelCounts[j] < game.channelCounts[fewestZone]) {
                        fewestZone = j;
                    }
                }
            }

            System.out.println("[chuyenkhu2] SEND khu " + fewestZone);
            if (DebugLog2.logMap) DebugLog2.logMap("KHU2 GUI khu it nguoi " + GameMap.borderStyleA + " -> " + fewestZone);
            long sent = System.currentTimeMillis();
            Downloader.getInstance().requestChannel(fewestZone, dashPotSlot);
            lastRequestTime = System.currentTimeMillis();
            GameMap.sleepUpTo(3000);
            if (DebugLog2.logMap) DebugLog2.logMap("KHU2 ket qua sau " + (System.currentTimeMillis() - sent) + "ms -> " + "dang o khu " + GameMap.borderStyleA + (GameMap.borderStyleA == fewestZone ? " OK" : " CHUA VAO"));
            if (GameMap.borderStyleA == fewestZone) {
                currentZone = fewestZone;
                zoneGaveUp = false;
            } else {
                currentZone = GameMap.borderStyleA;
            }
        }
    }

    /**
     * Returns remaining zone-switch cooldown in milliseconds.
     */
    private static long getZoneCooldown(boolean useDashPotion) {
        applyZoneLock();
        long now = System.currentTimeMillis();
        long arith = (!fastMode && !useDashPotion) ? 10000 : 5000;
        long wait = Math.max(lastActionTime, lastRequestTime) + arith - now;
        if (wait < 0) wait = 0;
        long chWait = BotSettings.nextChannelTime - now;
        if (chWait > wait) wait = chWait;
        long zoneWait = zoneLockUntil - now;
        if (zoneWait > wait) wait = zoneWait;

        return wait;
    }

    /** True if item slot 37 or 35 is found. */
    static boolean hasTeleportItem() {
        return BotSettings.findItemSlot(37) != -1 || BotSettings.findItemSlot(35) != -1;
    }

    /** Returns remaining zone-switch cooldown in milliseconds. */
    static long getZoneWaitTime() {
        long arith = ((!fastMode && !hasTeleportItem())) ? 10000 : 5000;
        long wait = Math.max(lastActionTime, lastRequestTime) + arith - System.currentTimeMillis();

        long chWait = BotSettings.nextChannelTime - System.currentTimeMillis();
        if (chWait > wait) wait = chWait;
        long zoneWait = zoneLockUntil - System.currentTimeMillis();
        if (zoneWait > wait) wait = zoneWait;

        return wait < 0 ? 0 : wait;
    }

    /** Returns true if enough time has passed since the last zone change. */
    static boolean isZoneReady() {
        return getZoneWaitTime() <= 0;
    }

    /** Returns remaining zone-switch cooldown in whole seconds, rounded up. */
    public static int getZoneWaitSeconds() {
        return (int) ((getZoneWaitTime() + 999) / 1000);
    }

    /** Returns display text showing zone-switch readiness. */
    public static String getZoneStatusText() {
        int wait = getZoneWaitSeconds();
        return wait > 0 ? "ZONE LOADING: " + wait + "s" : "ZONE READY";
    }

    static void resetZoneRetry() {
        pendingZone = -1;
        zoneAttempts = 0;
        zoneGaveUp = false;
    }

    /** Returns true if a wanted drop is within pickup range. */
    protected boolean hasMonsterNear() {
        PlayerState player = PlayerState.current();
        int range = BotSettings.maxPickupRange < 0 ? -1 : BotSettings.maxPickupRange;

        for (int i = 0; i < Game2.drops.size(); i++) {
            final Movement drop = (Movement) Game2.drops.elementAt(i);
            if (drop.done) {
                continue;
            } else if (!(player.jobInfo.type == 1 && drop.sprite.id == 218 ||
                    drop.sprite.group == 19 ||
                    BotSettings.isWanted(drop.sprite) &&
                            (BotSettings.pendingDropCount() > 2 || drop.sprite.pickable && BotSettings.hasBuff(drop.sprite.id)))) {
                continue;
            }

            if (range >= 0 && TrigMath.distance(player.x, player.y, drop.x, drop.y) >= range) {
                continue;
            } else if (isPlayerNearby(drop.x, drop.y)) {
                continue;
            }
            return true;
        }
        return false;
    }

    static PlayerState findPlayerToHelp() {
        for (int i = 0; i < Game2.players.size(); i++) {
            final PlayerState player = (PlayerState) Game2.players.elementAt(i);
            if (player == null ||
                    player.isAway() ||
                    (!(player.team == 3 ||
                            PlayerState.current().id == player.leaderId)
                            && player.team != 1)) {
                continue;
            }
            return player;
        }
        return null;
    }

    /** Checks for monsters in range and casts the equipped attack skill. */
    protected final void castSkill(int monsterId, int lootTypeFilter) {
        castSkillOnTarget(monsterId, lootTypeFilter, null);
    }

    /** Checks for monsters in range and casts the equipped attack skill. */
    protected final void castSkillOnTarget(int monsterId, int lootTypeFilter, ItemEntry2 forcedTarget) {
        blockedByPlayer = false;
        PlayerState player = PlayerState.current();
        PlayerState anchor = (remoteMode && Game2.partyMembers.size() > 0)
                ? ((PartyMember) Game2.partyMembers.firstElement()).player : null;
        boolean allowRotation = !remoteMode || BotSettings.lockedNickname == null
                || (player.nickname.equals(BotSettings.lockedNickname) && Pause.isReady());
        ItemEntry2 leaf = player.target;

        if (BotSettings.useSpawnRoute && BotSettings.spawnXs[GameMap.currentMapId].size() > 0 && BotSettings.spawnIndex < 0) {
            chaseMonster(lootTypeFilter, allowRotation);
            return;
        }

        boolean hasCommander = false;
        // dodge when the player or its target is near a blocking monster or player
        if (isNearMonsterBlocked(lootTypeFilter, player.x, player.y) ||
                isPlayerNearby(player.x, player.y) ||
                (leaf != null && isNearMonsterBlocked(lootTypeFilter, leaf.tileX, leaf.tileY))) {
            BotSettings.showMessage("Né");
            boolean switched = false;
            if (PlayerState.spawnRotation && allowRotation && !blockedByPlayer) {
                rotateSpawns();
                switched = true;
            }
            if (switched) {
                return;
            }
            hasCommander = true;
            leaf = null;
        }

        if (forcedTarget != null) {
            leaf = forcedTarget;
        } else if (leaf == null ||
                leaf.status == 0 ||
                leaf.status == 1 ||
                leaf.hp <= 0 ||
                MonsterFilter.isIgnored(leaf) ||
                !matchesMonsterId(leaf, monsterId) ||
                !matchesLootType(leaf.tier, lootTypeFilter) ||
                System.currentTimeMillis() - lastTargetTime > 5000) {
            if (DebugLog2.logMob) {
                DebugLog2.logMob("DOITARGET vi " + (leaf == null ? "chua co muc tieu"
                        : leaf.status == 0 ? "quai#" + leaf.serial + " status=0 (da chet)"
                        : leaf.status == 1 ? "quai#" + leaf.serial + " status=1 (dang chet)"
                        : leaf.hp <= 0 ? "quai#" + leaf.serial + " hp<=0"
                        : MonsterFilter.isIgnored(leaf) ? "quai#" + leaf.serial + " dinh kich yen"
                        : !matchesMonsterId(leaf, monsterId) ? "quai#" + leaf.serial + " sai id"
                        : !matchesLootType(leaf.tier, lootTypeFilter) ? "quai#" + leaf.serial + " sai loai"
                        : "qua 5000ms khong ra don (tu " + (System.currentTimeMillis() - lastTargetTime) + "ms truoc)"));
            }
            leaf = selectTarget(player, monsterId, lootTypeFilter, anchor, allowRotation);
        }

        if (leaf != null) {
            if (this instanceof ResumeHunter && !isMasterActive()) {
                ((ResumeHunter) this).rememberTarget(leaf);
            } else if (this instanceof AutoHunt) {
                ((AutoHunt) this).rememberTarget(leaf);
            }
        }

        if (leaf == null && hasCommander && prevX > 0 && prevY > 0) {
            PlayerState.moveTo(prevX, prevY);
        }

        // revive dead party members with a kind-4 skill
        if (PlayerState.partyEnabled && Game2.partyMembers.size() > 0 && player.jobInfo.type == 6 && player.hp > 0) {

            for (int i = 0; i < player.skillSlots.size(); i++) {
                SkillSlot slot = (SkillSlot) player.skillSlots.elementAt(i);
                if (slot == null || slot.info.kind != 4) {
                    continue;
                }
                if (!slot.isCoolingDown()) {
                    for (int m = 0; m < Game2.partyMembers.size(); m++) {
                        final PartyMember mem = (PartyMember) Game2.partyMembers.elementAt(m);
                        if (mem.id == player.id || mem.player == null || mem.player.hp > 0) {
                            continue;
                        }
                        PlayerState target = mem.player;
                        if (Math.abs(player.x - target.x) > 50 || Math.abs(player.y - target.y) > 50) {
                            PlayerState.moveTo(target.x, target.y);
                        }
                        Pause.sleep(500);
                        Downloader.getInstance().revivePlayer(mem.id);
                        slot.startTime = System.currentTimeMillis();
                        slot.flashing = true;
                        player.useSkill(Game2.skillKeys[slot.info.id], 0);
                        Pause.sleep(1000);
                        return;
                    }
                }
                break;
            }
        }

        // prefer queued rare/epic monsters
        if (forcedTarget == null && PlayerState.autoTargetEnabled && !isZoneBlocked()
                && (leaf == null || leaf.tier == 0 && (lootTypeFilter & 6) != 0)) {
            boolean allowRare = (lootTypeFilter & 2) != 0;   // bit1
            boolean allowEpic = (lootTypeFilter & 4) != 0;   // bit2
            for (int i = 0; i < monsterQueue.size(); i++) {
                final ItemEntry2 item = (ItemEntry2) monsterQueue.elementAt(i);
                if (item.hp <= 0 || item.status == 0 || item.status == 1) {
                    continue;
                } else if (isNearMonsterBlocked(lootTypeFilter, item.tileX, item.tileY)) {
                    continue;
                } else if (isPlayerNearby(item.tileX, item.tileY)) {
                    continue;
                } else if (!matchesMonsterId(item, monsterId)) {
                    continue;
                } else if (!((allowRare && item.tier == 1) || (allowEpic && item.tier == 2))) {
                    continue;
                } else if (MonsterFilter.isIgnored(item)) {
                    continue;
                } else {
                    leaf = item;
                    attackTarget(item);
                    break;
                }
            }
        }

        if (pendingSkill != null) {
            SkillSlot skill = pendingSkill;
            if (skill.isCoolingDown()) {
                if (BotSettings.hasBuff(545) && PlayerState.quickSkillEnabled) {
                    for (int i = 0; i < player.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) player.skillList.elementAt(i);
                        if (candidate == null ||
                                candidate.info.id < 67 ||
                                candidate.info.id > 72 ||
                                System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                            continue;
                        }
                        skill = candidate;
                        break; // use the first available one
                    }
                }

                if (PlayerState.advancedSkills) {

                    if (player.jobInfo.type == 6) {
                        for (int i = 0; i < player.skillList.size(); i++) {
                            SkillSlot candidate = (SkillSlot) player.skillList.elementAt(i);
                            if (candidate == null ||
                                    candidate.info.kind != 2 ||
                                    (candidate.info.id >= 67 && candidate.info.id <= 72) ||
                                    System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                                continue;
                            }
                            skill = candidate;
                            Pause.sleep(500);
                        }
                    }

                    if (player.jobInfo.type == 4) {
                        for (int i = 0; i < player.skillList.size(); i++) {
                            SkillSlot candidate = (SkillSlot) player.skillList.elementAt(i);
                            if (candidate == null ||
                                    candidate.info.kind != 2 ||
                                    candidate.info.kind == 31 ||
                                    (candidate.info.id >= 67 && candidate.info.id <= 72) ||
                                    System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                                continue;
                            }
                            skill = candidate;
                            Pause.sleep(500);
                        }
                    }
                    if (player.jobInfo.type == 3) {
                        for (int i = 0; i < player.skillList.size(); i++) {
                            SkillSlot candidate = (SkillSlot) player.skillList.elementAt(i);
                            if (candidate == null ||
                                    candidate.info.id != 25 ||
                                    System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                                continue;
                            }
                            skill = candidate;
                            Pause.sleep(500);
                        }
                    }
                    if (player.jobInfo.type == 2) {
                        for (int i = 0; i < player.skillList.size(); i++) {
                            SkillSlot candidate = (SkillSlot) player.skillList.elementAt(i);
                            if (candidate == null ||
                                    ((candidate.info.id != 13 || hasStatusEffect(9)) && (candidate.info.id != 16)) ||
                                    System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                                continue;
                            }
                            skill = candidate;
                            Pause.sleep(500);
                        }
                    }
                    if (player.jobInfo.type == 1) {
                        for (int i = 0; i < player.skillList.size(); i++) {
                            SkillSlot candidate = (SkillSlot) player.skillList.elementAt(i);
                            if (candidate == null ||
                                    (candidate.info.id != 7 && candidate.info.id != 6) ||
                                    System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                                continue;
                            }
                            skill = candidate;
                            Pause.sleep(500);
                        }
                    }
                    if (player.jobInfo.type == 5) {
                        for (int i = 0; i < player.skillList.size(); i++) {
                            SkillSlot candidate = (SkillSlot) player.skillList.elementAt(i);
                            if (candidate == null ||
                                    (candidate.info.id != 42 && candidate.info.id != 43) ||
                                    System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                                continue;
                            }
                            skill = candidate;
                            Pause.sleep(500);
                        }
                    }
                }
            }

            if (System.currentTimeMillis() - skill.startTime >= skill.cooldownMs) {
                if (skill.info.kind == 2) {
                    Downloader.getInstance().useSkill(skill.info.id);
                    Downloader.getInstance().confirmSkill();
                    skill.startTime = System.currentTimeMillis();
                    skill.flashing = true;
                    Pause.sleep(500);
                    return;
                }
                if (leaf != null && leaf.hp > 0 && (monsterId == -1 || leaf.templateId == monsterId) && matchesLootType(leaf.tier, lootTypeFilter)) {
                    if ((skill.info.kind == 1 || skill.info.kind == 3)
                            && (TrigMath.abs(player.x - leaf.pixelX) > skill.x + 30 || TrigMath.abs(player.y - leaf.pixelY) > skill.y + 30)) {
                        // out of skill range: drop the target
                        if (DebugLog2.logMob) DebugLog2.logMob("NGOAI TAM skill=" + skill.info.id + " tam=" + skill.x + "x" + skill.y
                                + " | quai#" + leaf.serial + " lech " + TrigMath.abs(player.x - leaf.pixelX) + "x" + TrigMath.abs(player.y - leaf.pixelY)
                                + " -> bo muc tieu");
                        player.target = null;
                    } else {
                        int rangeX = skill.x;
                        int rangeY = skill.y;
                        targets.removeAllElements();
                        extraTargets.removeAllElements();
                        targets.addElement(leaf);

                        // monsters around the target
                        for (int i = 0; i < Game2.monsters.size() && targets.size() + extraTargets.size() < skill.maxLevelCap; i++) {
                            final ItemEntry2 m2 = (ItemEntry2) Game2.monsters.elementAt(i);
                            if (m2.status == 0 ||
                                    m2.hp <= 0 ||
                                    m2.status == 1 ||
                                    m2.equals(leaf) ||
                                    leaf.pixelX - 100 > m2.pixelX ||
                                    m2.pixelX > leaf.pixelX + 100 ||
                                    leaf.pixelY - 50 > m2.pixelY ||
                                    m2.pixelY > leaf.pixelY + 50 ||
                                    !matchesLootType(m2.tier, lootTypeFilter) ||
                                    MonsterFilter.isIgnored(m2) ||
                                    (monsterId != -1 && m2.templateId != monsterId)) {
                                continue;
                            }
                            targets.addElement(m2);
                        }

                        // hostile players within skill range of the target
                        for (int i = 0; i < Game2.players.size() && targets.size() + extraTargets.size() < skill.maxLevelCap; i++) {
                            final PlayerState scion = (PlayerState) Game2.players.elementAt(i);
                            if (scion.hp <= 0 ||
                                    scion.state == 14 || scion.state == 5 ||
                                    scion.state == 15 ||
                                    !(scion.team == 3 ||
                                            player.team == 3 ||
                                            scion.team == 1 && player.team == 1 ||
                                            player.leaderId >= 0 && player.leaderId == scion.id ||
                                            player.allyId >= 0 && player.allyId == scion.id ||
                                            scion.leaderId == player.id) ||
                                    BotSettings.isExcludedName(scion.nickname) ||
                                    leaf.tileX - rangeX > scion.x || scion.x > leaf.tileX + rangeX ||
                                    leaf.tileY - rangeY > scion.y || scion.y > leaf.tileY + rangeY) {
                                continue;
                            }

                            extraTargets.addElement(scion);
                        }
                        Downloader.getInstance().useSkill(skill.info.id);
                        Downloader.getInstance().sendSkill(targets, new SyncVector(), 1);

                        if (DebugLog2.logMob) {
                            long nowLog = System.currentTimeMillis();
                            DebugLog2.logMob("RADON skill=" + skill.info.id + " cd=" + skill.cooldownMs
                                    + "ms | trung " + targets.size() + "/" + skill.maxLevelCap
                                    + " quai | muc tieu#" + leaf.serial + " hp=" + leaf.hp
                                    + " cach " + TrigMath.distance(player.x, player.y, leaf.pixelX, leaf.pixelY) + "px"
                                    + " lechX=" + TrigMath.abs(player.x - leaf.pixelX) + " lechY=" + TrigMath.abs(player.y - leaf.pixelY)
                                    + " rangeX=" + (skill.x + 30) + " rangeY=" + (skill.y + 30)
                                    + " | nhip that " + (lastRadonTime == 0 ? 0 : nowLog - lastRadonTime) + "ms");
                            lastRadonTime = nowLog;
                        }
                        skill.startTime = System.currentTimeMillis();
                        skill.flashing = true;
                        if (!BotSettings.skipSkillUse) {
                            player.useSkill(Game2.skillKeys[skill.info.id], 0);
                        }

                        lastTargetTime = System.currentTimeMillis();
                        BotSettings.register(this);
                    }
                }
            }
        }
    }

    /** Walks to and picks up all wanted drops within range. */
    public void pickUpItems(int petId) {
        PlayerState player = PlayerState.current();
        if (!isStunned()) {
            itemQueue.removeAllElements();
            int flags = buildFlags(PlayerState.pickNormal, PlayerState.pickRare, PlayerState.pickEpic);

            for (int j = 0; j < Game2.drops.size(); j++) {
                final Movement dropbox = (Movement) Game2.drops.elementAt(j);

                if (dropbox.done) {
                    continue;
                } else if (!(player.jobInfo.type == 1 && dropbox.sprite.id == 218
                        || (BotSettings.isWanted(dropbox.sprite) || dropbox.sprite.id == petId)
                        && (BotSettings.pendingDropCount() > 2 || dropbox.sprite.group == 19 || dropbox.sprite.pickable && BotSettings.hasBuff(dropbox.sprite.id)))) {
                    continue;
                }

                if (isNearMonsterBlocked(flags, dropbox.x, dropbox.y)) {
                    continue;
                } else if (isPlayerNearby(dropbox.x, dropbox.y)) {
                    continue;
                } else if (BotSettings.maxPickupRange < 0 ||
                        TrigMath.distance(player.x, player.y, dropbox.x, dropbox.y) < BotSettings.maxPickupRange) {
                    itemQueue.addElement(dropbox);
                }
            }
            if (itemQueue.size() > 0) {
                long allStart = System.currentTimeMillis();
                if (DebugLog2.logItem) DebugLog2.logItem("NHATDO bat dau " + itemQueue.size() + " mon");
                for (int j = 0; j < itemQueue.size(); ) {
                    long tStart = System.currentTimeMillis();
                    int itemCach = TrigMath.distance(player.x, player.y, ((Movement) itemQueue.elementAt(j)).x, ((Movement) itemQueue.elementAt(j)).y);

                    Movement item = (Movement) itemQueue.elementAt(j);
                    int moveY = GameMap.findFreeY(item.x, item.y);
                    if (TrigMath.distance(player.x, player.y, item.x, moveY) > 40) {
                        PlayerState.moveTo(item.x, moveY);
                    }
                    long tMove = System.currentTimeMillis();
                    player.pickingDrop = item;

                    // up to 4 unanswered pickup requests; stop everything when blocked or dead
                    int tries = 0;
                    int failures = 0;
                    boolean sawReply = false;
                    boolean stopped = false;
                    while (failures < 4 && item.mode != 2 && !item.done) {
                        tries++;
                        long pickStart = System.currentTimeMillis();
                        Downloader.getInstance().pickUpItem(item.type);
                        if (!ThreadSignals.waitFirst()) {
                            if (DebugLog2.logItem) DebugLog2.logItem("NHAT id=" + item.sprite.id + " map#" + item.type
                                    + " lan " + tries + " -> HET 400ms khong hoi dap");
                            if (!isPlayerNearby(player.x, player.y) && player.hp > 0) {
                                failures++;
                                continue;
                            }
                            stopped = true;
                            break;
                        }
                        sawReply = true;
                        if (DebugLog2.logItem) {
                            DebugLog2.logItem("NHAT id=" + item.sprite.id + " map#" + item.type
                                    + " lan " + tries + " -> server bao sau "
                                    + (System.currentTimeMillis() - pickStart) + "ms");
                        }
                        break;
                    }
                    if (stopped) {
                        break;
                    }

                    if (DebugLog2.logItem) {
                        long tDone = System.currentTimeMillis();
                        DebugLog2.logItem("XONG 1 mon id=" + item.sprite.id + " cach " + itemCach + "px"
                                + " | di toi " + (tMove - tStart) + "ms + nhat " + (tDone - tMove)
                                + "ms (" + tries + " lan, " + (sawReply ? "co" : "khong") + " hoi dap)"
                                + " | tong " + (tDone - tStart) + "ms");
                    }
                    item.done = true;
                    item.startTime = System.currentTimeMillis();
                    j++;
                }
                player.target = null;
                if (DebugLog2.logItem) {
                    long allDone = System.currentTimeMillis();
                    DebugLog2.logItem("NHATDO ket thuc | TONG " + (allDone - allStart) + "ms");
                }
            }
        }
    }

    protected static boolean isStunned() {
        PlayerState player = PlayerState.current();
        if (player.hasStatuses) {
            for (int i = 0; i < player.statusEffects.size(); i++) {
                StatusEffect stun = (StatusEffect) player.statusEffects.elementAt(i);
                if (stun != null && stun.buff.type == 12) return true;
            }
        }
        return false;
    }

    private static boolean hasStatusEffect(int id) {
        PlayerState player = PlayerState.current();
        for (int i = 0; i < player.statusEffects.size(); i++) {
            StatusEffect entry = (StatusEffect) player.statusEffects.elementAt(i);
            if (entry != null && entry.buff.code == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds hit entries for the current monster and player targets
     * and stores them on the current player.
     */
    public static void sendAreaSkill(AttackEvent aevent) {
        if (targets.size() > 0 || extraTargets.size() > 0) {
            TargetEntry[] hitTargs = new TargetEntry[targets.size() + extraTargets.size()];
            for (int j = 0; j < targets.size(); j++) {
                hitTargs[j] = new TargetEntry();
                hitTargs[j].source = Game2.attackerSlots[aevent.slot - 1];
                hitTargs[j].monster = (ItemEntry2) targets.elementAt(j);
            }

            for (int j = 0; j < extraTargets.size(); j++) {
                hitTargs[j + targets.size()] = new TargetEntry();
                hitTargs[j + targets.size()].source = Game2.attackerSlots[aevent.slot - 1];
                hitTargs[j + targets.size()].player = (PlayerState) extraTargets.elementAt(j);
            }

            if (hitTargs.length > 1) {

                Point leaf = new Point();
                if (hitTargs[0].monster != null) {
                    leaf = new Point(hitTargs[0].monster.tileX, hitTargs[0].monster.tileY);
                } else if (hitTargs[0].player != null) {
                    leaf = new Point(hitTargs[0].player.x, hitTargs[0].player.y);
                }

                SyncVector points = new SyncVector();
                for (int j = 1; j < hitTargs.length; j++) {
                    if (hitTargs[j].monster != null) {
                        points.addElement(new Point(hitTargs[j].monster.tileX, hitTargs[j].monster.tileY));
                    } else if (hitTargs[j].player != null) {
                        points.addElement(new Point(hitTargs[j].player.x, hitTargs[j].player.y));
                    }
                    if (j > 5) {
                        break;
                    }
                }
                Formation.arrange(points, leaf, true, PlayerState.current().getAttackRadius());
            }
            PlayerState.current().targetEntries = hitTargs;
        }
    }

    protected final void returnToTown() {
        if (GameMap.currentMapId != 22) {
            handleRemap(22, -2, -1, -1);
        } else {
            PlayerState player = PlayerState.current();
            if (player.activeSkill == null) {
                for (int i = 0; i < player.skillSlots.size(); i++) {
                    SkillSlot slot = (SkillSlot) player.skillSlots.elementAt(i);
                    if (slot != null && !slot.isCoolingDown() && slot.info.id >= 67 && slot.info.id <= 72) {
                        Downloader.getInstance().useSkill(slot.info.id);
                        Downloader.getInstance().confirmSkill();
                        Pause.sleep(500);
                        break; // use the first available one
                    }
                }
                Pause.sleep(200);
            } else {
                Game2.sendCommand(12, 3, 0);
                Pause.sleep(500);
            }
        }
    }

    private static PlayerState findNearbyPlayer(PlayerState player) {
        int centerX = player.x;
        int centerY = player.y;
        PlayerState best3 = null;
        PlayerState self = PlayerState.current();
        int minX = centerX - self.getRangeX() - 10;
        int maxX = centerX + self.getRangeX() + 10;
        int minY = centerY - self.getRangeY() - ((self.jobInfo.type == 0 ||
                self.jobInfo.type == 1 ||
                self.jobInfo.type == 3 ||
                self.jobInfo.type == 5) ? 40 : 0);
        int maxY = centerY + self.getRangeY() + ((self.jobInfo.type == 0 ||
                self.jobInfo.type == 1 ||
                self.jobInfo.type == 3 ||
                self.jobInfo.type == 5) ? 40 : 0);

        int best = -1;

        for (int i = 0; i < Game2.players.size(); i++) {
            PlayerState other = (PlayerState) Game2.players.elementAt(i);
            int dx = Math.abs(centerX - other.x);
            int dy = Math.abs(centerY - other.y);
            int dist = dx > dy ? dx : dy;
            if (!(other != null && minX <= other.x && other.x <= maxX && minY <= other.y && other.y <= maxY)) {
                continue;
            }

            if (isInactive(other)) {
                continue;
            }

            if (!isHostile(self, other)) {
                continue;
            } else if (BotSettings.isExcludedName(other.nickname)) {
                continue;
            } else if (Filter.isBlacklisted(other.nickname)) {
                continue;
            }

            if (best != -1 && dist >= best) {
                continue;
            }

            best = dist;
            best3 = other;
        }
        player.playerTarget = best3;
        return best3;
    }

    private static boolean isHostile(PlayerState self, PlayerState other) {
        return other.state != 14 && other.state != 5 && other.state != 15
                && (other.team == 3
                || self.team == 3
                || other.team == 1 && self.team == 1
                || other.team == 5 && self.team == 4
                || other.team == 4 && self.team == 5
                || self.leaderId >= 0 && self.leaderId == other.id
                || self.allyId >= 0 && self.allyId == other.id
                || other.leaderId >= 0 && other.leaderId == self.id);
    }

    private static PlayerState findNearestPlayer() {
        PlayerState player = PlayerState.current();
        PlayerState best = null;
        for (int i = 0; i < Game2.players.size(); i++) {
            PlayerState other = (PlayerState) Game2.players.elementAt(i);
            if (other.hp <= 0 || other.state == 14 ||
                    other.state == 5 || other.state == 15) {
                continue;
            } else if (BotSettings.isExcludedName(other.nickname)) {
                continue;
            } else if (Filter.isBlacklisted(other.nickname)) {
                continue;
            }
            if (GameMap.isBossMap()) {
                if (isHostile(player, other)) {
                    best = other;
                }
            } else {
                best = other;
            }
        }
        player.playerTarget = best;
        return best;
    }

    private static PlayerState findMarkedPlayer() {
        PlayerState player = PlayerState.current();
        PlayerState marked = null;

        for (int i = 0; i < Game2.players.size(); i++) {
            final PlayerState other = (PlayerState) Game2.players.elementAt(i);
            if (other.hp <= 0 || other.state == 14 ||
                    other.state == 5 || other.state == 15) {
                continue;
            } else if (BotSettings.isExcludedName(other.nickname)) {
                continue;
            } else if (Filter.isBlacklisted(other.nickname)) {
                continue;
            } else if (!PkListScreen.containsName(other.nickname)) {
                continue;
            } else {
                marked = other;
            }
        }

        player.playerTarget = marked;
        return marked;
    }

    private static void moveToPlayer(PlayerState target, long delay) {
        if (target == null) {
            return;
        }
        PlayerState self = PlayerState.current();
        PlayerState.moveTo(target.x, GameMap.findFreeY(target.x, target.y));
        self.playerTarget = target;
        Pause.sleep(delay);
    }

    private static boolean hasEffectFor(BuffRef item) {
        PlayerState player = PlayerState.current();

        for (int i = 0; i < player.statusEffects.size(); i++) {
            StatusEffect effect = (StatusEffect) player.statusEffects.elementAt(i);
            if (effect != null && effect.buff.groupId == item.groupKey) {
                return true;
            }
        }

        return false;
    }

    /** Uses the first of items 275-278 whose effect is not active. */
    public static void useBuffItems() {
        if (!hasEffectFor(ItemId.of((short) 275)) && BotSettings.findItem(275) != null) {
            Downloader.getInstance().useItem(BotSettings.findItem(275).index);
            Pause.sleep(200);
            hasEffectFor(ItemId.of((short) 275));
        } else if (!hasEffectFor(ItemId.of((short) 276)) && BotSettings.findItem(276) != null) {
            Downloader.getInstance().useItem(BotSettings.findItem(276).index);
            Pause.sleep(200);
            hasEffectFor(ItemId.of((short) 276));
        } else if (!hasEffectFor(ItemId.of((short) 277)) && BotSettings.findItem(277) != null) {
            Downloader.getInstance().useItem(BotSettings.findItem(277).index);
            Pause.sleep(200);
            hasEffectFor(ItemId.of((short) 277));
        } else if (!hasEffectFor(ItemId.of((short) 278)) && BotSettings.findItem(278) != null) {
            Downloader.getInstance().useItem(BotSettings.findItem(278).index);
            Pause.sleep(200);
            hasEffectFor(ItemId.of((short) 278));
        }
    }

    /** Moves to the monster and attacks it with the attack skill. */
    public static void useAoeOn(ItemEntry2 monster) {
        SyncVector source = new SyncVector();
        if (monster != null && PlayerState.moveTo(monster.tileX, monster.tileY)) {
            PlayerState.current().target = monster;
            source.addElement(PlayerState.current().target);
            SkillSlot skill = PlayerState.current().attackSkill;
            if (System.currentTimeMillis() - skill.startTime >= skill.cooldownMs) {
                skill.startTime = System.currentTimeMillis();
                Downloader.getInstance().sendSkill(source, new SyncVector(), 1);
                skill.flashing = true;
                PlayerState player = PlayerState.current();
                if (!BotSettings.skipSkillUse) {
                    player.useSkill(Game2.skillKeys[skill.info.id], 0);
                }
            }
        }
    }

    /** Follows the selected player and casts a skill on it. */
    protected void followAndCast(int mode) {
        PlayerState self = PlayerState.current();
        if (isStunned() || isSpecialState()) {
            return;
        }
        PlayerState target = self.playerTarget;
        if (target == null && waitingAck) {
            waitingAck = false;
            Downloader.getInstance().setStance(0);
        }

        if (self.playerTarget == null) {
            if (mode == 1) {
                findNearestPlayer();
            } else if (mode == 0) {
                findNearbyPlayer(self);
            } else if (mode == 2 || mode == 3) {
                findMarkedPlayer();
            }

            if (mode == 3 && self.playerTarget == null) {
                castSkill(-1, buildFlags(PlayerState.pickNormal, PlayerState.pickRare, PlayerState.pickEpic));
            }
            return;
        }

        if (pendingSkill == null) {
            return;
        }
        Pause.waitForPlayer(target);
        SkillSlot skill;
        if (mode == 1) {
            skill = PlayerState.current().attackSkill;
        } else {
            skill = pendingSkill;
        }
        if (pendingSkill.isCoolingDown() && mode != 1) {
            if (self.jobInfo.type == 3) {
                for (int i = 0; i < self.skillList.size(); i++) {
                    SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                    if (candidate != null && candidate.info.id == 25
                            && System.currentTimeMillis() - candidate.startTime >= candidate.cooldownMs - 300) {
                        skill = candidate;
                        Pause.sleep(500);
                    }
                    SkillSlot second = (SkillSlot) self.skillList.elementAt(i);
                    if (second != null && second.info.id == 24
                            && System.currentTimeMillis() - second.startTime >= second.cooldownMs) {
                        extraTargets.removeAllElements();
                        extraTargets.addElement(target);
                        skill = second;
                        Downloader.getInstance().useSkill(second.info.id);
                        Downloader.getInstance().sendSkill(new SyncVector(), extraTargets, 2);
                        second.startTime = System.currentTimeMillis();
                        second.flashing = true;
                        if (!BotSettings.skipSkillUse) {
                            self.useSkill(Game2.skillKeys[second.info.id], 0);
                        }
                    }
                }
            }
            if (self.jobInfo.type == 1) {
                for (int i = 0; i < self.skillList.size(); i++) {
                    SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                    if (candidate == null ||
                            candidate.info.id != 7 ||
                            System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                        continue;
                    }
                    skill = candidate;
                    Pause.sleep(500);
                }
            }
            if (self.jobInfo.type == 2) {
                for (int i = 0; i < self.skillList.size(); i++) {
                    SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                    if (candidate == null ||
                            candidate.info.id != 16 ||
                            System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                        continue;
                    }
                    skill = candidate;
                    Pause.sleep(500);
                }
            }
            if (self.jobInfo.type == 4) {
                for (int i = 0; i < self.skillList.size(); i++) {
                    SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                    if (candidate == null ||
                            candidate.info.id != 34 ||
                            System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                        continue;
                    }
                    skill = candidate;
                    Pause.sleep(500);
                }
            }
            if (self.jobInfo.type == 5) {
                for (int i = 0; i < self.skillList.size(); i++) {
                    SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                    if (candidate == null ||
                            candidate.info.id != 43 ||
                            System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                        continue;
                    }
                    skill = candidate;
                    Pause.sleep(500);
                }
            }
            if (self.jobInfo.type == 6) {
                for (int i = 0; i < self.skillList.size(); i++) {
                    SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                    if (candidate == null ||
                            candidate.info.kind != 2 ||
                            (candidate.info.id >= 67 && candidate.info.id <= 72) ||
                            System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                        continue;
                    }
                    skill = candidate;
                    Pause.sleep(500);
                }
            }
        }

        if (skill.info.kind == 2) {
            if (System.currentTimeMillis() - skill.startTime >= skill.cooldownMs) {
                Downloader.getInstance().useSkill(skill.info.id);
                Downloader.getInstance().confirmSkill();
                skill.startTime = System.currentTimeMillis();
                skill.flashing = true;
                Pause.sleep(100);
                return;
            }
        } else {
            if ((skill.info.kind == 1 || skill.info.kind == 3)
                    && (Math.abs(self.x - target.x) > skill.x || Math.abs(self.y - target.y) > skill.y)) {
                // out of range: move closer at most every 300ms
                if (mode != 1 && mode != 2 && mode != 3 && mode != -1) {
                    return;
                }
                if (System.currentTimeMillis() - lastSkillUse >= 300) {
                    moveToPlayer(target, 25);
                    lastSkillUse = System.currentTimeMillis();
                    return;
                }
            }
            useBuffItems();
            if (PkListScreen.containsName(target.nickname) && (mode == 2 || mode == 3)) {
                if (!BotSettings.useLeaderChange) {
                    if (self.team != 3 && target.team != 3) {
                        Downloader.getInstance().setStance(3);
                        waitingAck = true;
                    }
                } else if (PlayerState.current().leaderId != target.id || PlayerState.current().id != target.leaderId) {
                    Downloader.getInstance().changeLeader(target.id);
                }
            }
            int rangeX = skill.x;
            int rangeY = skill.y;
            extraTargets.removeAllElements();
            targets.removeAllElements();
            extraTargets.addElement(target);
            for (int i = 0; i < Game2.players.size() && targets.size() + extraTargets.size() < skill.maxLevelCap; i++) {
                PlayerState other = (PlayerState) Game2.players.elementAt(i);
                if (other.hp > 0 && other.state != 14 && other.state != 5 && other.state != 15
                        && !other.equals(target) && (other.team == 3 || self.team == 3 || other.team == 1 && self.team == 1
                        || self.leaderId >= 0 && self.leaderId == other.id || self.allyId >= 0 && self.allyId == other.id || other.leaderId == self.id)
                        && !BotSettings.isExcludedName(other.nickname) && !Filter.isBlacklisted(other.nickname)
                        && target.x - rangeX <= other.x && other.x <= target.x + rangeX
                        && target.y - rangeY <= other.y && other.y <= target.y + rangeY) {
                    extraTargets.addElement(other);
                }
            }
            for (int i = 0; i < Game2.monsters.size() && targets.size() + extraTargets.size() < skill.maxLevelCap; i++) {
                ItemEntry2 monster = (ItemEntry2) Game2.monsters.elementAt(i);
                if (monster.status != 0 && monster.status != 1 && target.x - 100 <= monster.pixelX
                        && monster.pixelX <= target.x + 100 && target.y - 50 <= monster.pixelY && monster.pixelY <= target.y + 50
                        && matchesLootType(monster.tier, 8)) {
                    targets.addElement(monster);
                }
            }
            Downloader.getInstance().useSkill(skill.info.id);
            Downloader.getInstance().sendSkill(targets, extraTargets, 2);
        }
        if (System.currentTimeMillis() - skill.startTime >= skill.cooldownMs) {
            skill.startTime = System.currentTimeMillis();
            skill.flashing = true;
        }
    }

    static boolean anyMarkedPlayer() {
        for (int i = 0; i < Game2.players.size(); i++) {
            PlayerState player = (PlayerState) Game2.players.elementAt(i);
            if (PkListScreen.containsName(player.nickname)) {
                return true;
            }
        }

        return false;
    }

    private static PlayerState findFollowTarget() {
        PlayerState self = PlayerState.current();
        for (int i = 0; i < Game2.players.size(); i++) {
            PlayerState player = (PlayerState) Game2.players.elementAt(i);
            if (player == null || isInactive(player) || player == PlayerState.current()) {
                continue;
            }

            if (GameMap.isBossMap()) {
                if (!player.isAway() && !Filter.isBlacklisted(player.nickname)
                        && (self.team == 4 && player.team == 5 || self.team == 5 && player.team == 4)) {
                    if (!anyMarkedPlayer()) {
                        PlayerState.current().playerTarget = player;
                        return player;
                    }
                    if (PkListScreen.containsName(player.nickname)) {
                        PlayerState.current().playerTarget = player;
                        return player;
                    }
                }
            } else if (!BotSettings.isExcludedName(player.nickname) && !Filter.isBlacklisted(player.nickname)) {
                if (AttackMode.mode == 2) {
                    if (player.team == 3 || PlayerState.current().id == player.leaderId || player.team == 1) {
                        if (AttackMode.filterMode == 1) {
                            if (AttackMode.sortMode == 1) {
                                if (PkListScreen.containsName(player.nickname) && isNearPlayer(player)) {
                                    PlayerState.current().playerTarget = player;
                                    return player;
                                }
                            } else if (PkListScreen.containsName(player.nickname)) {
                                PlayerState.current().playerTarget = player;
                                return player;
                            }
                        } else {
                            if (AttackMode.sortMode != 1) {
                                PlayerState.current().playerTarget = player;
                                return player;
                            }
                            if (isNearPlayer(player)) {
                                PlayerState.current().playerTarget = player;
                                return player;
                            }
                        }
                    }
                } else if (AttackMode.filterMode == 1) {
                    if (AttackMode.sortMode == 1) {
                        if (PkListScreen.containsName(player.nickname) && isNearPlayer(player)) {
                            PlayerState.current().playerTarget = player;
                            return player;
                        }
                    } else if (PkListScreen.containsName(player.nickname)) {
                        PlayerState.current().playerTarget = player;
                        return player;
                    }
                } else {
                    if (AttackMode.sortMode != 1) {
                        PlayerState.current().playerTarget = player;
                        return player;
                    }
                    if (isNearPlayer(player)) {
                        PlayerState.current().playerTarget = player;
                        return player;
                    }
                }
            }
        }

        return null;
    }

    private static boolean isNearPlayer(PlayerState target) {
        PlayerState self = PlayerState.current();
        int x = self.x;
        int y = self.y;
        int minX = x - self.getRangeX();
        int maxX = x + self.getRangeX();
        int minY = y - self.getRangeY();
        int maxY = y + self.getRangeY();
        int best = -1;
        int dx = Math.abs(x - target.x);
        int dy = Math.abs(y - target.y);
        int dist = dx > dy ? dx : dy;
        return target != null && minX <= target.x && target.x <= maxX && minY <= target.y && target.y <= maxY && (best == -1 || dist < best);
    }

    private static boolean isWithin50(PlayerState first, PlayerState second) {
        return Math.abs(first.x - second.x) <= 50 && Math.abs(first.y - second.y) <= 50;
    }

    protected static boolean isSpecialState() {
        PlayerState player = PlayerState.current();
        if (player.hasStatuses) {
            for (int i = 0; i < player.statusEffects.size(); i++) {
                StatusEffect stun = (StatusEffect) player.statusEffects.elementAt(i);
                if (stun != null && stun.buff.type == 10 && stun.buff.code == 14) {
                    return true;
                }
            }
        }

        return false;
    }

    protected final void tickFollow() {
        PlayerState self = PlayerState.current();
        if (self.level >= AttackMode.levelThreshold && AttackMode.autoBuff
                && System.currentTimeMillis() - lastPotionTime >= 1500 && BotSettings.findItem(257) != null) {
            lastPotionTime = System.currentTimeMillis();
            Downloader.getInstance().useItem(BotSettings.findItem(257).index);
        }
        if (isStunned() || isSpecialState()) {
            return;
        }
        PlayerState target = self.playerTarget;

        extraTargets.removeAllElements();
        targets.removeAllElements();

        if (target == null) {
            if (PlayerState.current().team == 3 && AttackMode.mode != 3) {
                Downloader.getInstance().setStance(0);
            }

            PlayerState found = findFollowTarget();
            if (found == null && AttackMode.idleAction == 0) {
                castSkill(-1, buildFlags(PlayerState.pickNormal, PlayerState.pickRare, PlayerState.pickEpic));
                return;
            }
            Pause.waitForPlayer(found);
            if (AttackMode.sortMode == 0) {
                moveToPlayer(found, 10);
            }
            return;
        }

        if (AttackMode.sortMode == 1 && !isNearPlayer(target)) {
            self.playerTarget = null;
            return;
        }
        if (Filter.isBlacklisted(target.nickname)) {
            self.playerTarget = null;
            return;
        }
        if (AttackMode.filterMode == 1 && !PkListScreen.containsName(target.nickname)) {
            self.playerTarget = null;
            return;
        }

        if (System.currentTimeMillis() - lastSkillUse >= BotSettings.retargetInterval && AttackMode.sortMode == 0) {
            moveToPlayer(target, BotSettings.moveDelay);
            lastSkillUse = System.currentTimeMillis();
        }

        SkillSlot skill;
        if (PlayerState.advancedSkills) {
            skill = pendingSkill;
        } else {
            skill = PlayerState.current().attackSkill;
        }

        if (skill == null) {
            return;
        }

        if (skill.isCoolingDown()) {
            if (BotSettings.hasBuff(545) && PlayerState.quickSkillEnabled && PlayerState.current().activeSkill == null) {
                for (int i = 0; i < self.skillList.size(); i++) {
                    SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                    if (candidate == null ||
                            candidate.info.id < 67 ||
                            candidate.info.id > 72 ||
                            System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                        continue;
                    }
                    skill = candidate;
                    Pause.sleep(500);
                }
            }

            if (PlayerState.advancedSkills) {

                if (self.jobInfo.type == 3) {
                    for (int i = 0; i < self.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                        if (candidate == null ||
                                candidate.info.id != 24 ||
                                System.currentTimeMillis() - candidate.startTime < candidate.cooldownMs) {
                            continue;
                        }
                        extraTargets.removeAllElements();
                        extraTargets.addElement(target);
                        skill = candidate;
                        Downloader.getInstance().useSkill(candidate.info.id);
                        Downloader.getInstance().sendSkill(new SyncVector(), extraTargets, 2);
                        candidate.startTime = System.currentTimeMillis();
                        candidate.flashing = true;
                        if (!BotSettings.skipSkillUse) {
                            self.useSkill(Game2.skillKeys[candidate.info.id], 0);
                        }
                    }
                }

                if (self.jobInfo.type == 6) {
                    for (int i = 0; i < self.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                        if (candidate == null ||
                                candidate.info.kind != 2 ||
                                (candidate.info.id >= 67 && candidate.info.id <= 72) ||
                                System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                            continue;
                        }
                        skill = candidate;
                        Pause.sleep(500);
                    }
                }
                if (self.jobInfo.type == 4) {
                    for (int i = 0; i < self.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                        if (candidate == null ||
                                candidate.info.kind != 2 ||
                                candidate.info.kind == 31 ||
                                (candidate.info.id >= 67 && candidate.info.id <= 72) ||
                                System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                            continue;
                        }
                        skill = candidate;
                        Pause.sleep(500);
                    }
                }
                if (self.jobInfo.type == 3) {
                    for (int i = 0; i < self.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                        if (candidate == null ||
                                candidate.info.id != 25 ||
                                System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                            continue;
                        }
                        skill = candidate;
                        Pause.sleep(500);
                    }
                }
                if (self.jobInfo.type == 2) {
                    for (int i = 0; i < self.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                        if (candidate == null ||
                                (candidate.info.id != 13 && candidate.info.id != 16) ||
                                System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                            continue;
                        }
                        skill = candidate;
                        Pause.sleep(500);
                    }
                }
                if (self.jobInfo.type == 1) {
                    for (int i = 0; i < self.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                        if (candidate == null ||
                                (candidate.info.id != 7 && candidate.info.id != 6) ||
                                System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                            continue;
                        }
                        skill = candidate;
                        Pause.sleep(500);
                    }
                }
                if (self.jobInfo.type == 5) {
                    for (int i = 0; i < self.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                        if (candidate == null ||
                                (candidate.info.id != 42 && candidate.info.id != 43) ||
                                System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                            continue;
                        }
                        skill = candidate;
                        Pause.sleep(500);
                    }
                }
            } else {
                if (self.jobInfo.type == 2) {
                    for (int i = 0; i < self.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                        if (candidate == null ||
                                candidate.info.id != 16 ||
                                System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                            continue;
                        }
                        skill = candidate;
                        Pause.sleep(500);
                    }
                }
                if (self.jobInfo.type == 6) {
                    for (int i = 0; i < self.skillList.size(); i++) {
                        SkillSlot candidate = (SkillSlot) self.skillList.elementAt(i);
                        if (candidate == null ||
                                (candidate.info.id != 51 && candidate.info.id != 52) ||
                                System.currentTimeMillis() - candidate.startTime < (candidate.cooldownMs - 300)) {
                            continue;
                        }
                        skill = candidate;
                        Pause.sleep(500);
                    }
                }
            }
        }

        int rangeX = skill.x;
        int rangeY = skill.y;
        if (skill.info.kind == 2) {
            Downloader.getInstance().useSkill(skill.info.id);
            Downloader.getInstance().confirmSkill();
            skill.startTime = System.currentTimeMillis();
            skill.flashing = true;
            if (!BotSettings.skipSkillUse) {
                self.useSkill(Game2.skillKeys[skill.info.id], 0);
            }
            Pause.sleep(500);
            return;
        }

        if (!GameMap.isBossMap()) {
            switch (AttackMode.mode) {
                case 0:
                    if (PlayerState.current().leaderId != target.id || PlayerState.current().id != target.leaderId) {
                        Downloader.getInstance().changeLeader(target.id);
                        break;
                    }
                    if (PlayerState.current().team != 3 || target.team != 3) {
                        Downloader.getInstance().setStance(3);
                    }
                    break;
                case 1:
                    if (PlayerState.current().team != 3 || target.team != 3) {
                        Downloader.getInstance().setStance(3);
                    }
                    break;
                case 3:
                    if (PlayerState.current().team != 3) {
                        Downloader.getInstance().setStance(3);
                    }
                    break;
                default:
                    break;
            }
        }

        extraTargets.removeAllElements();
        extraTargets.addElement(target);
        PlayerState other;
        if (AttackMode.filterMode == 1) {
            if (AttackMode.sortMode != 1) {
                for (int i = 0; i < Game2.players.size() && extraTargets.size() < skill.maxLevelCap; i++) {
                    other = (PlayerState) Game2.players.elementAt(i);
                    if (other.hp > 0 && other.state != 14 && other.state != 5 && other.state != 15 && !other.equals(target) && (other.team == 3 || self.team == 3 || other.team == 1 && self.team == 1 || self.leaderId >= 0 && self.leaderId == other.id || self.allyId >= 0 && self.allyId == other.id) && !BotSettings.isExcludedName(other.nickname) && !Filter.isBlacklisted(other.nickname) && PkListScreen.containsName(other.nickname)) {
                        extraTargets.addElement(other);
                    }
                }
            } else {
                for (int i = 0; i < Game2.players.size() && extraTargets.size() < skill.maxLevelCap; i++) {
                    other = (PlayerState) Game2.players.elementAt(i);
                    if (other.hp > 0 && other.state != 14 && other.state != 5 && other.state != 15 && !other.equals(self) && (other.team == 3 || self.team == 3 || other.team == 1 && self.team == 1 || self.leaderId >= 0 && self.leaderId == other.id || self.allyId >= 0 && self.allyId == other.id) && !BotSettings.isExcludedName(other.nickname) && !Filter.isBlacklisted(other.nickname) && isNearPlayer(other) && PkListScreen.containsName(other.nickname)) {
                        extraTargets.addElement(other);
                    }
                }
                for (int i = 0; i < Game2.players.size() && extraTargets.size() < skill.maxLevelCap; i++) {
                    other = (PlayerState) Game2.players.elementAt(i);
                    if (other.hp > 0 && other.state != 14 && other.state != 5 && other.state != 15 && !other.equals(target) && !BotSettings.isExcludedName(other.nickname) && !Filter.isBlacklisted(other.nickname) && isWithin50(other, target)) {
                        extraTargets.addElement(other);
                    }
                }
            }
        } else if (AttackMode.sortMode != 1) {
            for (int i = 0; i < Game2.players.size() && extraTargets.size() < skill.maxLevelCap; i++) {
                other = (PlayerState) Game2.players.elementAt(i);
                if (other.hp > 0 && other.state != 14 && other.state != 5 && other.state != 15 && !other.equals(target) && (other.team == 3 || self.team == 3 || other.team == 1 && self.team == 1 || self.leaderId >= 0 && self.leaderId == other.id || self.allyId >= 0 && self.allyId == other.id) && !BotSettings.isExcludedName(other.nickname) && !Filter.isBlacklisted(other.nickname) && target.x - rangeX <= other.x && other.x <= target.x + rangeX && target.y - rangeY <= other.y && other.y <= target.y + rangeY) {
                    extraTargets.addElement(other);
                }
            }
            for (int i = 0; i < Game2.players.size() && extraTargets.size() < skill.maxLevelCap; i++) {
                other = (PlayerState) Game2.players.elementAt(i);
                if (other.hp > 0 && other.state != 14 && other.state != 5 && other.state != 15 && !other.equals(target) && !BotSettings.isExcludedName(other.nickname) && !Filter.isBlacklisted(other.nickname) && isWithin50(other, target)) {
                    extraTargets.addElement(other);
                }
            }
        } else {
            for (int i = 0; i < Game2.players.size() && extraTargets.size() < skill.maxLevelCap; i++) {
                other = (PlayerState) Game2.players.elementAt(i);
                if (other.hp > 0 && other.state != 14 && other.state != 5 && other.state != 15 && !other.equals(self) && (other.team == 3 || self.team == 3 || other.team == 1 && self.team == 1 || self.leaderId >= 0 && self.leaderId == other.id || self.allyId >= 0 && self.allyId == other.id) && !BotSettings.isExcludedName(other.nickname) && !Filter.isBlacklisted(other.nickname) && isNearPlayer(other)) {
                    extraTargets.addElement(other);
                }
            }
            for (int i = 0; i < Game2.players.size() && extraTargets.size() < skill.maxLevelCap; i++) {
                other = (PlayerState) Game2.players.elementAt(i);
                if (other.hp > 0 && other.state != 14 && other.state != 5 && other.state != 15 && !other.equals(target) && !BotSettings.isExcludedName(other.nickname) && !Filter.isBlacklisted(other.nickname) && isWithin50(other, target)) {
                    extraTargets.addElement(other);
                }
            }
        }

        if (extraTargets.size() > 0 && System.currentTimeMillis() - skill.startTime >= skill.cooldownMs) {
            Downloader.getInstance().useSkill(skill.info.id);
            Downloader.getInstance().sendSkill(new SyncVector(), extraTargets, 2);
            skill.startTime = System.currentTimeMillis();
            skill.flashing = true;
            if (!BotSettings.skipSkillUse) {
                self.useSkill(Game2.skillKeys[skill.info.id], 0);
            }
        }
    }

    /** Returns true if a queued monster that the flags exclude is near the position. */
    private boolean isNearMonsterBlocked(int flags, int x, int y) {
        if ((flags & 6) == 6) {
            return false;
        }

        for (int i = 0; i < monsterQueue.size(); i++) {
            ItemEntry2 monster = (ItemEntry2) monsterQueue.elementAt(i);

            if (!(monster.tier != 0 && monster.hp > 0 && monster.status != 0)) {
                monsterQueue.removeElement(monster);
                i--;
                continue;
            }

            boolean blockedByType = false;

            if (monster.tier == 3) {
                blockedByType = false;
            } else if (monster.urgent && (flags & 6) != 6) {
                blockedByType = true;
            } else if ((monster.tier == 1 && (flags & 2) == 0) || (monster.tier == 2 && (flags & 4) == 0)) {
                blockedByType = true;
            }

            if (!blockedByType) {
                continue;
            }

            if (TrigMath.abs(x - monster.pixelX) > 200) {
                continue;
            } else if (TrigMath.abs(y - monster.pixelY) > 100) {
                continue;
            }

            return true;
        }

        return false;
    }

    public final boolean canAttackMonster(int dropFlags, ItemEntry2 monster) {
        return !isNearMonsterBlocked(dropFlags, monster.tileX, monster.tileY) && !isPlayerNearby(monster.tileX, monster.tileY);
    }

    // set when a tracked player blocks a position
    private boolean blockedByPlayer;

    private boolean isPlayerNearby(int x, int y) {
        if (PlayerState.avoidPlayers) {
            for (int i = 0; i < nearbyPlayers.size(); i++) {
                final PlayerState player = (PlayerState) nearbyPlayers.elementAt(i);
                if (isInactive(player)) {
                    continue;
                } else if (TrigMath.abs(x - player.x) > 300) {
                    continue;
                } else if (TrigMath.abs(y - player.y) > 300) {
                    continue;
                }
                blockedByPlayer = true;
                return true;
            }
            return false;
        }

        return false;
    }

    /** Walks the configured spawn points, one full pass at most, until one has an attackable monster. */
    protected final void chaseMonster(int flags, boolean allowRotation) {
        blockedByPlayer = false;
        if (BotSettings.spawnIndex < 0 || BotSettings.spawnIndex >= BotSettings.spawnXs[GameMap.currentMapId].size()) {
            BotSettings.spawnIndex = 0;
        }

        for (; ; ) {
            int spawnX = (Integer) BotSettings.spawnXs[GameMap.currentMapId].elementAt(BotSettings.spawnIndex);
            int spawnY = (Integer) BotSettings.spawnYs[GameMap.currentMapId].elementAt(BotSettings.spawnIndex);

            ItemEntry2 monster = findMonsterInRange(spawnX, spawnY);
            if (!isNearMonsterBlocked(flags, spawnX, spawnY) && !isPlayerNearby(spawnX, spawnY) && monster != null && !isNearMonsterBlocked(flags, monster.tileX, monster.tileY)) {
                prevX = PlayerState.current().x;
                prevY = PlayerState.current().y;
                PlayerState.moveTo(spawnX, spawnY);
                PlayerState.current().target = monster;

                Downloader.getInstance().attackMonster(monster.serial);
                BotSettings.register(this);
                Pause.sleep(50);
                return;
            }
            Pause.sleep(50);

            if (++BotSettings.spawnIndex == BotSettings.spawnXs[GameMap.currentMapId].size()) {
                BotSettings.spawnIndex = 0;
                if (PlayerState.spawnRotation && allowRotation && !blockedByPlayer) {
                    rotateSpawns();
                }
                return;
            }
        }
    }

    private void rotateSpawns() {
        if (DebugLog2.logMap) {
            DebugLog2.logMap("KHU3 het quai -> xoay khu | " + DebugLog2.describeCharacter()
                    + " CD con " + getZoneWaitTime() + "ms");
        }
        if (BotSettings.useChannelRotation) {
            int newHeading = BotSettings.channelList[BotSettings.alternateIndex];
            if (GameMap.borderStyleA != newHeading) {
                switchToZone(newHeading);
                return;
            }
            BotSettings.alternateIndex++;
            if (BotSettings.alternateIndex >= BotSettings.channelList.length) {
                BotSettings.alternateIndex = 0;
            }
        } else {
            switchToEmptyZone(GameMap.borderStyleA);
        }
    }

    protected static ItemEntry2 findMonsterInRange(int centerX, int centerY) {
        ItemEntry2 best = null;
        PlayerState self = PlayerState.current();
        int minX = centerX - self.getRangeX() - 10;
        int maxX = centerX + self.getRangeX() + 10;
        int minY = centerY - self.getRangeY() - ((self.jobInfo.type == 0 ||
                self.jobInfo.type == 1 ||
                self.jobInfo.type == 3 ||
                self.jobInfo.type == 5) ? 40 : 0);
        int maxY = centerY + self.getRangeY();

        if (maxY > centerY + 30) {
            maxY = centerY + 30;
        }

        int best3 = -1;

        for (int j = 0; j < Game2.monsters.size(); j++) {
            ItemEntry2 ir = (ItemEntry2) Game2.monsters.elementAt(j);
            int dx = Math.abs(centerX - ir.tileX);
            int dy = Math.abs(centerY - ir.tileY);
            int dist = dx > dy ? dx : dy;
            if (minX <= ir.tileX && ir.tileX <= maxX && minY <= ir.tileY && ir.tileY <= maxY && ir.status != 0 && ir.status != 1 && (best3 == -1 || dist < best3)) {
                best = ir;
                best3 = dist;
            }
        }

        return best;
    }

    private static boolean matchesMonsterId(ItemEntry2 monster, int monsterId) {
        if (monster.templateId == 202 && monster.status == 8 || monster.templateId == 225) {
            return false;
        }
        return monsterId < 0 || monster.templateId == monsterId;
    }

    private static boolean matchesLootType(int monsterKind, int flags) {
        if (flags < 0) {
            return true;
        } else if (monsterKind == 0 && (flags & 1) > 0) {
            return true;
        } else if (monsterKind == 1 && (flags & 2) > 0) {
            return true;
        } else if (monsterKind == 2 && (flags & 4) > 0) {
            return true;
        } else if (monsterKind == 3 && (flags & 8) > 0) {
            return true;
        }
        return false;
    }

    protected ItemEntry2 selectTarget(PlayerState player, int specificMonsterId, int lootTypeFilter, PlayerState partyLeader, boolean allowRotation) {
        if (BotSettings.useSpawnRoute && BotSettings.spawnXs[GameMap.currentMapId].size() > 0) {
            chaseMonster(lootTypeFilter, allowRotation);
            return findMonsterInRange(player.x, player.y);
        }

        int fromY = player.y;
        int fromX = player.x;

        ItemEntry2 best = null;
        int bestScore = -1;
        int bestDist = -1;
        int bestRawX = -1;
        SyncVector monsters = Game2.monsters;

        for (int j = 0; j < monsters.size(); j++) {

            final ItemEntry2 ir = (ItemEntry2) monsters.elementAt(j);
            if (ir == null || ir.hp <= 0 || ir.status == 0 || ir.status == 1) {
                continue;
            } else if (!matchesMonsterId(ir, specificMonsterId)) {
                continue;
            } else if (!matchesLootType(ir.tier, lootTypeFilter)) {
                continue;
            } else if (MonsterFilter.isIgnored(ir)) {
                continue;
            } else if (partyLeader != null && partyLeader.id != PlayerState.current().id && TrigMath.distance(ir.pixelX, ir.pixelY, partyLeader.x, partyLeader.y) > 1000) {
                continue;
            } else if (isNearMonsterBlocked(lootTypeFilter, ir.tileX, ir.tileY)) {
                continue;
            } else if (isPlayerNearby(ir.tileX, ir.tileY)) {
                continue;
            }

            if (isZoneBlocked()) {
                if (getTargetZone() == 157 || getTargetZone() == 158 || getTargetZone() == 159) {
                    if (ir.urgent) {
                        best = ir;
                        break;
                    }
                    continue;
                }
                // lowest tier first, then topmost, then leftmost
                if (bestDist == -1 ||
                        ir.tier < bestScore ||
                        ir.pixelY < bestDist ||
                        ir.pixelY == bestDist && ir.pixelX < bestRawX) {
                    bestScore = ir.tier;
                    bestDist = ir.pixelY;
                    bestRawX = ir.pixelX;
                    best = ir;
                }
            } else {
                if (BotSettings.maxRangeFromAnchor != -1 && TrigMath.distance(BotSettings.anchorX, BotSettings.anchorY, ir.pixelX, ir.pixelY) > BotSettings.maxRangeFromAnchor) {
                    continue;
                }

                int count = 0;
                PlayerState self = PlayerState.current();
                int rx = self.getRangeX();
                int ry = self.getRangeY();

                for (int j2 = 0; j2 < monsters.size(); j2++) {
                    ItemEntry2 other = (ItemEntry2) monsters.elementAt(j2);
                    if (other == null || other.hp <= 0 || other.status == 0 || other.status == 1) {
                        continue;
                    } else if (MonsterFilter.isIgnored(other)) {
                        continue;
                    } else if (TrigMath.abs(other.tileX - ir.tileX) <= rx && TrigMath.abs(other.tileY - ir.tileY) <= ry) {
                        count++;
                    }
                }

                if (count > 15) count = 15;

                // tier in the high bits, nearby monster count in the low 4 bits
                int score = (ir.tier << 4) | (count & 0x0F);

                int dist;

                if (partyLeader != null && partyLeader.id != PlayerState.current().id) {
                    dist = TrigMath.distance(partyLeader.x, partyLeader.y, ir.pixelX, ir.pixelY);
                } else {
                    dist = TrigMath.distance(fromX, fromY, ir.pixelX, ir.pixelY);
                }

                if (score > bestScore || score == bestScore && dist < bestDist) {
                    bestScore = score;
                    bestDist = dist;
                    best = ir;
                }
            }
        }

        ItemEntry2 rawTarget = best;
        if (best != null) {
            best = TargetSelector.selectTarget(this, best, player, specificMonsterId, lootTypeFilter, partyLeader);
        }

        if (DebugLog2.logMob) {
            if (best != null) {
                DebugLog2.logMob("CHON quai#" + best.serial
                        + " tpl=" + best.templateId + " loai=" + best.tier
                        + " hp=" + best.hp + "/" + best.maxHp
                        + " tai (" + best.tileX + "," + best.tileY + ")"
                        + " cach " + TrigMath.distance(fromX, fromY, best.pixelX, best.pixelY) + "px"
                        + " | diem goc=" + bestScore
                        + " (cum goc=" + (bestScore & 0x0F) + ")"
                        + " | V8 doi muc tieu: " + (rawTarget == best ? "khong" : "CO (goc quai#" + rawTarget.serial + ")")
                        + " | V8 diem=" + TargetSelector.lastIndex
                        + " cum=" + TargetSelector.lastCount
                        + " ly do=" + TargetSelector.lastReason
                        + " | song/tong=" + DebugLog2.countActiveMonsters() + "/" + monsters.size());
            } else {
                DebugLog2.logMob("CHON khong ra quai | song/tong=" + DebugLog2.countActiveMonsters()
                        + "/" + monsters.size() + " | " + DebugLog2.describeCharacter());
            }
        }

        if (best != null) {
            if (GameMap.isSpecialMap(GameMap.currentMapId)) {
                if (!best.urgent) {
                    attackTarget(best);
                    return best;
                }
                return null;
            }
            attackTarget(best);
            return best;
        }

        if (System.currentTimeMillis() - lastTargetTime >= 1000 && !hasMonsterNear()) {
            if (isZoneBlocked()) {
                if (!isMasterActive()) {
                    int entry = GameMap.nextChainMap(GameMap.currentMapId);
                    if (entry >= 0) targetZone = entry;
                    lastY = -1;
                    lastX = -1;
                }
            } else if (allowRotation && PlayerState.spawnRotation && !blockedByPlayer && isZoneReady()) {
                rotateSpawns();
            }
        }
        return null;
    }

    /** True if the current player is the first party member. */
    public static boolean isPartyLeader() {
        return Game2.partyMembers.size() > 0 && ((PartyMember) Game2.partyMembers.firstElement()).id == PlayerState.current().id;
    }

    protected final void attackTarget(ItemEntry2 target) {
        if (target == null) {
            return;
        }

        int destX = target.pixelX;
        int destY = target.pixelY;
        PlayerState player = PlayerState.current();

        // fixed stand positions for some monsters on maps 35 and 37
        if (GameMap.currentMapId == 35) {
            if (target.pixelX == 1428 && target.pixelY == 528) {
                destX = 1452;
                destY = 552;
            } else if (target.pixelX == 1284 && target.pixelY == 528) {
                destX = 1308;
                destY = 552;
            } else if (target.pixelX == 1836 && target.pixelY == 648) {
                destX = 1812;
                destY = 672;
            }
        } else if (GameMap.currentMapId == 37) {
            if ((target.pixelX == 876 || target.pixelX == 900) && target.pixelY == 408) {
                destX = 900;
                destY = 432;
            } else if ((target.pixelX == 828 || target.pixelX == 852) && target.pixelY == 360) {
                destX = 852;
                destY = 384;
            } else if ((target.pixelX == 924 || target.pixelX == 876) && target.pixelY == 624) {
                destX = 924;
                destY = 648;
            } else if ((target.pixelX == 732 && target.pixelY == 600) || (target.pixelX == 756 && target.pixelY == 576)) {
                destX = 756;
                destY = 600;
            }
        }

        int fromX = player.x;
        int fromY = player.y;
        int move = TrigMath.distance(fromX, fromY, target.tileX, target.tileY);
        long t0 = System.currentTimeMillis();
        if (PlayerState.canTeleportTo(destX, destY)) {
            long tMove = System.currentTimeMillis();
            prevX = lastX;
            prevY = lastY;
            lastX = player.x;
            lastY = player.y;
            player.target = target;
            Pause.sleep(BotSettings.teleportDelay);
            if (DebugLog2.logMob) {
                DebugLog2.logMob("APSAT quai#" + target.serial + " tpl=" + target.templateId
                        + " (" + fromX + "," + fromY + ")->(" + player.x + "," + player.y + ")"
                        + " cach " + move + "px"
                        + " | move " + (tMove - t0) + "ms + tele_quai " + BotSettings.teleportDelay + "ms");
            }
            return;
        }
        if (DebugLog2.logMob) {
            DebugLog2.logMob("APSAT HONG quai#" + target.serial + " tpl=" + target.templateId
                    + " tai (" + target.tileX + "," + target.tileY + ") cach " + move + "px -> bo muc tieu");
        }
        player.target = null;
    }
}
