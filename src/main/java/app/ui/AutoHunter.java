/*
 * Hunts by player level bracket: levelCode picks the target map for the bracket, and the top
 * bracket (code 157) runs a three-map boss sequence instead. On other brackets updateTick travels
 * to pendingZone, then either re-attacks a remembered monster or attacks by skill. rememberTarget
 * snapshots a monster on a special-route map, markResuming arms a resume in the safe state if the
 * snapshot is under 15 s old and the map and region match, and findResumeTarget searches for it
 * for up to 45 s. Boss progress and exit/return gates are static flags shared by every instance.
 */
package app.ui;

import java.util.Calendar;
import java.util.TimeZone;

public class AutoHunter extends BotTask {
    /**
     * Parallel inclusive ranges: bracket i covers levelMin[i]..levelMax[i] and maps to
     * levelCodes[i] and levelLabels[i]; the last max is Integer.MAX_VALUE, so any level from 90 up
     * lands in the final bracket.
     */
    private static final int[] levelMin = new int[]{30, 40, 50, 60, 70, 90};
    private static final int[] levelMax = new int[]{39, 49, 59, 69, 89, 2147483647};
    private static final int[] levelCodes = new int[]{91, 94, 105, 114, 125, 157};
    private static final String[] levelLabels = new String[]{"35", "45", "55", "65", "75", "95"};
    /**
     * Resume snapshot: resumeStarted is set when a target is remembered, resumeSince when the
     * resume is armed, and resumeChecked limits markResuming to one evaluation until updateTick
     * sees a non-safe state.
     */
    private int resumeMap = -1;
    private int resumeZone = -1;
    private int resumeX;
    private int resumeY;
    private int resumeSlot = -1;
    private boolean resumeBoss;
    private long resumeStarted;
    private long resumeSince;
    private boolean resuming;
    private boolean resumeChecked;
    private long lastBossDoneTime;
    /**
     * bossExitPending and bossReturnPending gate rotateZone and applyPendingDelay; the Done and
     * Fought flags record which of the three boss stages runLoop has reached.
     */
    public static boolean bossExitPending;
    public static boolean bossReturnPending;
    public static boolean pendingReset;
    public static boolean bossOneDone;
    public static boolean bossTwoDone;
    public static boolean bossThreeDone;
    public static boolean bossOneFought;
    public static boolean bossTwoFought;
    public static boolean bossThreeFought;

    /**
     * Example: level 45 matches bracket 1 (40..49), so levelCode gives 94 and levelLabel gives
     * "45"; level 25 matches nothing and yields -1, which levelCode passes on and levelLabel turns
     * into an empty string.
     */
    private static int levelIndex() {
        int level = Player.current().level;
        for (int i = 0; i < levelMin.length; i++) {
            if (level >= levelMin[i] && level <= levelMax[i]) {
                return i;
            }
        }
        return -1;
    }

    public static int levelCode() {
        int idx = levelIndex();
        return idx < 0 ? -1 : levelCodes[idx];
    }

    /**
     * Reads one Calendar field in the Asia/Ho_Chi_Minh zone; callers pass 11 (HOUR_OF_DAY) and 12
     * (MINUTE).
     */
    public static int getVietnamTimeField(int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return calendar.get(field);
    }

    public static String levelLabel() {
        int i2 = AutoHunter.levelIndex();
        return i2 < 0 ? "" : levelLabels[i2];
    }

    /**
     * Points pendingZone at the current bracket's code, sets paused from whether that code is a
     * special route, marks currentZone -2, and wipes all boss flags and the resume snapshot so the
     * next tick starts over.
     */
    public void retryLoad() {
        super.prepareForZone();
        this.pendingZone = levelCode();
        this.paused = WorldMap.isSpecialRoute(AutoHunter.levelCode());
        this.currentZone = -2;
        bossOneDone = false;
        bossTwoDone = false;
        bossThreeDone = false;
        bossOneFought = false;
        bossTwoFought = false;
        bossThreeFought = false;
        if (pendingReset) {
            pendingReset = false;
        }
        this.resetState();
    }

    /**
     * The boss bracket is excluded, so remember, arm and resume steps do nothing there.
     */
    private boolean isHuntable() {
        return AutoHunter.levelCode() != 157;
    }

    void rememberTarget(Monster monster) {
        // Only a live monster (hp above 0, state other than 0 or 1) on a special-route map is
        // remembered, and never while a resume is already running, so an armed snapshot is not
        // overwritten.
        if (!this.isHuntable() || this.resuming || monster == null || monster.hp <= 0 || monster.state == 0 || monster.state == 1 || !WorldMap.isSpecialRoute(WorldMap.currentMapId)) {
            return;
        }
        this.resumeMap = WorldMap.currentMapId;
        this.resumeZone = WorldMap.mapRegion;
        this.resumeX = monster.x;
        this.resumeY = monster.y;
        this.resumeSlot = monster.slot;
        this.resumeBoss = monster.boss;
        this.resumeStarted = System.currentTimeMillis();
    }

    /**
     * Arms at most once per safe-state spell. Example: remembered at t and checked at t+10 s on
     * the same map and region, resuming starts; at t+20 s the 15 s window has passed, nothing is
     * armed, and resumeChecked stays true until updateTick leaves the safe state.
     */
    private void markResuming() {
        if (this.resumeChecked) {
            return;
        }
        this.resumeChecked = true;
        long now = System.currentTimeMillis();
        if (!this.isHuntable() || !WorldMap.isSpecialRoute(WorldMap.currentMapId) || this.resumeStarted <= 0L || now - this.resumeStarted > 15000L || this.resumeMap != WorldMap.currentMapId || this.resumeZone != WorldMap.mapRegion) {
            return;
        }
        this.resuming = true;
        this.resumeSince = now;
        System.out.println(new StringBuffer().append("[HD-RESUME] SAVE map=").append(this.resumeMap).append(" khu=").append(this.resumeZone).append(" xy=(").append(this.resumeX).append(",").append(this.resumeY).append(") s=").append(this.resumeSlot).append(" boss=").append(this.resumeBoss).toString());
    }

    /**
     * Reacts only in the safe state and only when the new mapId differs from the current map.
     */
    void onPositionChange(int mapId, int zone) {
        Player player = Player.current();
        if (player == null || !this.isHuntable() || !BotTask.isSafeState(player) || mapId == WorldMap.currentMapId) {
            return;
        }
        this.markResuming();
    }

    /**
     * Returns the nearest live monster with the remembered slot and boss flag within 180 on x and
     * 100 on y of the saved position. Being on the wrong map or region returns null without
     * clearing, so the resume waits until the 45 s limit; a miss on the right map clears it so
     * later ticks attack normally.
     */
    private Monster findResumeTarget() {
        if (!this.isHuntable() || !this.resuming) {
            return null;
        }
        if (System.currentTimeMillis() - this.resumeSince > 45000L) {
            this.clearResume("qua-han");
            return null;
        }
        if (WorldMap.currentMapId != this.resumeMap || WorldMap.mapRegion != this.resumeZone) {
            return null;
        }
        if (GameState2.monsters.size() == 0) {
            return null;
        }
        Monster nearest = null;
        int nearestDist = -1;
        int i = 0;
        while (i < GameState2.monsters.size()) {
            int dx;
            int dy;
            Monster mob = (Monster) GameState2.monsters.elementAt(i);
            // The body runs only when every term of the negated disjunction is false, so all terms
            // are evaluated and dx and dy are both set; non-boss monsters that MonsterFilter
            // accepts are passed over.
            if (!(mob == null || mob.hp <= 0 || mob.state == 0 || mob.state == 1 || mob.boss != this.resumeBoss || mob.slot != this.resumeSlot || !this.resumeBoss && MonsterFilter.accept(mob) || (dx = Math.abs(mob.x - this.resumeX)) > 180 || (dy = Math.abs(mob.y - this.resumeY)) > 100)) {
                // Distance is the larger axis gap: dx 50 and dy 80 give 80.
                int dist = dx > dy ? dx : dy;
                if (nearest == null || dist < nearestDist) {
                    nearest = mob;
                    nearestDist = dist;
                }
            }
            ++i;
        }
        if (nearest == null) {
            System.out.println(new StringBuffer().append("[HD-RESUME] MISS map=").append(WorldMap.currentMapId).append(" khu=").append(WorldMap.mapRegion).append(" xy=(").append(this.resumeX).append(",").append(this.resumeY).append(") s=").append(this.resumeSlot).toString());
            this.clearResume("quai-cu-khong-con");
            return null;
        }
        System.out.println(new StringBuffer().append("[HD-RESUME] HIT map=").append(WorldMap.currentMapId).append(" khu=").append(WorldMap.mapRegion).append(" target=M").append(nearest.id).append("/S").append(nearest.slot).append(" at=(").append(nearest.x).append(",").append(nearest.y).append(")").toString());
        return nearest;
    }

    /**
     * Stops resuming but, unlike clearResume, leaves the snapshot and resumeChecked as they are,
     * so markResuming cannot re-arm before the next non-safe tick.
     */
    private void finishResume() {
        if (!this.resuming) {
            return;
        }
        this.resuming = false;
        this.resumeSince = 0L;
        System.out.println("[HD-RESUME] CLEAR reason=da-gui-don-danh");
    }

    /**
     * Logs only when a resume was active, but always wipes the snapshot.
     */
    private void clearResume(String reason) {
        if (this.resuming) {
            System.out.println(new StringBuffer().append("[HD-RESUME] CLEAR reason=").append(reason).toString());
        }
        this.resetState();
    }

    private void resetState() {
        this.resumeMap = -1;
        this.resumeZone = -1;
        this.resumeX = 0;
        this.resumeY = 0;
        this.resumeSlot = -1;
        this.resumeBoss = false;
        this.resumeStarted = 0L;
        this.resumeSince = 0L;
        this.resuming = false;
        this.resumeChecked = false;
    }

    /**
     * In the safe state it tries to arm a resume and handles zone loading; any other tick clears
     * resumeChecked so the next safe-state entry checks again.
     */
    protected void updateTick() {
        if (BotTask.isSafeState(Player.current())) {
            this.markResuming();
            BotTask.handleZoneLoad(false);
            return;
        }
        this.resumeChecked = false;
        
        if (GameState2.players.size() > 1) {
            PacketSender.getInstance().onPlayersNearby();
        }
        
        if (AutoHunter.levelCode() == 157) {
            this.runBossSequence();
            return;
        }
        
        if (WorldMap.currentMapId == this.pendingZone) {
            int nextZone = this.moveToPlayerTarget(
                Player.targetX, 
                Player.targetY, 
                Player.targetMapId
            );
            // A resume target takes priority over the normal skill attack for this tick.
            Monster resumeTarget = this.findResumeTarget();
            if (resumeTarget != null) {
                long lastAttackTime = this.getLastTargetTime();
                this.attackWithTarget(-1, nextZone, resumeTarget);
                // The resume ends only if the attack advanced the last-target time; otherwise the
                // same target is tried on later ticks within the 45 s limit.
                if (this.getLastTargetTime() > lastAttackTime) {
                    this.finishResume();
                }
                return;
            }
            this.attackWithSkill(-1, nextZone);
        } else {
            // Off the target map, travel there first.
            this.handleMapChange(this.pendingZone, this.currentZone, -1, -1);
        }
    }

    /**
     * Stages run in order on maps 157, 158 and 159. In each stage: off the map, travel there; with
     * no type-19 drop and no fight yet, attack with the stage's skill argument; once a type-19
     * drop is present, mark the stage fought and pick up; once fought and none remain, mark it
     * done after 250 ms.
     */
    private void runBossSequence() {
        int h = AutoHunter.getVietnamTimeField(11);
        int m = AutoHunter.getVietnamTimeField(12);
        
        // Reset boss progress on a boss map when the player's status value is zero
        if ((WorldMap.currentMapId == 157 || WorldMap.currentMapId == 158 || WorldMap.currentMapId == 159) && Player.statusValue == 0
                && (bossOneDone || bossTwoDone || bossThreeDone 
                    || bossOneFought || bossTwoFought || bossThreeFought)) {
            bossOneDone = false;
            bossTwoDone = false;
            bossThreeDone = false;
            bossOneFought = false;
            bossTwoFought = false;
            bossThreeFought = false;
            this.pendingZone = 157;
        }
        
        // The Done flags are checked as prefixes (none, one, one and two, all), so a stage is
        // reached only after the earlier ones are done.
        if (!bossOneDone && !bossTwoDone && !bossThreeDone) {
            if (WorldMap.currentMapId == 157) {
                if (!AutoHunter.hasBossNearby() && bossOneFought) {
                    bossOneDone = true;
                    Sleeper.sleep(250L);
                    return;
                }
                if (!bossOneFought && !AutoHunter.hasBossNearby()) {
                    this.attackWithSkill(199, -1);
                    return;
                }
                if (AutoHunter.hasBossNearby()) {
                    bossOneFought = true;
                    AutoHunter.targetNearestMob();
                    return;
                }
            } else {
                this.handleMapChange(157, -2, -1, -1);
                return;
            }
        } else if (bossOneDone && !bossTwoDone && !bossThreeDone) {
            if (WorldMap.currentMapId == 158) {
                if (!AutoHunter.hasBossNearby() && bossTwoFought) {
                    bossTwoDone = true;
                    Sleeper.sleep(250L);
                    return;
                }
                if (!bossTwoFought && !AutoHunter.hasBossNearby()) {
                    this.attackWithSkill(200, -1);
                    return;
                }
                if (AutoHunter.hasBossNearby()) {
                    bossTwoFought = true;
                    AutoHunter.targetNearestMob();
                    return;
                }
            } else {
                this.handleMapChange(158, -2, -1, -1);
                return;
            }
        } else if (bossOneDone && bossTwoDone && !bossThreeDone) {
            if (WorldMap.currentMapId == 159) {
                if (bossThreeFought && !AutoHunter.hasBossNearby()) {
                    bossThreeDone = true;
                    Sleeper.sleep(250L);
                    return;
                }
                if (!bossThreeFought && !AutoHunter.hasBossNearby()) {
                    // Window is hour bossMapId or the next hour before minute bossMinX; with
                    // bossMapId 23 and bossMinX 10 it covers 23:00 to 00:09. Inside it, status
                    // below 61 keeps attacking, otherwise the exit steps run at most every 30 s;
                    // outside it, attacking continues.
                    if (h == BossSchedule.bossMapId || (h == (BossSchedule.bossMapId + 1) % 24 && m < BossSchedule.bossMinX)) {
                        if (Player.statusValue < 61) {
                            this.attackWithSkill(198, -1);
                            return;
                        }
                        if (System.currentTimeMillis() - this.lastBossDoneTime >= 30000L) {
                            GameState.log("Xong 3 boss!!");
                            this.lastBossDoneTime = System.currentTimeMillis();
                            AutoHunter.applyPendingDelay();
                            AutoHunter.rotateZone();
                        }
                    } else {
                        this.attackWithSkill(198, -1);
                    }
                }
                // The waiting branches above do not return, so a type-19 drop appearing on this
                // tick is still handled.
                if (AutoHunter.hasBossNearby()) {
                    bossThreeFought = true;
                    AutoHunter.targetNearestMob();
                    return;
                }
            } else {
                this.handleMapChange(159, -2, -1, -1);
                return;
            }
        } else if (bossOneDone && bossTwoDone && bossThreeDone) {
            // All three done: on any boss map the exit steps run at most every 30 s; anywhere else
            // the player is sent back to map 157.
            if (WorldMap.currentMapId == 157 || WorldMap.currentMapId == 158 || WorldMap.currentMapId == 159) {
                if (System.currentTimeMillis() - this.lastBossDoneTime >= 30000L) {
                    GameState.log("Xong 3 boss");
                    this.lastBossDoneTime = System.currentTimeMillis();
                    AutoHunter.applyPendingDelay();
                    AutoHunter.rotateZone();
                }
                return;
            }
            this.handleMapChange(157, -2, -1, -1);
            return;
        }
    }

    /**
     * Acts only when a return is pending, no exit is pending, the hour is the one after bossMapId
     * and the minute is exactly 1; it sends the current player in the second list with mode 2,
     * clears the return flag and resets automation. Called at most every 30 s, it still lands in
     * that minute while ticks keep running.
     */
    public static void applyPendingDelay() {
        int h = AutoHunter.getVietnamTimeField(11);
        int m = AutoHunter.getVietnamTimeField(12);
        
        if (bossReturnPending && !bossExitPending && h == (BossSchedule.bossMapId + 1) % 24) {
            if (m == 1) {
                SyncVector dyingPlayers = new SyncVector();
                dyingPlayers.addElement(Player.current());
                PacketSender.getInstance().sendPlayerLists(new SyncVector(), dyingPlayers, 2);
                bossReturnPending = false;
                GameState.resetAuto();
            }
        }
    }

    /**
     * Runs only when an exit is pending and no return is, so these gates and applyPendingDelay's
     * cannot both fire from the same flags.
     */
    public static void rotateZone() {
        if (bossExitPending && !bossReturnPending) {
            GameState.resetAuto();
            Sleeper.sleep(1000L);
            ActionHelper.reset();
            bossExitPending = false;
        }
    }
    
    /**
     * Reports true as soon as any drop carries an item of type 19.
     */
    public static boolean hasBossNearby() {
        for (int i = 0; i < GameState2.drops.size(); ++i) {
            ItemDrop drop = (ItemDrop)GameState2.drops.elementAt(i);
            if (drop.item.type == 19) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Picks up the closest drop strictly within 115 units whose item passes GameState.isValid (or
     * is item 218 for profile 1) and that qualifies by delay above 2, type 19, or being full and
     * flagged; nothing is sent if none qualifies.
     */
    public static void targetNearestMob() {
        ItemDrop nearest = null;
        int nearestDist = 115;
        Player player = Player.current();
        for (int i = 0; i < GameState2.drops.size(); ++i) {
            ItemDrop obj = (ItemDrop)GameState2.drops.elementAt(i);
            int d = AutoHunter.distance(player.x, player.y, obj.x, obj.y);
            if ((nearestDist == -1 || d < nearestDist)
                    && (GameState.isValid(obj.item) || player.profile.id == 1 && obj.item.id == 218)
                    && (GameState.getDelay() > 2 || obj.item.type == 19 || obj.item.isFull && GameState.isFlag(obj.item.id))) {
                nearestDist = d;
                nearest = obj;
            }
        }
        if (nearest != null) {
            PacketSender.getInstance().pickUp(nearest.id);
        }
    }
    
    // Integer square root of the squared distance by Newton iteration
    public static int distance(int x1, int y1, int x2, int y2) {
        // Example: (0,0) to (3,4) gives 25; guesses go 13, 6, 5 and stop once consecutive guesses
        // differ by at most 1, returning 5.
        int sqDist = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (sqDist <= 0) {
            return 0;
        }
        int guess = (sqDist + 1) / 2;
        int lastGuess;
        do {
            lastGuess = guess;
            guess = guess / 2 + sqDist / (guess << 1);
        } while (Math.abs(lastGuess - guess) > 1);
        return guess;
    }

    /**
     * The label is empty when the level is below every bracket.
     */
    public String toString() {
        return new StringBuffer().append("Auto hang động ").append(AutoHunter.levelLabel()).toString();
    }
}
