/*
 * Runs the hunting loop for the player's level band, which levelMins and levelMaxs map to a target
 * map id and a label code. Each tick first handles the player being untargetable, then either
 * walks to the pending map, fights there, or, for the band with id 157, steps through three boss
 * maps (157, 158 and 159) using the static boss flags. While fighting on a normal level, the last
 * valid target is remembered; after an untargetable spell or a map change it is searched for again
 * within time and distance limits before normal targeting resumes. The static return flags tie
 * applyPendingDelay and rotateSpawnZone to a clock window set by LevelConfig.
 */
package game.core;

import java.util.Calendar;
import java.util.TimeZone;

public class AutoHunt extends CombatBot {

    private long lastBossCheckTime;
    public static boolean boss1Done;
    public static boolean boss2Done;
    public static boolean boss3Done;
    public static boolean boss1Fought;
    public static boolean boss2Fought;
    public static boolean boss3Fought;
    public static boolean returnPending;
    public static boolean returnDone;
    public static boolean flagReset;
    private int savedMapId = -1;
    private int savedAreaId = -1;
    private int savedX;
    private int savedY;
    private int savedSlot = -1;
    private boolean savedBossFlag;
    private long savedTime;
    private long resumeStartTime;
    private boolean resuming;
    private boolean resumeChecked;
    /**
     * The four level tables are parallel and indexed together, so they must keep the same length
     * and order; the last band has no upper bound.
     */
    private static final int[] levelMins = new int[]{30, 40, 50, 60, 70, 90};
    private static final int[] levelMaxs = new int[]{39, 49, 59, 69, 89, Integer.MAX_VALUE};
    private static final int[] levelIds = new int[]{91, 94, 105, 114, 125, 157};
    private static final String[] levelCodes = new String[]{"35", "45", "55", "65", "75", "95"};

    /**
     * Scans bands in order and returns the first one containing the level, so level 45 gives index
     * 1 and levels below 30 give -1.
     */
    private static int findLevelIndex() {
        int level = Player.current().level;
        for (int i = 0; i < levelMins.length; i++) {
            if (level >= levelMins[i] && level <= levelMaxs[i]) {
                return i;
            }
        }
        return -1;
    }

 /**
  * Returns -1 when the level is below every band, which refreshZone then stores as the pending
  * map.
  */
 public static int getLevelId() {
        int index = findLevelIndex();
        return index < 0 ? -1 : levelIds[index];
    }

    /**
     * The argument is a Calendar field constant; callers pass HOUR_OF_DAY (11) and MINUTE (12),
     * read in the Asia/Ho_Chi_Minh zone regardless of the machine's zone.
     */
    public static int getVietnamCalendarField(int i) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return instance.get(i);
    }

 public static String getLevelCode() {
        int index = findLevelIndex();
        return index < 0 ? "" : levelCodes[index];
    }

 /**
  * Restarts a hunt from scratch: the target map comes from the current level, every boss flag is
  * cleared, and any remembered resume target is dropped.
  */
 public void refreshZone() {
        super.reset();
        this.pendingMap = getLevelId();
        this.waiting = MapManager.isCityMap(getLevelId());
        this.pendingZone = -2;
        boss3Done = false;
        boss2Done = false;
        boss1Done = false;
        if (flagReset) {
            flagReset = false;
        }
        boss1Fought = false;
        boss2Fought = false;
        boss3Fought = false;
        resetResumeState();
    }

    private boolean isNormalLevel() {
        return getLevelId() != 157;
    }

    /**
     * Records a target only on non-boss levels, when no resume is in progress, and only for a live
     * monster whose state is neither 0 nor 1 while the current map passes MapManager.isCityMap;
     * the timestamp starts the 15-second freshness window checked in saveResumeState.
     */
    void rememberResumeTarget(Choice monsterEntry) {
        if (!isNormalLevel() || this.resuming) {
            return;
        }
        if (monsterEntry == null || monsterEntry.hp <= 0 || monsterEntry.state == 0 || monsterEntry.state == 1 || !MapManager.isCityMap(MapManager.mapId)) {
            return;
        }
        this.savedMapId = MapManager.mapId;
        this.savedAreaId = MapManager.alignX;
        this.savedX = monsterEntry.x;
        this.savedY = monsterEntry.y;
        this.savedSlot = monsterEntry.slot;
        this.savedBossFlag = monsterEntry.boss;
        this.savedTime = System.currentTimeMillis();
    }

    /**
     * Runs at most once per untargetable spell, because tick clears resumeChecked only after the
     * player can be targeted again.
     */
    private void saveResumeState() {
        if (this.resumeChecked) {
            return;
        }
        this.resumeChecked = true;
        long pausedAt = System.currentTimeMillis();
        if (!isNormalLevel()) {
            return;
        }
        // Only resume when the target was seen recently on this same map and zone
        if (!MapManager.isCityMap(MapManager.mapId) || this.savedTime <= 0 || pausedAt - this.savedTime > 15000 || this.savedMapId != MapManager.mapId || this.savedAreaId != MapManager.alignX) {
            return;
        }
        // resumeStartTime, not savedTime, starts the 45-second search limit in findResumeTarget.
        this.resuming = true;
        this.resumeStartTime = pausedAt;
        System.out.println(new StringBuffer().append("[HD-RESUME] SAVE map=").append(this.savedMapId).append(" khu=").append(this.savedAreaId).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(") s=").append(this.savedSlot).append(" boss=").append(this.savedBossFlag).toString());
    }

  /**
   * Starts a resume only when the player is untargetable and mapId differs from MapManager.mapId.
   */
  void onMapChanged(int mapId, int zoneId) {
        Player player = Player.current();
        if (player == null || !isNormalLevel()) {
            return;
        }
        if (!isUntargetable(player) || mapId == MapManager.mapId) {
            return;
        }
        saveResumeState();
    }

    /**
     * Returns null while no resume is active, after 45 seconds, or when the player is on another
     * map or zone; a miss on the right map ends the resume for good.
     */
    private Choice findResumeTarget() {
        if (!isNormalLevel() || !this.resuming) {
            return null;
        }
        if (System.currentTimeMillis() - this.resumeStartTime > 45000) {
            clearResume("qua-han");
            return null;
        } else if (MapManager.mapId != this.savedMapId || MapManager.alignX != this.savedAreaId) {
            return null;
        } else {
            if (GameState2.monsters.size() == 0) {
                return null;
            }
            Choice pickedTarget = null;
            int bestDist = -1;
            for (int i = 0; i < GameState2.monsters.size(); i++) {
                Choice currentChoice = (Choice) GameState2.monsters.elementAt(i);
                // A candidate must match the saved slot and boss flag exactly, and a non-boss
                // candidate must also be one that MonsterFilter.accepts rejects.
                if (currentChoice != null && currentChoice.hp > 0 && currentChoice.state != 0 && currentChoice.state != 1 && currentChoice.boss == this.savedBossFlag && currentChoice.slot == this.savedSlot && (this.savedBossFlag || !MonsterFilter.accepts(currentChoice))) {
                    int dx = Math.abs(currentChoice.x - this.savedX);
                    int dy = Math.abs(currentChoice.y - this.savedY);
                    if (dx <= 180 && dy <= 100) {
                        // The distance is the larger axis gap, so a saved point (100,50) and a
                        // monster at (250,80) give dx 150, dy 30 and distance 150, inside the 180
                        // by 100 box.
                        int dist = dx > dy ? dx : dy;
                        if (pickedTarget == null || dist < bestDist) {
                            pickedTarget = currentChoice;
                            bestDist = dist;
                        }
                    }
                }
            }
            if (pickedTarget == null) {
                System.out.println(new StringBuffer().append("[HD-RESUME] MISS map=").append(MapManager.mapId).append(" khu=").append(MapManager.alignX).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(") s=").append(this.savedSlot).toString());
                clearResume("quai-cu-khong-con");
                return null;
            }
            System.out.println(new StringBuffer().append("[HD-RESUME] HIT map=").append(MapManager.mapId).append(" khu=").append(MapManager.alignX).append(" target=M").append(pickedTarget.monsterId).append("/S").append(pickedTarget.slot).append(" at=(").append(pickedTarget.x).append(",").append(pickedTarget.y).append(")").toString());
            return pickedTarget;
        }
    }

    /**
     * Ends the resume but keeps the saved position fields; clearResume wipes everything instead.
     */
    private void clearResumeOnAttack() {
        if (!this.resuming) {
            return;
        }
        this.resuming = false;
        this.resumeStartTime = 0;
        System.out.println("[HD-RESUME] CLEAR reason=da-gui-don-danh");
    }

    private void clearResume(String str) {
        if (this.resuming) {
            System.out.println(new StringBuffer().append("[HD-RESUME] CLEAR reason=").append(str).toString());
        }
        resetResumeState();
    }

    private void resetResumeState() {
        this.savedMapId = -1;
        this.savedAreaId = -1;
        this.savedX = 0;
        this.savedY = 0;
        this.savedSlot = -1;
        this.savedBossFlag = false;
        this.savedTime = 0;
        this.resumeStartTime = 0;
        this.resuming = false;
        this.resumeChecked = false;
    }

    /**
     * The untargetable branch returns before resumeChecked is cleared, so saveResumeState fires
     * once per spell and not on every tick.
     */
    protected void tick() {
        if (isUntargetable(Player.current())) {
            saveResumeState();
            updateZoneState(false);
            return;
        }
        this.resumeChecked = false;
        // A queue of more than one pending action is flushed before any new action is issued.
        if (GameState2.actionQueue.size() > 1) {
            ActionSender.getInstance().flushPending();
        }
        if (getLevelId() == 157) {
            runBossSequence();
            return;
        }
        if (MapManager.mapId == this.pendingMap) {
            int damageType = isThreatened(Player.posX, Player.posY, Player.posZ);
            // A remembered target takes priority over normal targeting; if attackTarget did not
            // advance the attack time, the resume stays active and is retried on the next tick.
            Choice savedTarget = findResumeTarget();
            if (savedTarget != null) {
                long attackMarkerBefore = getLastAttackTime();
                attackTarget(-1, damageType, savedTarget);
                if (getLastAttackTime() > attackMarkerBefore) {
                    clearResumeOnAttack();
                }
                return;
            }
            targetAndCast(-1, damageType);
            return;
        }
        handleMapChange(this.pendingMap, this.pendingZone, -1, -1);
    }

    /**
     * The three stages are chosen by which done flags are set; each stage's fought flag is set
     * once a boss is seen, and the stage counts as done only after that when no boss remains.
     */
    private void runBossSequence() {
        int hour = getVietnamCalendarField(11);
        int minute = getVietnamCalendarField(12);
        // On a boss map with zero energy, any progress is discarded so the run restarts from the
        // first map.
        if ((MapManager.mapId == 157 || MapManager.mapId == 158 || MapManager.mapId == 159) && Player.energy == 0 && (boss1Done || boss2Done || boss3Done || boss1Fought || boss2Fought || boss3Fought)) {
            boss3Done = false;
            boss2Done = false;
            boss1Done = false;
            boss1Fought = false;
            boss2Fought = false;
            boss3Fought = false;
            this.pendingMap = 157;
        }
        if (!boss1Done && !boss2Done && !boss3Done) {
            if (MapManager.mapId == 157) {
                if (!hasBossNearby() && boss1Fought) {
                    boss1Done = true;
                    Sleeper.pause(250);
                    return;
                } else if (!boss1Fought && !hasBossNearby()) {
                    targetAndCast(199, -1);
                    return;
                } else if (hasBossNearby()) {
                    boss1Fought = true;
                    attackNearestMonster();
                    return;
                } else {
                    return;
                }
            }
            handleMapChange(157, -2, -1, -1);
            return;
        } else if (boss1Done && !boss2Done && !boss3Done) {
            if (MapManager.mapId == 158) {
                if (!hasBossNearby() && this.boss2Fought) {
                    boss2Done = true;
                    Sleeper.pause(250);
                    return;
                } else if (!this.boss2Fought && !hasBossNearby()) {
                    targetAndCast(200, -1);
                    return;
                } else if (hasBossNearby()) {
                    this.boss2Fought = true;
                    attackNearestMonster();
                    return;
                } else {
                    return;
                }
            }
            handleMapChange(158, -2, -1, -1);
            return;
        } else if (boss1Done && boss2Done && !boss3Done) {
            if (MapManager.mapId == 159) {
                if (this.boss3Fought && !hasBossNearby()) {
                    boss3Done = true;
                    Sleeper.pause(250);
                    return;
                }
                if (!this.boss3Fought && !hasBossNearby()) {
                    // The window is the start hour plus the next hour up to startMinute, wrapping
                    // past midnight: with startHour 23 and startMinute 10, it covers 23:00 to
                    // 0:09.
                    if (hour == LevelConfig.startHour || (hour == (LevelConfig.startHour + 1) % 24 && minute < LevelConfig.startMinute)) {
                        // Below 61 energy the bot keeps casting here; at 61 or more the return
                        // steps are attempted at most once every 30 seconds.
                        if (Player.energy < 61) {
                            targetAndCast(198, -1);
                            return;
                        }
                        if (System.currentTimeMillis() - this.lastBossCheckTime >= 30000L) {
                            BotHelper.log(new StringBuffer().append("Xong 3 boss!!").toString());
                            this.lastBossCheckTime = System.currentTimeMillis();
                            applyPendingDelay();
                            rotateSpawnZone();
                        }
                    } else {
                        targetAndCast(198, -1);
                    }
                }
                // Reached also after casting outside the window, since those paths do not return
                // early.
                if (hasBossNearby()) {
                    this.boss3Fought = true;
                    attackNearestMonster();
                    return;
                }
                return;
            }
            handleMapChange(159, -2, -1, -1);
            return;
        } else if (!boss1Done || !boss2Done || !boss3Done) {
            return;
        } else {
            if (MapManager.mapId == 157 || MapManager.mapId == 158 || MapManager.mapId == 159) {
                if (System.currentTimeMillis() - this.lastBossCheckTime >= 30000L) {
                    BotHelper.log(new StringBuffer().append("Xong 3 boss").toString());
                    this.lastBossCheckTime = System.currentTimeMillis();
                    applyPendingDelay();
                    rotateSpawnZone();
                    return;
                }
                return;
            }
            handleMapChange(157, -2, -1, -1);
            return;
        }
    }

    /**
     * Acts only while returnPending is set and returnDone is clear, at exactly minute 1 of the
     * hour after startHour; it sends the current player with code 2 and then clears returnPending.
     */
    public static void applyPendingDelay() {
        int hour = getVietnamCalendarField(11);
        int minute = getVietnamCalendarField(12);
        if (!returnPending || returnDone || hour != (LevelConfig.startHour + 1) % 24 || minute != 1) {
            return;
        }
        ObjectList currentPlayer = new ObjectList();
        currentPlayer.addElement(Player.current());
        ActionSender.getInstance().send(new ObjectList(), currentPlayer, 2);
        returnPending = false;
        BotHelper.resetBoss();
    }

    /**
     * Needs returnDone set and returnPending clear, the opposite of applyPendingDelay's flag
     * check, so one call after the other never makes both act.
     */
    public static void rotateSpawnZone() {
        if (!returnDone || returnPending) {
            return;
        }
        BotHelper.resetBoss();
        Sleeper.pause(1000);
        ReconnectTask.onDisconnect();
        returnDone = false;
    }

    /**
     * Any entry in GameState2.drops whose frame-set kind is 19 counts as a boss being present.
     */
    public static boolean hasBossNearby() {
        for (int i = 0; i < GameState2.drops.size(); i++) {
            if (((ActorMove) GameState2.drops.elementAt(i)).frameSet.kind == 19) {
                return true;
            }
        }
        return false;
    }

    /**
     * Despite its name, this picks up the closest wanted drop within distance 115, passing the
     * pickup mode check, and sends one pickUp request for it.
     */
    public static void attackNearestMonster() {
        int bestDist = 115;
        ActorMove nearestItem = null;
        Player currentPlayer = Player.current();
        for (int i = 0; i < GameState2.drops.size(); i++) {
            ActorMove drop = (ActorMove) GameState2.drops.elementAt(i);
            int dist = approxDistance(currentPlayer.x, currentPlayer.y, drop.x, drop.y);
            if ((bestDist == -1 || dist < bestDist) && (BotHelper.wantsItem(drop.frameSet) || currentPlayer.job.flag == 1 && drop.frameSet.id == 218)
                    && (BotHelper.pickupMode() > 2 || drop.frameSet.kind == 19 || drop.frameSet.stackable && BotHelper.isWantedId(drop.frameSet.id))) {
                bestDist = dist;
                nearestItem = drop;
            }
        }
        if (nearestItem != null) {
            ActionSender.getInstance().pickUp(nearestItem.id);
        }
    }

    // Integer square root of the squared distance (Newton iteration)
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        int x0 = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (x0 <= 0) {
            return 0;
        }
        int r = (x0 + 1) / 2;
        int c;
        do {
            c = r;
            r = (r / 2) + (x0 / (r << 1));
        } while (Math.abs(c - r) > 1);
        return r;
    }

    public String toString() {
        return new StringBuffer().append("Auto hang động ").append(getLevelCode()).toString();
    }
}
