package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class CombatController {

    public CombatController linkedBot;

    public static SyncVector attackTargets = new SyncVector();
    public static SyncVector supportTargets = new SyncVector();
    public static SyncVector pickupItems = new SyncVector();

    private static boolean loadingMap    = false;
    private static long    loadingMapTime = 0;
    private static boolean loadingMapError = false;
    private static long    loadingErrorTime = 0;

    public static SyncVector priorityMobs    = new SyncVector();
    public static SyncVector priorityPlayers = new SyncVector();

    protected long lastTargetTime = 0;

    private static boolean sessionActive = false;
    private static long    sessionStart  = 0;
    private static int     sessionLimit  = 0;
    private static int     sessionTracker = 0;

    public int mapFlag;
    public long lastHitTime;
    public long startTime;
    private long lastSwitchTime;

    public static volatile long lastCallTime = 0;
    public static volatile boolean forceWait = false;

    private static long lastSentTime = 0;

    private static long lastRadonTime = 0;

    private byte packetType;
    private ByteArrayInputStream inputBuffer;
    private DataInputStream dataReader;
    private boolean waitingSwap;
    private long lastCheckTime;
    private static long lastMoveTime = 0;

    private static int lastMapId = -999;

    private static int pendingMap = -1;
    private static int mapTryCount = 0;
    private static boolean mapFailed = false;

    private boolean blockedFlag;

    public static synchronized void startSession(int maxMobs) {
        if (sessionActive) {
            if (sessionLimit <= 0 && maxMobs > 0) sessionLimit = maxMobs;
            return;
        }
        sessionActive = true;
        sessionStart  = System.currentTimeMillis();
        sessionLimit  = maxMobs;
        sessionTracker++;
    }

    public static synchronized void resetSession() {
        sessionActive = false;
        sessionStart  = 0;
        sessionLimit  = 0;
        sessionTracker++;
    }

    public static synchronized int getSessionId()      { return sessionActive ? sessionTracker : -1; }
    public static synchronized long getSessionStart(int id) { return (sessionActive && sessionTracker == id) ? sessionStart : 0; }
    public static synchronized int getSessionTarget(int id) { return (sessionActive && sessionTracker == id) ? sessionLimit : 0; }

    public static synchronized boolean stopSessionFor(int id) {
        if (!sessionActive || sessionTracker != id) return false;
        resetSession();
        return true;
    }

    public final void setPacketType(byte b) { this.packetType = b; }

    public final void setInputData(byte[] data) {
        this.inputBuffer = new ByteArrayInputStream(data);
        this.dataReader  = new DataInputStream(inputBuffer);
    }

    protected final void applyPacketDelay() {
        try {
            switch (packetType) {
                case 4: case 60: case 61: {
                    if (GameCharacter.current().id == dataReader.readInt()) {
                        int mpLoss = CombatTimer.getAndClear();
                        if (mpLoss > 0) {
                            GameCharacter chr = GameCharacter.current();
                            chr.mp -= mpLoss;
                            if (chr.mp < 0) chr.mp = 0;
                        }
                    }
                    return;
                }
                default:
                    return;
            }
        } catch (Exception e) {
            return;
        }
    }

    public void prepareForZone() {
        NetDebugLog.logAutoStart(this);
        BotActions.actionCount++;
        this.pendingZone = -1;
        this.currentZone = -1;
        this.linkedBot   = null;
        pendingSkill = GameCharacter.current().mainSkill;

        if (!(this instanceof PassiveBot))
            HudState.reset();

        BotActions.spawnIndex = -1;
        BotActions.cycleIndex = 0;
        this.mapFlag      = GameCharacter.current().mapFlag;
        this.lastHitTime  = GameCharacter.current().clock;
        this.startTime    = System.currentTimeMillis();
        CombatController.resetSession();
        CombatController.resetLoadState();
        this.hasTarget    = false;
        onPrepare();
    }

    protected void onPrepare() {}

    public final int buildFlags(boolean a, boolean ba, boolean bl) {
        if (isMapBlocked()) return -1;
        int flags = 0;
        if (a)  flags = 1;
        if (ba) flags |= 2;
        if (bl) flags |= 4;
        return flags;
    }

    public static void queueMobTarget(MapMarker mob) {
        boolean isBoss = mob.boss;
        boolean eliteCheck = mob.status != 0 && mob.type != 3 && mob.maxHp != mob.info().hpScale;
        if (!isBoss && !eliteCheck) return;

        if (!mob.boss && mob.type == 0) {
            if (mob.maxHp == 10 * mob.info().hpScale) {
                mob.type = 1;
            } else if (mob.maxHp == 100 * mob.info().hpScale || mob.template == 89) {
                mob.type = 2;
            } else {
                return;
            }
        }

        if (!priorityMobs.contains(mob))
            priorityMobs.addElement(mob);
    }

    public static void removeMobTarget(MapMarker mob) {
        priorityMobs.removeElement(mob);
    }

    public static void clearMobTargets() {
        priorityMobs.removeAllElements();
    }

    public static void queuePlayerTarget(GameCharacter target) {
        if (target == GameCharacter.current()) return;

        if (priorityPlayers.contains(target)) {
            boolean keepCheck = target.pkMode == 3 || target.duelId == GameCharacter.current().id;
            if (!keepCheck)
                priorityPlayers.removeElement(target);
        } else {
            boolean addCheck = target.pkMode == 3 || target.duelId == GameCharacter.current().id;
            if (addCheck)
                priorityPlayers.addElement(target);
        }
    }

    public static void clearPlayerTargets() {
        priorityPlayers.removeAllElements();
    }

    protected static boolean isPlayerSafe() {
        return isSafeState(GameCharacter.current());
    }

    public static boolean isSafeState(GameCharacter t) {
        return t.hp <= 0 || t.state == 14 || t.state == 5;
    }

    public int pendingZone;
    public int currentZone;
    public int playerX;
    public int playerY;
    public boolean hasTarget;
    public boolean paused;
    public static SkillSlot pendingSkill;
    private int prevX;
    private int prevY;

    public int getPendingZone()  { return this.pendingZone; }
    public int getCurrentZone()  { return this.currentZone;  }
    public boolean isMapBlocked() { return WorldMap.isBlockedZone(getPendingZone()); }
    public int getPlayerX()      { return this.playerX; }
    public int getPlayerY()      { return this.playerY; }

    public boolean shouldFollowLeader() {
        return this instanceof AssistBot2
            && ((AssistBot2) this).followLeader
            && hasTarget
            && GameCharacter.partyMode
            && GameState.partyMembers.size() > 0
            && !isLeaderActive();
    }

    public long getLastTargetTime() {
        return lastTargetTime;
    }

    protected MapMarker findLeaderTarget() {
        if (!shouldFollowLeader()) return null;
        if (GameState.partyMembers.size() == 0) return null;

        GameCharacter leader = ((MapActor) GameState.partyMembers.firstElement()).player;
        if (leader == null || leader.hp <= 0) return null;

        MapMarker leaderTarget = leader.currentTarget;
        if (leaderTarget == null || leaderTarget.hp <= 0 || leaderTarget.status == 0 || leaderTarget.status == 1) return null;

        SyncVector monsters = GameState.monsters;
        for (int i = 0; i < monsters.size(); i++) {
            if (monsters.elementAt(i) == leaderTarget)
                return leaderTarget;
        }
        return null;
    }

    protected final MapMarker findPriorityMob(int templateId, int flags) {
        if (!GameCharacter.huntPriority) return null;
        if (isMapBlocked()) return null;

        boolean wantRed  = (flags & 2) != 0;
        boolean wantBlue = (flags & 4) != 0;

        for (int i = 0; i < priorityMobs.size(); i++) {
            MapMarker m = (MapMarker) priorityMobs.elementAt(i);
            if (m.hp <= 0 || m.status == 0 || m.status == 1) continue;
            if (isMobThreat(flags, m.x, m.y)) continue;
            if (isPlayerNearby(m.x, m.y)) continue;

            boolean idOk = matchesMobId(m, templateId);
            boolean typeOk = (wantRed && m.type == 1) || (wantBlue && m.type == 2);
            if (!idOk || !typeOk) continue;

            if (!MonsterFilter.isExcluded(m))
                return m;
        }
        return null;
    }

    protected final MapMarker findMobInRange(int centerX, int centerY, int templateId, int flags, int rangeX, int rangeY) {
        MapMarker closest = null;
        int bestDist = -1;

        for (int i = 0; i < GameState.monsters.size(); i++) {
            MapMarker m = (MapMarker) GameState.monsters.elementAt(i);
            if (m == null || m.hp <= 0 || m.status == 0 || m.status == 1) continue;
            if (!matchesMobId(m, templateId) || !matchesLootType(m.type, flags)) continue;
            if (MonsterFilter.isExcluded(m)) continue;
            if (isMobThreat(flags, m.x, m.y) || isPlayerNearby(m.x, m.y)) continue;

            int dx = Math.abs(m.x - centerX);
            int dy = Math.abs(m.y - centerY);
            if (dx <= rangeX && dy <= rangeY) {
                int dist = dx > dy ? dx : dy;
                if (bestDist < 0 || dist < bestDist) {
                    closest = m;
                    bestDist = dist;
                }
            }
        }
        return closest;
    }

    public void handleMapChange(int mapId, int mapIndex, int localX, int localY) {
        if (DebugLog2.mapLogEnabled) DebugLog2.logMap("REMAP muon map=" + mapId + " khu=" + mapIndex + " (" + localX + "," + localY + ") | dang " + DebugLog2.describeClient());
        // Leaving maps 139-148 for another map needs a position reset first
        boolean leavingTransit = !(mapId >= 139 && mapId <= 148)
            && WorldMap.currentMapId >= 139 && WorldMap.currentMapId <= 148;

        if (leavingTransit) {
            recoverPosition();
            return;
        }

        if (WorldMap.currentMapId != mapId) {
            boolean placed = WorldMap.goToMap(mapId);
            if (!placed) {
                if (WorldMap.isTravelNode(mapId)) BotUtils.sleep(100L);
                return;
            }
            BotUtils.sleep(100L);
            return;
        }

        if (WorldMap.mapRegion != mapIndex) {
            if (mapIndex == -1) {
                if (BotActions.cycleEnabled) {
                    BotActions.cycleIndex = 0;
                    switchToMap(BotActions.cycleMaps[BotActions.cycleIndex]);
                } else {
                    switchMapFewPlayers(mapIndex);
                }
            } else if (mapIndex >= 0) {
                switchToMap(mapIndex);
            }
            return;
        }

        if (localX <= 0 || localY <= 0) return;

        if (this instanceof ManualAttack) {
            GameCharacter.walkTo(localX, localY);
            return;
        }

        attackTarget(findMobNear(localX, localY));
    }

    protected static void recoverPosition() {
        GameCharacter chr = GameCharacter.current();
        boolean grav = BotActions.hasItem(37);
        boolean teleRune = BotActions.hasItem(35);

        if (grav || teleRune) {
            GameCharacter.walkTo(chr.x, WorldMap.mapPixelHeight);
        } else {
            GameCharacter leader = GameState.findPlayerOfType(13);
            if (leader != null && Math.abs(leader.x - chr.x) <= 400 && Math.abs(leader.y - chr.y) <= 400) {
                int tx = (leader.x > 400) ? leader.x - 400 : leader.x + 400;
                GameCharacter.walkTo(tx, leader.y);
            }
            PacketSender.instance().sendRest();
        }

        long start = System.currentTimeMillis();
        while (chr.hp > 0) {
            if (System.currentTimeMillis() - start >= 5000L) break;
            BotUtils.sleep(100L);
        }
    }

    public static boolean isBusyLoading() {
        return loadingMap || loadingMapError || loadingErrorTime != 0;
    }

    public static void resetLoadState() {
        loadingMap = false;
        loadingMapTime = 0;
        loadingMapError = false;
        loadingErrorTime = 0;
    }

    private static void retryLoad() {
        long now = System.currentTimeMillis();
        if (loadingErrorTime != 0 && now - loadingErrorTime < 3000L) return;

        loadingErrorTime = now;
        priorityMobs.removeAllElements();
        resetSession();
        PacketSender.instance().sendLeaveMap();
    }

    protected static void handleZoneLoad(boolean forceReady) {
        GameCharacter chr = GameCharacter.current();
        if (BotActions.forceLeave && chr.leaveFlag > 0) {
            priorityMobs.removeAllElements();
            resetSession();
            BotUtils.skipWait = true;
            PacketSender.instance().sendLeaveMapForced();
            BotUtils.skipWait = false;
            return;
        }

        if (forceReady) {
            if (loadingMap) {
                if (System.currentTimeMillis() - loadingMapTime < 2000L) return;
                loadingMap = false;
                loadingMapError = true;
            } else if (!loadingMapError && GameCharacter.partyMode && GameState.partyMembers.size() > 0) {
                for (int i = 0; i < GameState.partyMembers.size(); i++) {
                    MapActor pm = (MapActor) GameState.partyMembers.elementAt(i);
                    if (pm.id == chr.id || pm.player == null) continue;
                    if (pm.player.hp > 0 && pm.player.jobType.id == 6) {
                        BotActions.showMessage("Chờ hồi sinh");
                        loadingMapTime = System.currentTimeMillis();
                        loadingMap = true;
                        return;
                    }
                }
            }
            if (loadingMapError) {
                retryLoad();
                return;
            }
        }

        priorityMobs.removeAllElements();
        resetSession();
        BotUtils.skipWait = true;
        PacketSender.instance().sendLeaveMap();
        WorldMap.waitForMapLoad();
        BotUtils.skipWait = false;
    }

    private static void applyPendingDelay() {
        int delaySec = Game.pendingDelaySeconds;
        if (delaySec <= 0) return;
        Game.pendingDelaySeconds = 0;
        long until = System.currentTimeMillis() + delaySec * 1000L;
        if (until > lastMoveTime) lastMoveTime = until;
    }

    private static long computeWaitTime(boolean shortCooldown) {
        applyPendingDelay();
        long now = System.currentTimeMillis();
        long baseCd = forceWait ? 5000L : (shortCooldown ? 5000L : 10000L);
        long waitAbs = Math.max(lastCallTime, lastSentTime) + baseCd;
        long remain = waitAbs - now;
        if (remain < 0L) remain = 0L;

        long moveRemain = BotActions.moveUntil - now;
        if (moveRemain > remain) remain = moveRemain;

        long lockRemain = lastMoveTime - now;
        if (lockRemain > remain) remain = lockRemain;

        return remain;
    }

    static boolean hasZoneItems() {
        int slot = BotActions.findItemSlot(37);
        return slot != -1 || BotActions.findItemSlot(35) != -1;
    }

    static long computeLoadWait() {
        long baseCd = forceWait ? 5000L : (hasZoneItems() ? 5000L : 10000L);
        long waitUntil = Math.max(lastCallTime, lastSentTime) + baseCd;
        long remain = waitUntil - System.currentTimeMillis();

        long moveRemain = BotActions.moveUntil - System.currentTimeMillis();
        if (moveRemain > remain) remain = moveRemain;

        long lockRemain = lastMoveTime - System.currentTimeMillis();
        if (lockRemain > remain) remain = lockRemain;

        if (remain < 0L) remain = 0L;
        return remain;
    }

    static boolean isLoadFinished() {
        return computeLoadWait() <= 0L;
    }

    public static int getLoadSecondsLeft() {
        return (int) ((computeLoadWait() + 999L) / 1000L);
    }

    public static String getZoneStatusText() {
        int sec = getLoadSecondsLeft();
        return sec > 0 ? "ZONE LOADING: " + sec + "s" : "ZONE READY";
    }

    static boolean canMoveNow() {
        return !BotActions.mapLoading || BotActions.mapTarget == null;
    }

    static void resetMapState() {
        pendingMap = -1;
        mapTryCount = 0;
        mapFailed = false;
    }

    protected void switchToMap(int targetZone) {
        if (isPlayerSafe()) return;

        if (WorldMap.mapRegion == targetZone) {
            pendingMap = -1;
            mapTryCount = 0;
            mapFailed = false;
            return;
        }

        if (WorldMap.currentMapId != lastMapId) {
            lastMapId = WorldMap.currentMapId;
            pendingMap = -1;
            mapTryCount = 0;
            mapFailed = false;
        }

        if (pendingMap != targetZone) {
            pendingMap = targetZone;
            mapTryCount = 0;
            mapFailed = false;
        }

        if (mapFailed) {
            switchMapFewPlayers(WorldMap.mapRegion);
            return;
        }

        int itemSlot = BotActions.findItemSlot(37);
        if (itemSlot == -1) {
            itemSlot = BotActions.findItemSlot(35);
        }
        boolean hasItemBuff = itemSlot != -1;

        long waitRemain = computeWaitTime(hasItemBuff);
        if (waitRemain > 0L) {
            if (DebugLog2.mapLogEnabled) DebugLog2.logMap("KHU1 cho CD con " + waitRemain + "ms (khu " + WorldMap.mapRegion + " -> " + pendingMap + ", item=" + (hasItemBuff ? "co" : "khong") + ")");
            BotUtils.sleep(100L);
            return;
        }

        GameCharacter leader = GameState.findPlayerOfType(13);
        if (leader != null && leader.state != 15) {
            if (!hasItemBuff && (Math.abs(leader.x - GameCharacter.current().x) > 22 || Math.abs(leader.y - GameCharacter.current().y) > 22)) {
                GameCharacter.walkTo(leader.x, leader.y);
                BotUtils.sleep(100L);
            }
            if (!hasItemBuff && (Math.abs(leader.x - GameCharacter.current().x) > 22 || Math.abs(leader.y - GameCharacter.current().y) > 22)) {
                return;
            }
        } else if (WorldMap.currentMapId == 99 || WorldMap.currentMapId == 103 || WorldMap.currentMapId == 134 || WorldMap.currentMapId == 135 || WorldMap.currentMapId == 136 || WorldMap.currentMapId == 137) {
            if (itemSlot < 0) return;
        } else {
            return;
        }

        if (!canMoveNow() && !isPlayerSafe()) {
            System.out.println("[chuyenkhu1] SEND khu " + pendingMap + " (lần " + (mapTryCount + 1) + "/5)");
            if (DebugLog2.mapLogEnabled) DebugLog2.logMap("KHU1 GUI doi khu " + WorldMap.mapRegion + " -> " + pendingMap + " (lan " + (mapTryCount + 1) + "/5, item=" + (hasItemBuff ? "co" : "khong") + ")");

            long sendTime = System.currentTimeMillis();
            PacketSender.instance().sendChangeZone(pendingMap, itemSlot);
            lastSentTime = System.currentTimeMillis();
            mapTryCount++;
            WorldMap.waitFor(3000L);
            if (DebugLog2.mapLogEnabled) DebugLog2.logMap("KHU1 ket qua sau " + (System.currentTimeMillis() - sendTime) + "ms -> dang o khu " + WorldMap.mapRegion + (WorldMap.mapRegion == pendingMap ? " OK" : " CHUA VAO"));

            if (WorldMap.mapRegion == pendingMap) {
                currentZone = pendingMap;
                pendingMap = -1;
                mapTryCount = 0;
            } else if (mapTryCount >= 5) {
                mapFailed = true;
                System.out.println("[chuyenkhu1] Khu " + pendingMap + " thử đủ 5 lần không vào được -> chọn khu ÍT NGƯỜI");
            }
        }
    }

    protected final void switchMapFewPlayers(int targetZone) {
        int chosenZone;
        if (hasTarget && BotActions.lockedName != null && !GameCharacter.current().name.equals(BotActions.lockedName)) return;
        if (isPlayerSafe()) return;

        int itemSlot = BotActions.findItemSlot(37);
        if (itemSlot == -1) {
            itemSlot = BotActions.findItemSlot(35);
        }
        boolean hasItemBuff = itemSlot != -1;

        long waitRemain = computeWaitTime(hasItemBuff);
        if (waitRemain > 0L) {
            currentZone = WorldMap.mapRegion;
            BotUtils.sleep(100L);
            return;
        }

        GameState state = GameState.instance();
        GameCharacter leader = GameState.findPlayerOfType(13);
        if (leader != null && leader.state != 15) {
            if (!hasItemBuff && (Math.abs(leader.x - GameCharacter.current().x) > 22 || Math.abs(leader.y - GameCharacter.current().y) > 22)) {
                GameCharacter.walkTo(leader.x, leader.y);
                BotUtils.sleep(100L);
            }
            if (!hasItemBuff && (Math.abs(leader.x - GameCharacter.current().x) > 22 || Math.abs(leader.y - GameCharacter.current().y) > 22)) {
                return;
            }
        } else if (WorldMap.currentMapId != 99 && WorldMap.currentMapId != 103 && WorldMap.currentMapId != 134 && WorldMap.currentMapId != 135 && WorldMap.currentMapId != 136 && WorldMap.currentMapId != 137) {
            currentZone = WorldMap.mapRegion;
            return;
        }

        if (!canMoveNow() && !isPlayerSafe()) {
            if (itemSlot != -1) {
                GameState.instance().refreshZones();
            } else {
                itemSlot = -1;
                PacketSender.instance().sendRest();
            }

            int attempts = 0;
            while (attempts < 50) {
                BotUtils.sleep(100L);
                if (GameState.instance().zoneLoads != null) {
                    break;
                }
                attempts++;
            }
            if (GameState.instance().zoneLoads == null) {
                currentZone = WorldMap.mapRegion;
                return;
            }

            if (targetZone < 0) {
                targetZone = state.zoneLoads.length - 1;
            } else if (targetZone >= state.zoneLoads.length) {
                targetZone = 0;
            }

            int bestIndex = -1;
            if (this instanceof GroupLeader) {
                bestIndex = ((targetZone / 5) + 1) * 5;
                bestIndex %= state.zoneLoads.length;
            } else {
                int i = (targetZone + 1) % state.zoneLoads.length;
                int minLoad = -1;
                while (i != targetZone) {
                    if (minLoad == -1 || state.zoneLoads[i] < minLoad) {
                        bestIndex = i;
                        minLoad = state.zoneLoads[i];
                    }
                    i = (i + 1) % state.zoneLoads.length;
                }
            }

            System.out.println("[chuyenkhu2] SEND khu " + bestIndex);
            if (DebugLog2.mapLogEnabled) DebugLog2.logMap("KHU2 GUI khu it nguoi " + WorldMap.mapRegion + " -> " + bestIndex);
            long sendTime = System.currentTimeMillis();
            PacketSender.instance().sendChangeZone(bestIndex, itemSlot);
            lastSentTime = System.currentTimeMillis();
            WorldMap.waitFor(3000L);
            if (DebugLog2.mapLogEnabled) DebugLog2.logMap("KHU2 ket qua sau " + (System.currentTimeMillis() - sendTime) + "ms -> dang o khu " + WorldMap.mapRegion + (WorldMap.mapRegion == bestIndex ? " OK" : " CHUA VAO"));

            if (WorldMap.mapRegion == bestIndex) {
                chosenZone = bestIndex;
                currentZone = chosenZone;
                mapFailed = false;
            } else {
                currentZone = WorldMap.mapRegion;
            }
        }
    }

    public static boolean isLeaderActive() {
        return GameState.partyMembers.size() > 0 && ((MapActor) GameState.partyMembers.firstElement()).id == GameCharacter.current().id;
    }

    protected final void attackTarget(MapMarker target) {
        if (target == null) return;

        int moveX = target.spawnX;
        int moveY = target.spawnY;
        GameCharacter chr = GameCharacter.current();

        if (WorldMap.currentMapId == 35) {
            if (target.spawnX == 1428 && target.spawnY == 528) {
                moveX = 1452; moveY = 552;
            } else if (target.spawnX == 1284 && target.spawnY == 528) {
                moveX = 1308; moveY = 552;
            } else if (target.spawnX == 1836 && target.spawnY == 648) {
                moveX = 1812; moveY = 672;
            }
        } else if (WorldMap.currentMapId == 37) {
            if ((target.spawnX == 876 || target.spawnX == 900) && target.spawnY == 408) { moveX = 900; moveY = 432; }
            else if ((target.spawnX == 828 || target.spawnX == 852) && target.spawnY == 360) { moveX = 852; moveY = 384; }
            else if ((target.spawnX == 924 || target.spawnX == 876) && target.spawnY == 624) { moveX = 924; moveY = 648; }
            else if ((target.spawnX == 732 && target.spawnY == 600) || (target.spawnX == 756 && target.spawnY == 576)) { moveX = 756; moveY = 600; }
        }

        int beforeX = chr.x;
        int beforeY = chr.y;
        int dist = Trig.distance(beforeX, beforeY, target.x, target.y);
        long moveStart = System.currentTimeMillis();

        if (!GameCharacter.tryMoveTo(moveX, moveY)) {
            if (DebugLog2.mobLogEnabled) DebugLog2.logMob("APSAT HONG quai#" + target.monsterId + " tpl=" + target.template + " tai (" + target.x + "," + target.y + ") cach " + dist + "px -> bo muc tieu");
            chr.currentTarget = null;
            return;
        }

        long moveEnd = System.currentTimeMillis();
        prevX = playerX;
        prevY = playerY;
        playerX = chr.x;
        playerY = chr.y;
        chr.currentTarget = target;
        BotUtils.sleep(BotActions.teleportDelay);

        if (DebugLog2.mobLogEnabled) DebugLog2.logMob("APSAT quai#" + target.monsterId + " tpl=" + target.template + " (" + beforeX + "," + beforeY + ")->(" + chr.x + "," + chr.y + ") cach " + dist + "px | move " + (moveEnd - moveStart) + "ms + tele_quai " + BotActions.teleportDelay + "ms");
    }

    private boolean isMobThreat(int mobId, int targetX, int targetY) {
        if ((mobId & 6) == 6) return false;

        for (int i = 0; i < priorityMobs.size(); i++) {
            MapMarker m = (MapMarker) priorityMobs.elementAt(i);
            if (m.type == 0 || m.hp <= 0 || m.status == 0) {
                priorityMobs.removeElement(m);
                i--;
                continue;
            }

            boolean threat;
            if (m.type == 3) {
                threat = false;
            } else if (m.boss && (mobId & 6) != 6) {
                threat = true;
            } else if (m.type == 1 && (mobId & 2) == 0) {
                threat = true;
            } else {
                threat = m.type == 2 && (mobId & 4) == 0;
            }

            if (!threat) continue;

            if (Trig.abs(targetX - m.spawnX) <= 200 && Trig.abs(targetY - m.spawnY) <= 100)
                return true;
        }

        return false;
    }

    private boolean isPlayerNearby(int tx, int ty) {
        if (!GameCharacter.avoidPlayers) return false;

        for (int i = 0; i < priorityPlayers.size(); i++) {
            GameCharacter p = (GameCharacter) priorityPlayers.elementAt(i);
            if (isSafeState(p)) continue;
            if (Trig.abs(tx - p.x) > 300 || Trig.abs(ty - p.y) > 300) continue;

            blockedFlag = true;
            return true;
        }
        return false;
    }

    public final boolean isTargetClear(int mobId, MapMarker mob) {
        return !isMobThreat(mobId, mob.x, mob.y) && !isPlayerNearby(mob.x, mob.y);
    }

    protected final void cycleSpawnPoints(int flags, boolean safe) {
        blockedFlag = false;

        if (BotActions.spawnIndex < 0 || BotActions.spawnIndex >= BotActions.spawnXs[WorldMap.currentMapId].size())
            BotActions.spawnIndex = 0;

        while (true) {
            int x = ((Integer) BotActions.spawnXs[WorldMap.currentMapId].elementAt(BotActions.spawnIndex)).intValue();
            int y = ((Integer) BotActions.spawnYs[WorldMap.currentMapId].elementAt(BotActions.spawnIndex)).intValue();
            MapMarker mob = findMobNear(x, y);
            if (!isMobThreat(flags, x, y) && !isPlayerNearby(x, y) && mob != null && !isMobThreat(flags, mob.x, mob.y)) {
                prevX = GameCharacter.current().x;
                prevY = GameCharacter.current().y;
                GameCharacter.walkTo(x, y);
                GameCharacter.current().currentTarget = mob;
                PacketSender.instance().sendTarget(mob.monsterId);
                BotActions.recordAction(this);
                BotUtils.sleep(50L);
                return;
            }

            BotUtils.sleep(50L);
            BotActions.spawnIndex++;
            if (BotActions.spawnIndex != BotActions.spawnXs[WorldMap.currentMapId].size()) continue;

            BotActions.spawnIndex = 0;
            if (GameCharacter.autoSwitchZone && safe && !blockedFlag) {
                rotateZone();
            }
            return;
        }
    }

    private void rotateZone() {
        if (DebugLog2.mapLogEnabled) DebugLog2.logMap("KHU3 het quai -> xoay khu | " + DebugLog2.describeClient() + " CD con " + computeLoadWait() + "ms");

        if (BotActions.cycleEnabled) {
            int targetZone = BotActions.cycleMaps[BotActions.cycleIndex];
            if (WorldMap.mapRegion != targetZone) {
                switchToMap(targetZone);
                return;
            }
            BotActions.cycleIndex++;
            if (BotActions.cycleIndex >= BotActions.cycleMaps.length)
                BotActions.cycleIndex = 0;
        } else {
            switchMapFewPlayers(WorldMap.mapRegion);
        }
    }

    protected static MapMarker findMobNear(int xpos, int ypos) {
        MapMarker closest = null;
        GameCharacter chr = GameCharacter.current();

        int minX = xpos - chr.attackRangeX() - 10;
        int maxX = xpos + chr.attackRangeX() + 10;

        int topOffset = (chr.jobType.id == 0 || chr.jobType.id == 1 || chr.jobType.id == 3 || chr.jobType.id == 5) ? 40 : 0;
        int minY = ypos - chr.attackRangeY() - topOffset;

        int maxY = ypos + chr.attackRangeY();
        if (maxY > ypos + 30) maxY = ypos + 30;

        int bestDist = -1;

        for (int i = 0; i < GameState.monsters.size(); i++) {
            MapMarker m = (MapMarker) GameState.monsters.elementAt(i);
            int dx = Math.abs(xpos - m.x);
            int dy = Math.abs(ypos - m.y);
            int dist = dx > dy ? dx : dy;

            if (minX <= m.x && m.x <= maxX && minY <= m.y && m.y <= maxY
                    && m.status != 0 && m.status != 1
                    && (bestDist == -1 || dist < bestDist)) {
                closest = m;
                bestDist = dist;
            }
        }

        return closest;
    }

    private static boolean matchesMobId(MapMarker mob, int filter) {
        if ((mob.template == 202 && mob.status == 8) || mob.template == 225) return false;
        return filter < 0 || mob.template == filter;
    }

    private static boolean matchesLootType(int type, int flags) {
        return flags < 0
            || (type == 0 && (flags & 1) > 0)
            || (type == 1 && (flags & 2) > 0)
            || (type == 2 && (flags & 4) > 0)
            || (type == 3 && (flags & 8) > 0);
    }

    protected MapMarker selectTarget(GameCharacter chr, int mobId, int flags, GameCharacter groupLeader, boolean safe) {
        if (BotActions.useSpawnPoints && BotActions.spawnXs[WorldMap.currentMapId].size() > 0) {
            cycleSpawnPoints(flags, safe);
            return findMobNear(chr.x, chr.y);
        }

        GameCharacter leader = groupLeader;
        int lootFlags = flags;
        int filter = mobId;
        int centerX = chr.x;
        int centerY = chr.y;

        int bestScore = -1;
        int bestDist = -1;
        int bestX = -1;
        MapMarker best = null;

        SyncVector mobs = GameState.monsters;
        for (int i = 0; i < mobs.size(); i++) {
            MapMarker m = (MapMarker) mobs.elementAt(i);
            if (m == null) continue;
            if (m.hp <= 0) continue;
            if (m.status == 0) continue;
            if (m.status == 1) continue;
            if (!matchesMobId(m, filter)) continue;
            if (!matchesLootType(m.type, lootFlags)) continue;
            if (MonsterFilter.isExcluded(m)) continue;
            if (leader != null && leader.id != GameCharacter.current().id
                    && Trig.distance(m.spawnX, m.spawnY, leader.x, leader.y) > 1000) continue;
            if (!isTargetClear(lootFlags, m)) continue;

            if (!isMapBlocked()) {
                if (BotActions.anchorRange == -1
                        || Trig.distance(BotActions.anchorX, BotActions.anchorY, m.spawnX, m.spawnY) <= BotActions.anchorRange) {

                    int rangeX = GameCharacter.current().attackRangeX();
                    int rangeY = GameCharacter.current().attackRangeY();
                    int clusterCount = 0;
                    for (int j = 0; j < mobs.size(); j++) {
                        MapMarker e = (MapMarker) mobs.elementAt(j);
                        if (e == null) continue;
                        if (e.hp <= 0) continue;
                        if (e.status == 0) continue;
                        if (e.status == 1) continue;
                        if (MonsterFilter.isExcluded(e)) continue;
                        if (Trig.abs(e.x - m.x) <= rangeX && Trig.abs(e.y - m.y) <= rangeY)
                            clusterCount++;
                    }

                    if (clusterCount > 15) clusterCount = 15;
                    // Mob type in the high bits, nearby cluster size in the low 4 bits
                    int score = (m.type << 4) | (clusterCount & 0xF);

                    int refDist;
                    if (leader != null && leader.id != GameCharacter.current().id)
                        refDist = Trig.distance(leader.x, leader.y, m.spawnX, m.spawnY);
                    else
                        refDist = Trig.distance(centerX, centerY, m.spawnX, m.spawnY);

                    if (score > bestScore || (score == bestScore && refDist < bestDist)) {
                        best = m;
                        bestScore = score;
                        bestDist = refDist;
                    }
                }
            } else {
                int mapRegion = getPendingZone();
                if (mapRegion != 157 && mapRegion != 158 && mapRegion != 159) {
                    if (bestDist == -1 || m.type < bestScore || m.spawnY < bestDist || (m.spawnY == bestDist && m.spawnX < bestX)) {
                        bestScore = m.type;
                        bestDist = m.spawnY;
                        bestX = m.spawnX;
                        best = m;
                    }
                } else if (m.boss) {
                    best = m;
                    break;
                }
            }
        }

        MapMarker selected = best;
        if (best != null) {
            best = AutoTargetSelector.pickTarget(this, best, chr, filter, lootFlags, leader);
        }

        if (DebugLog2.mobLogEnabled) {
            if (best != null) {
                DebugLog2.logMob("CHON quai#" + best.monsterId + " tpl=" + best.template + " loai=" + best.type + " hp=" + best.hp + "/" + best.maxHp + " tai (" + best.x + "," + best.y + ") cach " + Trig.distance(centerX, centerY, best.spawnX, best.spawnY) + "px | diem goc=" + bestScore + " (cum goc=" + (bestScore & 0xF) + ") | V8 doi muc tieu: " + (selected == best ? "khong" : "CO (goc quai#" + selected.monsterId + ")") + " | V8 diem=" + AutoTargetSelector.bestPriority + " cum=" + AutoTargetSelector.bestGroupSize + " ly do=" + AutoTargetSelector.strategy + " | song/tong=" + DebugLog2.countActiveEffects() + "/" + mobs.size());
            } else {
                DebugLog2.logMob("CHON khong ra quai | song/tong=" + DebugLog2.countActiveEffects() + "/" + mobs.size() + " | " + DebugLog2.describeClient());
            }
        }

        if (best != null) {
            if (WorldMap.isTravelNode(WorldMap.currentMapId)) {
                if (!best.boss) {
                    attackTarget(best);
                    return best;
                }
                return null;
            } else {
                attackTarget(best);
                return best;
            }
        }

        if (System.currentTimeMillis() - lastTargetTime < 1000L) return null;
        if (hasNearbyMonster()) return null;

        if (isMapBlocked()) {
            if (!shouldFollowLeader()) {
                int nextNode = WorldMap.nextRouteNode(WorldMap.currentMapId);
                if (nextNode >= 0) pendingZone = nextNode;
                playerY = -1;
                playerX = -1;
            }
        } else if (safe && GameCharacter.autoSwitchZone && !blockedFlag && isLoadFinished()) {
            rotateZone();
        }

        return null;
    }

    protected boolean hasNearbyMonster() {
        GameCharacter chr = GameCharacter.current();
        int range = BotActions.pickupRange < 0 ? -1 : BotActions.pickupRange;

        for (int i = 0; i < GameState.drops.size(); i++) {
            Motion m = (Motion) GameState.drops.elementAt(i);
            if (m.done) continue;

            boolean canPick = false;
            if (chr.jobType.id == 1 && m.item.id == 218) canPick = true;
            else if (m.item.kind == 19) canPick = true;
            else if (BotActions.isWantedItem(m.item) && (BotActions.getBurstCount() > 2 || (m.item.marked && BotActions.hasItem(m.item.id)))) canPick = true;

            if (!canPick) continue;
            if (range >= 0 && Trig.distance(chr.x, chr.y, m.x, m.y) >= range) continue;
            if (isPlayerNearby(m.x, m.y)) continue;

            return true;
        }
        return false;
    }

    static GameCharacter findNearbyPlayer() {
        for (int i = 0; i < GameState.players.size(); i++) {
            GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
            if (p == null || p.isDead()) continue;
            if (p.pkMode == 3 || GameCharacter.current().id == p.duelId || p.pkMode == 1)
                return p;
        }
        return null;
    }

    protected final void attackWithSkill(int mobId, int flags) {
        attackWithTarget(mobId, flags, null);
    }

    protected final void attackWithTarget(int mobId, int flags, MapMarker forced) {
        blockedFlag = false;
        GameCharacter me = GameCharacter.current();

        GameCharacter leader = (hasTarget && GameState.partyMembers.size() > 0)
            ? ((MapActor) GameState.partyMembers.firstElement()).player
            : null;

        boolean safe = !hasTarget || BotActions.lockedName == null
            || me.name.equals(BotActions.lockedName) && BotUtils.isSafeToAct();

        MapMarker target = me.currentTarget;

        if (BotActions.useSpawnPoints && BotActions.spawnXs[WorldMap.currentMapId].size() > 0
            && BotActions.spawnIndex < 0) {
            cycleSpawnPoints(flags, safe);
            return;
        }

        boolean needMove = false;

        if (isMobThreat(flags, me.x, me.y)
            || isPlayerNearby(me.x, me.y)
            || (target != null && isMobThreat(flags, target.x, target.y))) {

            BotActions.showMessage("Né");

            boolean rotated = false;
            if (GameCharacter.autoSwitchZone && safe && !blockedFlag) {
                rotateZone();
                rotated = true;
            }

            if (rotated) return;
            needMove = true;
            target = null;
        }

        if (forced != null) {
            target = forced;
        } else if (target == null || target.status == 0 || target.status == 1
            || target.hp <= 0 || MonsterFilter.isExcluded(target)
            || !matchesMobId(target, mobId) || !matchesLootType(target.type, flags)
            || System.currentTimeMillis() - lastTargetTime > 5000L) {
            if (DebugLog2.mobLogEnabled) DebugLog2.logMob("DOITARGET vi " + (target == null ? "chua co muc tieu" : (target.status == 0 ? "quai#" + target.monsterId + " status=0 (da chet)" : (target.status == 1 ? "quai#" + target.monsterId + " status=1 (dang chet)" : (target.hp <= 0 ? "quai#" + target.monsterId + " hp<=0" : (MonsterFilter.isExcluded(target) ? "quai#" + target.monsterId + " dinh kich yen" : (!matchesMobId(target, mobId) ? "quai#" + target.monsterId + " sai id" : (!matchesLootType(target.type, flags) ? "quai#" + target.monsterId + " sai loai" : "qua " + 5000L + "ms khong ra don (tu " + (System.currentTimeMillis() - lastTargetTime) + "ms truoc)"))))))));
            target = selectTarget(me, mobId, flags, leader, safe);
        }

        if (target != null && this instanceof AssistBot2 && !shouldFollowLeader()) {
            ((AssistBot2) this).engage(target);
        } else if (target != null && this instanceof AutoHunter) {
            ((AutoHunter) this).engage(target);
        }

        if (target == null && needMove && prevX > 0 && prevY > 0) {
            GameCharacter.walkTo(prevX, prevY);
        }

        // Revive a fallen party member first when a revive skill is ready
        if (GameCharacter.partyMode && GameState.partyMembers.size() > 0 && me.jobType.id == 6 && me.hp > 0) {
            for (int i = 0; i < me.learnedSkills.size(); i++) {
                SkillSlot slot = (SkillSlot) me.learnedSkills.elementAt(i);
                if (slot == null || slot.skill.type != 4) continue;
                if (slot.isReady()) break;

                for (int j = 0; j < GameState.partyMembers.size(); j++) {
                    MapActor pm = (MapActor) GameState.partyMembers.elementAt(j);
                    if (pm.id == me.id || pm.player == null || pm.player.hp > 0) continue;

                    GameCharacter p = pm.player;
                    if (Math.abs(me.x - p.x) > 50 || Math.abs(me.y - p.y) > 50)
                        GameCharacter.walkTo(p.x, p.y);

                    BotUtils.sleep(500L);
                    PacketSender.instance().sendPartyAction(pm.id);
                    slot.lastUse = System.currentTimeMillis();
                    slot.used = true;
                    me.useItem(GameState.skillKeys[slot.skill.id], 0);
                    BotUtils.sleep(1000L);
                    return;
                }
                break;
            }
        }

        if (forced == null && GameCharacter.huntPriority && !isMapBlocked()) {
            boolean needPriority = target == null
                || target.type == 0 && (flags & 6) != 0;

            if (needPriority) {
                boolean wantRed  = (flags & 2) != 0;
                boolean wantBlue = (flags & 4) != 0;

                for (int i = 0; i < priorityMobs.size(); i++) {
                    MapMarker m = (MapMarker) priorityMobs.elementAt(i);
                    if (m.hp <= 0 || m.status == 0 || m.status == 1) continue;
                    if (!isTargetClear(flags, m)) continue;

                    boolean typeOk = (wantRed && m.type == 1) || (wantBlue && m.type == 2);
                    if (!matchesMobId(m, mobId) || !typeOk) continue;
                    if (MonsterFilter.isExcluded(m)) continue;

                    target = m;
                    attackTarget(m);
                    break;
                }
            }
        }

        SkillSlot slot = pendingSkill;
        if (slot == null) return;

        if (slot.isReady()) {
            if (BotActions.hasItem(545) && GameCharacter.autoTransform) {
                for (int i = 0; i < me.skillBars.size(); i++) {
                    SkillSlot s = (SkillSlot) me.skillBars.elementAt(i);
                    if (s != null && s.skill.id >= 67 && s.skill.id <= 72
                        && System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                        slot = s;
                        break;
                    }
                }
            }

            if (GameCharacter.useSkillCombo) {
                if (me.jobType.id == 6) {
                    for (int i = 0; i < me.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) me.skillBars.elementAt(i);
                        if (s == null || s.skill.type != 2) continue;
                        if (s.skill.id >= 67 && s.skill.id <= 72) continue;
                        if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (me.jobType.id == 4) {
                    for (int i = 0; i < me.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) me.skillBars.elementAt(i);
                        if (s == null || s.skill.type != 2 || s.skill.type == 31) continue;
                        if (s.skill.id >= 67 && s.skill.id <= 72) continue;
                        if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (me.jobType.id == 3) {
                    for (int i = 0; i < me.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) me.skillBars.elementAt(i);
                        if (s == null || s.skill.id != 25) continue;
                        if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (me.jobType.id == 2) {
                    for (int i = 0; i < me.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) me.skillBars.elementAt(i);
                        if (s == null) continue;
                        boolean shouldBuff = (s.skill.id == 13) ? !hasBuffById(9) : (s.skill.id == 16);
                        if (!shouldBuff) continue;
                        if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (me.jobType.id == 1) {
                    for (int i = 0; i < me.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) me.skillBars.elementAt(i);
                        if (s == null) continue;
                        if (s.skill.id != 7 && s.skill.id != 6) continue;
                        if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (me.jobType.id == 5) {
                    for (int i = 0; i < me.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) me.skillBars.elementAt(i);
                        if (s == null) continue;
                        if (s.skill.id != 42 && s.skill.id != 43) continue;
                        if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
            }
        }

        if (System.currentTimeMillis() - slot.lastUse < slot.cooldown) return;

        int maxPlayerTargets = slot.maxTargets;

        if (slot.skill.type == 2) {
            PacketSender.instance().sendUseSkill(slot.skill.id);
            PacketSender.instance().sendSkillCast();
            slot.lastUse = System.currentTimeMillis();
            slot.used = true;
            BotUtils.sleep(500L);
            return;
        }

        if (target == null || target.hp <= 0) return;
        if (mobId != -1 && target.template != mobId) return;
        if (!matchesLootType(target.type, flags)) return;

        if (slot.skill.type == 1 || slot.skill.type == 3) {
            if (Trig.abs(me.x - target.spawnX) > slot.rangeX + 30
                || Trig.abs(me.y - target.spawnY) > slot.rangeY + 30) {
                if (DebugLog2.mobLogEnabled) DebugLog2.logMob("NGOAI TAM skill=" + slot.skill.id + " tam=" + slot.rangeX + "x" + slot.rangeY + " | quai#" + target.monsterId + " lech " + Trig.abs(me.x - target.spawnX) + "x" + Trig.abs(me.y - target.spawnY) + " -> bo muc tieu");
                me.currentTarget = null;
                return;
            }
        }

        int monsterMaxTargets = slot.maxTargets;
        int tx = target.spawnX;
        int ty = target.spawnY;
        int rangeX = slot.rangeX;
        int rangeY = slot.rangeY;

        attackTargets.removeAllElements();
        supportTargets.removeAllElements();
        attackTargets.addElement(target);

        for (int i = 0; i < GameState.monsters.size() && attackTargets.size() + supportTargets.size() < monsterMaxTargets; i++) {
            MapMarker m = (MapMarker) GameState.monsters.elementAt(i);
            if (m.status == 0 || m.hp <= 0 || m.status == 1) continue;
            if (m.equals(target)) continue;

            boolean xInRange = tx - 100 <= m.spawnX && m.spawnX <= tx + 100;
            boolean yInRange = ty - 50 <= m.spawnY && m.spawnY <= ty + 50;
            if (!xInRange || !yInRange) continue;
            if (!matchesLootType(m.type, flags)) continue;
            if (MonsterFilter.isExcluded(m)) continue;
            if (mobId != -1 && m.template != mobId) continue;

            attackTargets.addElement(m);
        }

        for (int i = 0; i < GameState.players.size() && attackTargets.size() + supportTargets.size() < maxPlayerTargets; i++) {
            GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
            if (p.hp <= 0) continue;
            if (p.state == 14 || p.state == 5 || p.state == 15) continue;

            boolean canHit = false;
            if (p.pkMode == 3 || me.pkMode == 3) canHit = true;
            else if (p.pkMode == 1 && me.pkMode == 1) canHit = true;
            else if (me.duelId >= 0 && me.duelId == p.id) canHit = true;
            else if (me.rivalId >= 0 && me.rivalId == p.id) canHit = true;
            else if (p.duelId == me.id) canHit = true;

            if (!canHit) continue;
            if (BotActions.isExcludedName(p.name)) continue;

            int px = p.x;
            int py = p.y;
            if (target.x - rangeX > px || px > target.x + rangeX || target.y - rangeY > py || py > target.y + rangeY) continue;

            supportTargets.addElement(p);
        }

        PacketSender.instance().sendUseSkill(slot.skill.id);
        PacketSender.instance().sendSkillPacket(attackTargets, new SyncVector(), 1);

        if (DebugLog2.mobLogEnabled) {
            long pingMs = System.currentTimeMillis();
            DebugLog2.logMob("RADON skill=" + slot.skill.id + " cd=" + slot.cooldown + "ms | trung " + attackTargets.size() + "/" + maxPlayerTargets + " quai | muc tieu#" + target.monsterId + " hp=" + target.hp + " cach " + Trig.distance(me.x, me.y, target.spawnX, target.spawnY) + "px lechX=" + Trig.abs(me.x - target.spawnX) + " lechY=" + Trig.abs(me.y - target.spawnY) + " rangeX=" + (slot.rangeX + 30) + " rangeY=" + (slot.rangeY + 30) + " | nhip that " + (lastRadonTime == 0 ? 0 : pingMs - lastRadonTime) + "ms");
            lastRadonTime = pingMs;
        }

        slot.lastUse = System.currentTimeMillis();
        slot.used = true;
        if (!BotActions.skipKeyPress)
            me.useItem(GameState.skillKeys[slot.skill.id], 0);
        lastTargetTime = System.currentTimeMillis();
        BotActions.recordAction(this);
    }

    public void pickUpDrops(int itemId) {
        GameCharacter chr = GameCharacter.current();

        if (isShopOpen()) return;

        pickupItems.removeAllElements();
        int currentMode = buildFlags(GameCharacter.huntNormal, GameCharacter.huntElite, GameCharacter.huntBoss);

        for (int i = 0; i < GameState.drops.size(); i++) {
            Motion m = (Motion) GameState.drops.elementAt(i);
            if (m.done) continue;

            boolean canLoot = false;
            if (chr.jobType.id == 1 && m.item.id == 218) canLoot = true;
            else if ((BotActions.isWantedItem(m.item) || m.item.id == itemId)
                && (BotActions.getBurstCount() > 2 || m.item.kind == 19 || (m.item.marked && BotActions.hasItem(m.item.id)))) canLoot = true;

            if (canLoot) {
                if (!isMobThreat(currentMode, m.x, m.y) && !isPlayerNearby(m.x, m.y)
                    && (BotActions.pickupRange < 0 || Trig.distance(chr.x, chr.y, m.x, m.y) < BotActions.pickupRange)) {
                    pickupItems.addElement(m);
                }
            }
        }

        if (pickupItems.size() > 0) {
            long batchStart = System.currentTimeMillis();
            if (DebugLog2.itemLogEnabled) DebugLog2.logItem("NHATDO bat dau " + pickupItems.size() + " mon");

            itemLoop:
            for (int i = 0; i < pickupItems.size(); i++) {
                long itemStart = System.currentTimeMillis();
                int dist = Trig.distance(chr.x, chr.y,
                    ((Motion) pickupItems.elementAt(i)).x, ((Motion) pickupItems.elementAt(i)).y);

                Motion item = (Motion) pickupItems.elementAt(i);
                int walkY = WorldMap.groundY(item.x, item.y);

                if (Trig.distance(chr.x, chr.y, item.x, walkY) > 40)
                    GameCharacter.walkTo(item.x, walkY);

                long walkDone = System.currentTimeMillis();
                chr.pendingDrop = item;
                int tries = 0;
                boolean serverReplied = false;

                for (int retry = 0; retry < 4; retry++) {
                    if (item.mode == 2 || item.done) break;

                    tries++;
                    long sendTime = System.currentTimeMillis();
                    PacketSender.instance().sendPickUp(item.id);

                    if (!WaitGate.waitShort()) {
                        if (DebugLog2.itemLogEnabled) DebugLog2.logItem("NHAT id=" + item.item.id + " map#" + item.id + " lan " + tries + " -> HET 400ms khong hoi dap");
                        // Stop the whole pickup run when a player shows up or the character died
                        if (isPlayerNearby(chr.x, chr.y) || chr.hp <= 0) break itemLoop;
                    } else {
                        serverReplied = true;
                        if (DebugLog2.itemLogEnabled) DebugLog2.logItem("NHAT id=" + item.item.id + " map#" + item.id + " lan " + tries + " -> server bao sau " + (System.currentTimeMillis() - sendTime) + "ms");
                        break;
                    }
                }

                long itemEnd = System.currentTimeMillis();
                if (DebugLog2.itemLogEnabled) DebugLog2.logItem("XONG 1 mon id=" + item.item.id + " cach " + dist + "px | di toi " + (walkDone - itemStart) + "ms + nhat " + (itemEnd - walkDone) + "ms (" + tries + " lan, " + (serverReplied ? "co" : "khong") + " hoi dap) | tong " + (itemEnd - itemStart) + "ms");

                item.done = true;
                item.startTime = System.currentTimeMillis();
            }

            chr.currentTarget = null;

            if (DebugLog2.itemLogEnabled) DebugLog2.logItem("NHATDO ket thuc | TONG " + (System.currentTimeMillis() - batchStart) + "ms");
        }
    }

    protected static boolean isShopOpen() {
        GameCharacter chr = GameCharacter.current();
        if (chr.effectsActive) {
            for (int i = 0; i < chr.statusEffects.size(); i++) {
                StatusEffect eff = (StatusEffect) chr.statusEffects.elementAt(i);
                if (eff != null && eff.info.category == 12) return true;
            }
        }
        return false;
    }

    private static boolean hasBuffById(int buffId) {
        GameCharacter chr = GameCharacter.current();
        for (int i = 0; i < chr.statusEffects.size(); i++) {
            StatusEffect eff = (StatusEffect) chr.statusEffects.elementAt(i);
            if (eff != null && eff.info.id == buffId) return true;
        }
        return false;
    }

    public static void sendMobGroupPacket(AttackEvent evt) {
        if (attackTargets.size() > 0 || supportTargets.size() > 0) {
            TargetEntry[] entries = new TargetEntry[attackTargets.size() + supportTargets.size()];

            for (int i = 0; i < attackTargets.size(); i++) {
                entries[i] = new TargetEntry();
                entries[i].type = GameState.targetTypes[evt.skillId - 1];
                entries[i].monster = (MapMarker) attackTargets.elementAt(i);
            }

            for (int i = 0; i < supportTargets.size(); i++) {
                entries[i + attackTargets.size()] = new TargetEntry();
                entries[i + attackTargets.size()].type = GameState.targetTypes[evt.skillId - 1];
                entries[i + attackTargets.size()].player = (GameCharacter) supportTargets.elementAt(i);
            }

            if (entries.length > 1) {
                Point center = new Point();
                if (entries[0].monster != null)
                    center = new Point(entries[0].monster.x, entries[0].monster.y);
                else if (entries[0].player != null)
                    center = new Point(entries[0].player.x, entries[0].player.y);

                SyncVector positions = new SyncVector();
                for (int i = 1; i < entries.length; i++) {
                    if (entries[i].monster != null)
                        positions.addElement(new Point(entries[i].monster.x, entries[i].monster.y));
                    else if (entries[i].player != null)
                        positions.addElement(new Point(entries[i].player.x, entries[i].player.y));
                    if (i > 5) break;
                }

                Formation.arrange(positions, center, true, GameCharacter.current().getFacing());
            }

            GameCharacter.current().targetEntries = entries;
        }
    }

    protected final void returnToMapStart() {
        if (WorldMap.currentMapId != 22) {
            handleMapChange(22, -2, -1, -1);
            return;
        }

        GameCharacter chr = GameCharacter.current();
        if (chr.pendingAction == null) {
            for (int i = 0; i < chr.learnedSkills.size(); i++) {
                SkillSlot slot = (SkillSlot) chr.learnedSkills.elementAt(i);
                if (slot == null || slot.isReady()) continue;
                if (slot.skill.id >= 67 && slot.skill.id <= 72) {
                    PacketSender.instance().sendUseSkill(slot.skill.id);
                    PacketSender.instance().sendSkillCast();
                    BotUtils.sleep(500L);
                    break;
                }
            }
            BotUtils.sleep(200L);
        } else {
            GameState.sendSkillAction(12, 3, 0);
            BotUtils.sleep(500L);
        }
    }

    private static boolean isValidTarget(GameCharacter me, GameCharacter other) {
        if (other.state == 14 || other.state == 5 || other.state == 15) return false;

        boolean canTarget = false;
        if (other.pkMode == 3 || me.pkMode == 3) canTarget = true;
        else if (other.pkMode == 1 && me.pkMode == 1) canTarget = true;
        else if (other.pkMode == 5 && me.pkMode == 4) canTarget = true;
        else if (other.pkMode == 4 && me.pkMode == 5) canTarget = true;
        else if (me.duelId >= 0 && me.duelId == other.id) canTarget = true;
        else if (me.rivalId >= 0 && me.rivalId == other.id) canTarget = true;
        else if (other.duelId >= 0 && other.duelId == me.id) canTarget = true;

        return canTarget;
    }

    private static GameCharacter findTargetPlayer(GameCharacter center) {
        int cx = center.x, cy = center.y;
        GameCharacter closest = null;
        GameCharacter chr = GameCharacter.current();

        int minX = cx - chr.attackRangeX() - 10;
        int maxX = cx + chr.attackRangeX() + 10;
        int top = chr.jobType.id == 0 || chr.jobType.id == 1 || chr.jobType.id == 3 || chr.jobType.id == 5 ? 40 : 0;
        int minY = cy - chr.attackRangeY() - top;
        int maxY = cy + chr.attackRangeY() + top;
        int bestDist = -1;

        for (int i = 0; i < GameState.players.size(); i++) {
            GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
            int dx = Math.abs(cx - p.x);
            int dy = Math.abs(cy - p.y);
            int dist = dx > dy ? dx : dy;

            if (p != null && minX <= p.x && p.x <= maxX && minY <= p.y && p.y <= maxY
                && !isSafeState(p) && isValidTarget(chr, p) && !BotActions.isExcludedName(p.name)
                && !IgnoreList.contains(p.name))
                if (bestDist == -1 || dist < bestDist) { closest = p; bestDist = dist; }
        }

        center.playerTarget = closest;
        return closest;
    }

    private static GameCharacter findAnyTarget() {
        GameCharacter chr = GameCharacter.current();
        GameCharacter target = null;

        for (int i = 0; i < GameState.players.size(); i++) {
            GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
            if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15) continue;
            if (BotActions.isExcludedName(p.name) || IgnoreList.contains(p.name)) continue;

            if (WorldMap.isSpecialMap()) {
                if (isValidTarget(chr, p)) target = p;
            } else {
                target = p;
            }
        }

        chr.playerTarget = target;
        return target;
    }

    private static GameCharacter findListedTarget() {
        GameCharacter chr = GameCharacter.current();
        GameCharacter target = null;

        for (int i = 0; i < GameState.players.size(); i++) {
            GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
            if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15) continue;
            if (BotActions.isExcludedName(p.name) || IgnoreList.contains(p.name)) continue;
            if (TargetList.isBossTarget(p.name)) target = p;
        }

        chr.playerTarget = target;
        return target;
    }

    private static void moveToPlayer(GameCharacter player, long delay) {
        if (player == null) return;
        GameCharacter chr = GameCharacter.current();
        int x = player.x;
        int y = WorldMap.groundY(x, player.y);
        GameCharacter.walkTo(x, y);
        chr.playerTarget = player;
        BotUtils.sleep(delay);
    }

    private static boolean hasBuffFor(BuffRef item) {
        GameCharacter chr = GameCharacter.current();
        for (int i = 0; i < chr.statusEffects.size(); i++) {
            StatusEffect eff = (StatusEffect) chr.statusEffects.elementAt(i);
            if (eff != null && eff.info.code == item.code) return true;
        }
        return false;
    }

    public static void useRecoveryItems() {
        if (!hasBuffFor(ItemId.of((short) 275)) && (BotActions.findItem(275) != null)) {
            PacketSender.instance().sendUseItem(BotActions.findItem(275).code);
            BotUtils.sleep(200L);
            hasBuffFor(ItemId.of((short) 275));
            return;
        }
        if (!hasBuffFor(ItemId.of((short) 276)) && (BotActions.findItem(276) != null)) {
            PacketSender.instance().sendUseItem(BotActions.findItem(276).code);
            BotUtils.sleep(200L);
            hasBuffFor(ItemId.of((short) 276));
            return;
        }
        if (!hasBuffFor(ItemId.of((short) 277)) && (BotActions.findItem(277) != null)) {
            PacketSender.instance().sendUseItem(BotActions.findItem(277).code);
            BotUtils.sleep(200L);
            hasBuffFor(ItemId.of((short) 277));
            return;
        }
        if (!hasBuffFor(ItemId.of((short) 278)) && (BotActions.findItem(278) != null)) {
            PacketSender.instance().sendUseItem(BotActions.findItem(278).code);
            BotUtils.sleep(200L);
            hasBuffFor(ItemId.of((short) 278));
        }
    }

    public static void attackMobDirectly(MapMarker mob) {
        SyncVector targets = new SyncVector();

        if (mob == null) return;
        if (!GameCharacter.walkTo(mob.x, mob.y)) return;

        GameCharacter.current().currentTarget = mob;
        targets.addElement(GameCharacter.current().currentTarget);

        SkillSlot slot = GameCharacter.current().mainSkill;
        if (System.currentTimeMillis() - slot.lastUse < slot.cooldown) return;

        slot.lastUse = System.currentTimeMillis();
        PacketSender.instance().sendSkillPacket(targets, new SyncVector(), 1);
        slot.used = true;
        GameCharacter chr = GameCharacter.current();
        if (!BotActions.skipKeyPress)
            chr.useItem(GameState.skillKeys[slot.skill.id], 0);
    }

    protected void handleAttackMode(int mode) {
        GameCharacter chr = GameCharacter.current();
        if (isShopOpen()) return;
        if (isInEvent()) return;

        GameCharacter target = chr.playerTarget;
        if (target == null && waitingSwap) {
            waitingSwap = false;
            PacketSender.instance().sendSetMode(0);
        }

        if (chr.playerTarget == null) {
            if (mode == 1) {
                findAnyTarget();
            } else if (mode == 0) {
                findTargetPlayer(chr);
            } else if (mode == 2 || mode == 3) {
                findListedTarget();
            }
            if (mode == 3 && chr.playerTarget == null) {
                attackWithSkill(-1, buildFlags(GameCharacter.huntNormal, GameCharacter.huntElite, GameCharacter.huntBoss));
                return;
            }
        } else if (pendingSkill != null) {
            BotUtils.checkTarget(target);
            SkillSlot slot;
            if (mode == 1) {
                slot = GameCharacter.current().mainSkill;
            } else {
                slot = pendingSkill;
            }

            if (pendingSkill.isReady() && mode != 1) {
                if (chr.jobType.id == 3) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && s.skill.id == 25
                            && System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                        SkillSlot pull = (SkillSlot) chr.skillBars.elementAt(i);
                        if (pull != null && pull.skill.id == 24
                            && System.currentTimeMillis() - pull.lastUse >= pull.cooldown) {
                            supportTargets.removeAllElements();
                            supportTargets.addElement(target);
                            slot = pull;
                            PacketSender.instance().sendUseSkill(pull.skill.id);
                            PacketSender.instance().sendSkillPacket(new SyncVector(), supportTargets, 2);
                            pull.lastUse = System.currentTimeMillis();
                            pull.used = true;
                            if (!BotActions.skipKeyPress)
                                chr.useItem(GameState.skillKeys[pull.skill.id], 0);
                        }
                    }
                }
                if (chr.jobType.id == 1) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot slotf = (SkillSlot) chr.skillBars.elementAt(i);
                        if (slotf != null && slotf.skill.id == 7
                            && System.currentTimeMillis() - slotf.lastUse >= slotf.cooldown - 300L) {
                            slot = slotf;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (chr.jobType.id == 2) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot slote = (SkillSlot) chr.skillBars.elementAt(i);
                        if (slote != null && slote.skill.id == 16
                            && System.currentTimeMillis() - slote.lastUse >= slote.cooldown - 300L) {
                            slot = slote;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (chr.jobType.id == 4) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot slotd = (SkillSlot) chr.skillBars.elementAt(i);
                        if (slotd != null && slotd.skill.id == 34
                            && System.currentTimeMillis() - slotd.lastUse >= slotd.cooldown - 300L) {
                            slot = slotd;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (chr.jobType.id == 5) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot slotc = (SkillSlot) chr.skillBars.elementAt(i);
                        if (slotc != null && slotc.skill.id == 43
                            && System.currentTimeMillis() - slotc.lastUse >= slotc.cooldown - 300L) {
                            slot = slotc;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (chr.jobType.id == 6) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot slotb = (SkillSlot) chr.skillBars.elementAt(i);
                        if (slotb != null && slotb.skill.type == 2 && (slotb.skill.id < 67 || slotb.skill.id > 72)
                            && System.currentTimeMillis() - slotb.lastUse >= slotb.cooldown - 300L) {
                            slot = slotb;
                            BotUtils.sleep(500L);
                        }
                    }
                }
            }

            if (slot.skill.type == 2) {
                if (System.currentTimeMillis() - slot.lastUse < slot.cooldown) return;
                PacketSender.instance().sendUseSkill(slot.skill.id);
                PacketSender.instance().sendSkillCast();
                slot.lastUse = System.currentTimeMillis();
                slot.used = true;
                BotUtils.sleep(100L);
                return;
            }

            boolean outOfRange = (slot.skill.type == 1 || slot.skill.type == 3)
                && (Math.abs(chr.x - target.x) > slot.rangeX
                    || Math.abs(chr.y - target.y) > slot.rangeY);

            if (outOfRange) {
                if (mode != 1 && mode != 2 && mode != 3 && mode != -1) return;
                if (System.currentTimeMillis() - lastSwitchTime >= 300L) {
                    moveToPlayer(target, 25L);
                    lastSwitchTime = System.currentTimeMillis();
                    return;
                }
            }

            useRecoveryItems();

            if (TargetList.isBossTarget(target.name) && (mode == 2 || mode == 3)) {
                if (!BotActions.useDuelRequest) {
                    if (chr.pkMode != 3 && target.pkMode != 3) {
                        PacketSender.instance().sendSetMode(3);
                        waitingSwap = true;
                    }
                } else {
                    if (GameCharacter.current().duelId != target.id || GameCharacter.current().id != target.duelId)
                        PacketSender.instance().sendRequest(target.id);
                }
            }

            int rangeX = slot.rangeX;
            int rangeY = slot.rangeY;

            supportTargets.removeAllElements();
            attackTargets.removeAllElements();
            supportTargets.addElement(target);

            for (int i = 0; i < GameState.players.size() && attackTargets.size() + supportTargets.size() < slot.maxTargets; i++) {
                GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
                if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15 || p.equals(target)) continue;

                boolean canTarget = false;
                if (p.pkMode == 3 || chr.pkMode == 3) canTarget = true;
                else if (p.pkMode == 1 && chr.pkMode == 1) canTarget = true;
                else if (chr.duelId >= 0 && chr.duelId == p.id) canTarget = true;
                else if (chr.rivalId >= 0 && chr.rivalId == p.id) canTarget = true;
                else if (p.duelId == chr.id) canTarget = true;

                if (!canTarget) continue;
                if (BotActions.isExcludedName(p.name)) continue;
                if (IgnoreList.contains(p.name)) continue;

                int tx = target.x;
                int ty = target.y;
                int px = p.x;
                int py = p.y;

                if (tx - rangeX <= px && px <= tx + rangeX && ty - rangeY <= py && py <= ty + rangeY)
                    supportTargets.addElement(p);
            }

            for (int i = 0; i < GameState.monsters.size() && attackTargets.size() + supportTargets.size() < slot.maxTargets; i++) {
                MapMarker m = (MapMarker) GameState.monsters.elementAt(i);
                if (m.status == 0 || m.status == 1) continue;
                if (!(target.x - 100 <= m.spawnX && m.spawnX <= target.x + 100)
                    || !(target.y - 50 <= m.spawnY && m.spawnY <= target.y + 50)) continue;
                if (!matchesLootType(m.type, 8)) continue;

                attackTargets.addElement(m);
            }

            PacketSender.instance().sendUseSkill(slot.skill.id);
            PacketSender.instance().sendSkillPacket(attackTargets, supportTargets, 2);

            if (System.currentTimeMillis() - slot.lastUse >= slot.cooldown) {
                slot.lastUse = System.currentTimeMillis();
                slot.used = true;
            }
        }
    }

    static boolean hasMatchingPlayer() {
        for (int i = 0; i < GameState.players.size(); i++) {
            GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
            if (TargetList.isBossTarget(p.name)) return true;
        }
        return false;
    }

    private static GameCharacter findNextTarget() {
        GameCharacter chr = GameCharacter.current();

        for (int i = 0; i < GameState.players.size(); i++) {
            GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
            if (p == null || isSafeState(p) || p == GameCharacter.current()) continue;

            if (WorldMap.isSpecialMap()) {
                if (!p.isDead() && !IgnoreList.contains(p.name))
                    if (chr.pkMode == 4 && p.pkMode == 5 || chr.pkMode == 5 && p.pkMode == 4) {
                        if (!hasMatchingPlayer() || TargetList.isBossTarget(p.name)) {
                            GameCharacter.current().playerTarget = p;
                            return p;
                        }
                    }
            } else if (!BotActions.isExcludedName(p.name) && !IgnoreList.contains(p.name)) {
                if (AttackMode.pkMode == 2) {
                    if (p.pkMode == 3 || GameCharacter.current().id == p.duelId || p.pkMode == 1) {
                        if (AttackMode.listedOnly == 1) {
                            if (AttackMode.rangeOnly == 1) {
                                if (TargetList.isBossTarget(p.name) && isInRange(p)) {
                                    GameCharacter.current().playerTarget = p;
                                    return p;
                                }
                            } else if (TargetList.isBossTarget(p.name)) {
                                GameCharacter.current().playerTarget = p;
                                return p;
                            }
                        } else if (AttackMode.rangeOnly == 1) {
                            if (isInRange(p)) {
                                GameCharacter.current().playerTarget = p;
                                return p;
                            }
                        } else {
                            GameCharacter.current().playerTarget = p;
                            return p;
                        }
                    }
                } else if (AttackMode.listedOnly == 1) {
                    if (AttackMode.rangeOnly == 1) {
                        if (TargetList.isBossTarget(p.name) && isInRange(p)) {
                            GameCharacter.current().playerTarget = p;
                            return p;
                        }
                    } else if (TargetList.isBossTarget(p.name)) {
                        GameCharacter.current().playerTarget = p;
                        return p;
                    }
                } else if (AttackMode.rangeOnly == 1) {
                    if (isInRange(p)) {
                        GameCharacter.current().playerTarget = p;
                        return p;
                    }
                } else {
                    GameCharacter.current().playerTarget = p;
                    return p;
                }
            }
        }

        return null;
    }

    private static boolean isInRange(GameCharacter other) {
        GameCharacter chr = GameCharacter.current();
        int cx = chr.x, cy = chr.y;
        int minX = cx - chr.attackRangeX();
        int maxX = cx + chr.attackRangeX();
        int minY = cy - chr.attackRangeY();
        int maxY = cy + chr.attackRangeY();
        int bestDist = -1;

        int dx = Math.abs(cx - other.x);
        int dy = Math.abs(cy - other.y);
        int dist = dx > dy ? dx : dy;

        return other != null && minX <= other.x && other.x <= maxX
            && minY <= other.y && other.y <= maxY
            && (bestDist == -1 || dist < bestDist);
    }

    private static boolean isNearby(GameCharacter a, GameCharacter b) {
        return Math.abs(a.x - b.x) <= 50 && Math.abs(a.y - b.y) <= 50;
    }

    protected static boolean isInEvent() {
        GameCharacter chr = GameCharacter.current();
        if (chr.effectsActive) {
            for (int i = 0; i < chr.statusEffects.size(); i++) {
                StatusEffect eff = (StatusEffect) chr.statusEffects.elementAt(i);
                if (eff != null && eff.info.category == 10 && eff.info.id == 14)
                    return true;
            }
        }
        return false;
    }

    protected final void updateTargetTactics() {
        GameCharacter chr = GameCharacter.current();
        if (chr.hpLoss >= AttackMode.hpLossThreshold && AttackMode.autoHeal
            && System.currentTimeMillis() - lastCheckTime >= 1500L
            && BotActions.findItem(257) != null) {
            lastCheckTime = System.currentTimeMillis();
            PacketSender.instance().sendUseItem(BotActions.findItem(257).code);
        }

        if (isShopOpen()) return;
        if (isInEvent()) return;

        GameCharacter target = chr.playerTarget;
        supportTargets.removeAllElements();
        attackTargets.removeAllElements();

        if (target == null) {
            if (GameCharacter.current().pkMode == 3 && AttackMode.pkMode != 3)
                PacketSender.instance().sendSetMode(0);

            target = findNextTarget();
            if (target == null && AttackMode.idleMode == 0) {
                attackWithSkill(-1, buildFlags(GameCharacter.huntNormal, GameCharacter.huntElite, GameCharacter.huntBoss));
                return;
            }

            BotUtils.checkTarget(target);
            if (AttackMode.rangeOnly == 0) moveToPlayer(target, 10L);
            return;
        }

        if (AttackMode.rangeOnly == 1 && !isInRange(target)) {
            chr.playerTarget = null;
            return;
        }

        if (IgnoreList.contains(target.name)) {
            chr.playerTarget = null;
            return;
        }

        if (AttackMode.listedOnly == 1 && !TargetList.isBossTarget(target.name)) {
            chr.playerTarget = null;
            return;
        }

        if (System.currentTimeMillis() - lastSwitchTime >= BotActions.reattackDelay
            && AttackMode.rangeOnly == 0) {
            moveToPlayer(target, BotActions.moveDelay);
            lastSwitchTime = System.currentTimeMillis();
        }

        SkillSlot slot = null;
        if (GameCharacter.useSkillCombo) {
            slot = CombatController.pendingSkill;
        } else {
            GameCharacter c = GameCharacter.current();
            slot = c.mainSkill;
        }

        if (slot == null) return;

        if (slot.isReady()) {
            if (BotActions.hasItem(545) && GameCharacter.autoTransform && GameCharacter.current().pendingAction == null) {
                for (int i = 0; i < chr.skillBars.size(); i++) {
                    SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                    if (s != null && s.skill.id >= 67 && s.skill.id <= 72
                        && System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                        slot = s;
                        BotUtils.sleep(500L);
                    }
                }
            }

            if (GameCharacter.useSkillCombo) {
                if (chr.jobType.id == 3) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && s.skill.id == 24
                            && System.currentTimeMillis() - s.lastUse >= s.cooldown) {
                            supportTargets.removeAllElements();
                            supportTargets.addElement(target);
                            slot = s;
                            PacketSender.instance().sendUseSkill(s.skill.id);
                            PacketSender.instance().sendSkillPacket(new SyncVector(), supportTargets, 2);
                            s.lastUse = System.currentTimeMillis();
                            s.used = true;
                            if (!BotActions.skipKeyPress)
                                chr.useItem(GameState.skillKeys[s.skill.id], 0);
                        }
                    }
                }
                if (chr.jobType.id == 6) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && s.skill.type == 2 && (s.skill.id < 67 || s.skill.id > 72)
                            && System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (chr.jobType.id == 4) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && s.skill.type == 2 && s.skill.type != 31 && (s.skill.id < 67 || s.skill.id > 72)
                            && System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (chr.jobType.id == 3) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && s.skill.id == 25
                            && System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (chr.jobType.id == 2) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && (s.skill.id == 13 || s.skill.id == 16)) {
                            if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                                slot = s;
                                BotUtils.sleep(500L);
                            }
                        }
                    }
                }
                if (chr.jobType.id == 1) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && (s.skill.id == 7 || s.skill.id == 6)) {
                            if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                                slot = s;
                                BotUtils.sleep(500L);
                            }
                        }
                    }
                }
                if (chr.jobType.id == 5) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && (s.skill.id == 42 || s.skill.id == 43)) {
                            if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                                slot = s;
                                BotUtils.sleep(500L);
                            }
                        }
                    }
                }
            } else {
                if (chr.jobType.id == 2) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && s.skill.id == 16
                            && System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                            slot = s;
                            BotUtils.sleep(500L);
                        }
                    }
                }
                if (chr.jobType.id == 6) {
                    for (int i = 0; i < chr.skillBars.size(); i++) {
                        SkillSlot s = (SkillSlot) chr.skillBars.elementAt(i);
                        if (s != null && (s.skill.id == 51 || s.skill.id == 52)) {
                            if (System.currentTimeMillis() - s.lastUse >= s.cooldown - 300L) {
                                slot = s;
                                BotUtils.sleep(500L);
                            }
                        }
                    }
                }
            }
        }

        int rangeX = slot.rangeX;
        int rangeY = slot.rangeY;

        if (slot.skill.type == 2) {
            PacketSender.instance().sendUseSkill(slot.skill.id);
            PacketSender.instance().sendSkillCast();
            slot.lastUse = System.currentTimeMillis();
            slot.used = true;
            if (!BotActions.skipKeyPress)
                chr.useItem(GameState.skillKeys[slot.skill.id], 0);
            BotUtils.sleep(500L);
            return;
        }

        if (!WorldMap.isSpecialMap()) {
            switch (AttackMode.pkMode) {
                case 0:
                    if (GameCharacter.current().duelId != target.id || GameCharacter.current().id != target.duelId) {
                        PacketSender.instance().sendRequest(target.id);
                        break;
                    }
                    if (GameCharacter.current().pkMode != 3 || target.pkMode != 3)
                        PacketSender.instance().sendSetMode(3);
                    break;
                case 1:
                    if (GameCharacter.current().pkMode != 3 || target.pkMode != 3)
                        PacketSender.instance().sendSetMode(3);
                    break;
                case 3:
                    if (GameCharacter.current().pkMode != 3)
                        PacketSender.instance().sendSetMode(3);
                    break;
                default:
                    break;
            }
        }

        supportTargets.removeAllElements();
        supportTargets.addElement(target);

        if (AttackMode.listedOnly == 1) {
            if (AttackMode.rangeOnly != 1) {
                for (int i = 0; i < GameState.players.size() && supportTargets.size() < slot.maxTargets; i++) {
                    GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
                    if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15 || p.equals(target)) continue;

                    boolean canTarget = false;
                    if (p.pkMode == 3 || chr.pkMode == 3) canTarget = true;
                    else if (p.pkMode == 1 && chr.pkMode == 1) canTarget = true;
                    else if (chr.duelId >= 0 && chr.duelId == p.id) canTarget = true;
                    else if (chr.rivalId >= 0 && chr.rivalId == p.id) canTarget = true;

                    if (!canTarget) continue;
                    if (BotActions.isExcludedName(p.name)) continue;
                    if (IgnoreList.contains(p.name)) continue;
                    if (TargetList.isBossTarget(p.name)) supportTargets.addElement(p);
                }
            } else {
                for (int i = 0; i < GameState.players.size() && supportTargets.size() < slot.maxTargets; i++) {
                    GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
                    if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15 || p.equals(chr)) continue;

                    boolean canTarget = false;
                    if (p.pkMode == 3 || chr.pkMode == 3) canTarget = true;
                    else if (p.pkMode == 1 && chr.pkMode == 1) canTarget = true;
                    else if (chr.duelId >= 0 && chr.duelId == p.id) canTarget = true;
                    else if (chr.rivalId >= 0 && chr.rivalId == p.id) canTarget = true;

                    if (!canTarget) continue;
                    if (BotActions.isExcludedName(p.name)) continue;
                    if (IgnoreList.contains(p.name)) continue;
                    if (isInRange(p) && TargetList.isBossTarget(p.name)) supportTargets.addElement(p);
                }
                for (int i = 0; i < GameState.players.size() && supportTargets.size() < slot.maxTargets; i++) {
                    GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
                    if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15 || p.equals(target)) continue;
                    if (BotActions.isExcludedName(p.name)) continue;
                    if (IgnoreList.contains(p.name)) continue;
                    if (isNearby(p, target)) supportTargets.addElement(p);
                }
            }
        } else if (AttackMode.rangeOnly != 1) {
            for (int i = 0; i < GameState.players.size() && supportTargets.size() < slot.maxTargets; i++) {
                GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
                if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15 || p.equals(target)) continue;

                boolean canTarget = false;
                if (p.pkMode == 3 || chr.pkMode == 3) canTarget = true;
                else if (p.pkMode == 1 && chr.pkMode == 1) canTarget = true;
                else if (chr.duelId >= 0 && chr.duelId == p.id) canTarget = true;
                else if (chr.rivalId >= 0 && chr.rivalId == p.id) canTarget = true;

                if (!canTarget) continue;
                if (BotActions.isExcludedName(p.name)) continue;
                if (IgnoreList.contains(p.name)) continue;

                int tx = target.x;
                int ty = target.y;
                int px = p.x;
                int py = p.y;
                if (tx - rangeX <= px && px <= tx + rangeX && ty - rangeY <= py && py <= ty + rangeY)
                    supportTargets.addElement(p);
            }
            for (int i = 0; i < GameState.players.size() && supportTargets.size() < slot.maxTargets; i++) {
                GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
                if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15 || p.equals(target)) continue;
                if (BotActions.isExcludedName(p.name)) continue;
                if (IgnoreList.contains(p.name)) continue;
                if (isNearby(p, target)) supportTargets.addElement(p);
            }
        } else {
            for (int i = 0; i < GameState.players.size() && supportTargets.size() < slot.maxTargets; i++) {
                GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
                if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15 || p.equals(chr)) continue;

                boolean canTarget = false;
                if (p.pkMode == 3 || chr.pkMode == 3) canTarget = true;
                else if (p.pkMode == 1 && chr.pkMode == 1) canTarget = true;
                else if (chr.duelId >= 0 && chr.duelId == p.id) canTarget = true;
                else if (chr.rivalId >= 0 && chr.rivalId == p.id) canTarget = true;

                if (!canTarget) continue;
                if (BotActions.isExcludedName(p.name)) continue;
                if (IgnoreList.contains(p.name)) continue;
                if (isInRange(p)) supportTargets.addElement(p);
            }
            for (int i = 0; i < GameState.players.size() && supportTargets.size() < slot.maxTargets; i++) {
                GameCharacter p = (GameCharacter) GameState.players.elementAt(i);
                if (p.hp <= 0 || p.state == 14 || p.state == 5 || p.state == 15 || p.equals(target)) continue;
                if (BotActions.isExcludedName(p.name)) continue;
                if (IgnoreList.contains(p.name)) continue;
                if (isNearby(p, target)) supportTargets.addElement(p);
            }
        }

        if (supportTargets.size() > 0 && System.currentTimeMillis() - slot.lastUse >= slot.cooldown) {
            PacketSender.instance().sendUseSkill(slot.skill.id);
            PacketSender.instance().sendSkillPacket(new SyncVector(), supportTargets, 2);
            slot.lastUse = System.currentTimeMillis();
            slot.used = true;
            if (!BotActions.skipKeyPress)
                chr.useItem(GameState.skillKeys[slot.skill.id], 0);
        }
    }

    protected abstract void updateTick();

    public abstract String toString();
}
