/*
 * Drives an automated hunting loop chosen by player level: the level table picks a map, and levels
 * that map to 157 run a three-stage boss sequence on maps 157, 158 and 159 instead of normal
 * hunting. For other maps, update() attacks on the level map, travels there when elsewhere, and
 * keeps a short-lived record of the last attacked target so it can go back to that target after a
 * map change. The boss stages move forward through the static done and engaged flags. After the
 * third stage, applyZoneCooldown and rotateZone act on the pendingTurnIn and pendingCollect flags.
 * throttleSwitch resets all of this state.
 */
package bot;

import java.util.Calendar;
import java.util.TimeZone;

public class AutoHunt
extends CombatBot {
    /**
     * Time of the last "done" log in the boss sequence; it spaces the cooldown and rotate calls at
     * least 30 seconds apart.
     */
    private long bossDoneAt;
    public static boolean boss1Done;
    public static boolean boss2Done;
    public static boolean boss3Done;
    public static boolean boss1Engaged;
    public static boolean boss2Engaged;
    public static boolean boss3Engaged;
    public static boolean pendingTurnIn;
    public static boolean pendingCollect;
    public static boolean skipLoot;

    // Module HD-RESUME: nho diem da trung khi map di chuyen, xoa ngay khi trung lai.
    private int savedMapId = -1, savedZone = -1, savedX, savedY, savedSlot = -1;
    /**
     * A savedMapId or savedSlot of -1, or a savedAt of 0, means nothing is remembered;
     * resetResumeState puts these values back.
     */
    private boolean savedBoss;
    private long savedAt, resumeAt;
    /**
     * resuming allows findResumeTarget to search. resumeChecked limits markResumable to one check
     * per idle spell, because update() clears it on every tick where the player is not idle.
     */
    private boolean resuming, resumeChecked;

    // bang khoang cap do -> map va nhan hien thi
    private static final int[] levelMin = new int[]{ 30, 40, 50, 60, 70, 90 };
    /**
     * The four tables are parallel and the ranges do not overlap. Level 45 gives index 1, map 94
     * and label "45". Any level below 30 matches no range and gives -1.
     */
    private static final int[] levelMax = new int[]{ 39, 49, 59, 69, 89, Integer.MAX_VALUE };
    private static final int[] levelMapId = new int[]{ 91, 94, 105, 114, 125, 157 };
    private static final String[] levelLabel = new String[]{ "35","45","55","65","75","95" };

    // lay chi so mang cho cap do
    private static int findLevelIndex() {
        int lv = Player.current().level;
        for (int i = 0; i < levelMin.length; i++) {
            if (lv >= levelMin[i] && lv <= levelMax[i]) return i;
        }
        return -1;
    }
    public static int currentMapForLevel() {
        int i = findLevelIndex();
        return i < 0 ? -1 : levelMapId[i];
    }
    /**
     * Each call builds its own Calendar in the Asia/Ho_Chi_Minh zone, so hour and minute come from
     * two separate reads.
     */
    public static int vietnamCalendarField(int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return cal.get(field);
    }
    public static String levelLabelText() {
        int i = findLevelIndex();
        return i < 0 ? "" : levelLabel[i];
    }
    /**
     * Points currentMap at the map for the current level, sets ready from whether that map is a
     * warp node, and clears every boss flag and all resume data.
     */
    public void throttleSwitch() {
        enterMap();
        currentMap = currentMapForLevel();
        ready = TileMap.isWarpNode(currentMapForLevel());
        targetMap = -2;
        boss1Done = boss2Done = boss3Done = false;
        boss1Engaged = boss2Engaged = boss3Engaged = false;
        skipLoot = false;
        resetResumeState();
    }
    /**
     * False only when the level map is 157 (level 90 and up), which sends update() into
     * handleBossSequence.
     */
    private boolean isNotBossMap() { return currentMapForLevel() != 157; }

    // Module HD-RESUME: nho mot target dang duoc danh.
    void rememberTarget(BuffState m) {
        // Saves only a target that is alive with a state other than 0 or 1, on a warp-node map,
        // outside the boss route, and only when no resume is already running.
        if (!isNotBossMap() || resuming || m == null || m.hp <= 0 || m.state == 0 || m.state == 1 || !TileMap.isWarpNode(TileMap.currentMapId)) return;
        savedMapId = TileMap.currentMapId; savedZone = TileMap.spawnType;
        savedX = m.x; savedY = m.y; savedSlot = m.slot; savedBoss = m.isBoss;
        savedAt = System.currentTimeMillis();
    }

    // HD-RESUME: danh dau de quay lai target da luu neu van con trong 15 giay.
    private void markResumable() {
        if (resumeChecked) return;

        resumeChecked = true; long now = System.currentTimeMillis();

        // A resume starts only if the save is at most 15 seconds old and the player is still on
        // the same map and spawnType. For example, a save at t=0 followed by a check at t=16000 ms
        // is dropped.
        if (!isNotBossMap() || !TileMap.isWarpNode(TileMap.currentMapId) || savedAt <= 0L || now - savedAt > 15000L || savedMapId != TileMap.currentMapId || savedZone != TileMap.spawnType) return;

        resuming = true; resumeAt = now;
        System.out.println("[HD-RESUME] SAVE map=" + savedMapId + " khu=" + savedZone + " xy=(" + savedX + "," + savedY + ") s=" + savedSlot + " boss=" + savedBoss);
    }

    void onMapChanged(int mapId, int zoneId) {
        Player me = Player.current();
        // An unchanged map id returns early. Otherwise this is the same check that update() makes
        // on idle ticks.
        if (me == null || !isNotBossMap() || !CombatBot.isPlayerIdle(me) || mapId == TileMap.currentMapId) return;

        markResumable();
    }

    // HD-RESUME: tim lai target da luu theo slot va toa do gan nhat.
    private BuffState findResumeTarget() {
        if (!isNotBossMap() || !resuming) return null;
        // A resume can run for at most 45 seconds from resumeAt. After that, everything saved is
        // wiped.
        if (System.currentTimeMillis() - resumeAt > 45000L) { clearResume("qua-han"); return null; }
        if (TileMap.currentMapId != savedMapId || TileMap.spawnType != savedZone) return null;
        if (GameCanvas.monsters.size() == 0) return null;

        BuffState best = null; int bestScore = -1;
        for (int i = 0; i < GameCanvas.monsters.size(); i++) {
            BuffState m = (BuffState) GameCanvas.monsters.elementAt(i);

            // A candidate must have the saved slot and the same boss flag. Non-boss monsters that
            // Filter.accepts are also skipped.
            if (m == null || m.hp <= 0 || m.state == 0 || m.state == 1 || m.isBoss != savedBoss || m.slot != savedSlot || (!savedBoss && Filter.accepts(m))) continue;

            int dx = Math.abs(m.x - savedX), dy = Math.abs(m.y - savedY);
            // Only monsters within 180 horizontally and 100 vertically of the saved point count.
            if (dx > 180 || dy > 100) continue;

            // The score is the larger axis offset. An offset of (30, 70) scores 70, so it beats
            // (90, 10), which scores 90.
            int score = dx > dy ? dx : dy;
            if (best == null || score < bestScore) { best = m; bestScore = score; }
        }

        // If no match is found, the saved data is cleared so the next tick does not search again.
        if (best == null) {
            System.out.println("[HD-RESUME] MISS map=" + TileMap.currentMapId + " khu=" + TileMap.spawnType + " xy=(" + savedX + "," + savedY + ") s=" + savedSlot);
            clearResume("quai-cu-khong-con"); return null;
        }

        System.out.println("[HD-RESUME] HIT map=" + TileMap.currentMapId + " khu=" + TileMap.spawnType + " target=M" + best.monsterId + "/S" + best.slot + " at=(" + best.x + "," + best.y + ")");

        return best;
    }

    private void clearResumeOnKill() {
        if (!resuming) return;

        // Only the resuming flag and its timer are cleared. The saved position stays until
        // resetResumeState runs.
        resuming = false;
        resumeAt = 0L;
        System.out.println("[HD-RESUME] CLEAR reason=da-gui-don-danh");
    }

    private void clearResume(String reason) {
        if (resuming) System.out.println("[HD-RESUME] CLEAR reason=" + reason);

        resetResumeState();
    }

    private void resetResumeState() {
        savedMapId = -1; savedZone = -1; savedX = 0; savedY = 0; savedSlot = -1; savedBoss = false; savedAt = 0L; resumeAt = 0L; resuming = resumeChecked = false;
    }


    protected void update() {
        if (CombatBot.isPlayerIdle(Player.current())) {
            markResumable(); CombatBot.handleZoneSwitch(false); return;
        }
        resumeChecked = false;
        // Calls stop when more than one other player is present, then carries on with the same
        // tick.
        if (GameCanvas.otherPlayers.size() > 1) ActionDispatcher.getInstance().stop();
        if (isNotBossMap()) {
            if (TileMap.currentMapId == currentMap) {
                int safeZ = isBlockedByMob(
                    Player.aimX, Player.aimY, Player.aimZ);
                BuffState resumeTarget = findResumeTarget();
                if (resumeTarget != null) {
                    // If getLastTargetTime moves forward during the attack, a hit on the resumed
                    // target is taken as sent, and resuming ends.
                    long seenAt = getLastTargetTime();
                    attackWithSkill(-1, safeZ, resumeTarget);
                    if (getLastTargetTime() > seenAt) clearResumeOnKill();
                    return;
                }
                attackAtPoint(-1, safeZ);
            } else {
                onRemap(currentMap, targetMap, -1, -1);
            }
            return;
        }
        handleBossSequence();
    }

    private void handleBossSequence() {
        int hour = vietnamCalendarField(Calendar.HOUR_OF_DAY);
        int minute   = vietnamCalendarField(Calendar.MINUTE);
        // Starting on any of maps 157 to 159 with Player.progress at 0 while any flag is set
        // restarts the sequence from stage one.
        if ((TileMap.currentMapId == 157 || TileMap.currentMapId == 158 || TileMap.currentMapId == 159) && Player.progress == 0 && (boss1Done || boss2Done || boss3Done || boss1Engaged || boss2Engaged || boss3Engaged)) {
            boss1Done = boss2Done = boss3Done = false;
            boss1Engaged = boss2Engaged = boss3Engaged = false;
            currentMap = 157;
        }
        // Each stage follows the same rules. If the stage is engaged and no boss is visible, it is
        // marked done. If it is not engaged and none is visible, the code calls attackAtPoint with
        // that stage's code. If a boss is visible, the stage is marked engaged and the nearest
        // drop is picked up.
        if (!boss1Done && !boss2Done && !boss3Done) {
            if (TileMap.currentMapId == 157) {
                if (!hasBossOnScreen() && boss1Engaged) {
                    boss1Done = true;
                    Delay.pause(250L);
                    return;
                }
                if (!boss1Engaged && !hasBossOnScreen()) {
                    attackAtPoint(199, -1);
                    return;
                }
                if (hasBossOnScreen()) {
                    boss1Engaged = true;
                    selectNearestTarget();
                }
            } else {
                onRemap(157, -2, -1, -1);
            }
        } else if (boss1Done && !boss2Done && !boss3Done) {
            if (TileMap.currentMapId == 158) {
                if (!hasBossOnScreen() && boss2Engaged) {
                    boss2Done = true;
                    Delay.pause(250L);
                    return;
                }
                if (!boss2Engaged && !hasBossOnScreen()) {
                    attackAtPoint(200, -1);
                    return;
                }
                if (hasBossOnScreen()) {
                    boss2Engaged = true;
                    selectNearestTarget();
                }
            } else {
                onRemap(158, -2, -1, -1);
            }
        } else if (boss1Done && boss2Done && !boss3Done) {
            if (TileMap.currentMapId == 159) {
                if (boss3Engaged && !hasBossOnScreen()) {
                    boss3Done = true;
                    Delay.pause(250L);
                    return;
                }
                if (!boss3Engaged && !hasBossOnScreen()) {
                    // The window is bossHour, or the next hour below bossMinuteLimit, with
                    // wrap-around. For example, bossHour 23 accepts 23:xx and 0:00 up to the
                    // limit.
                    if (hour == Config.bossHour || (hour == (Config.bossHour + 1) % 24 && minute < Config.bossMinuteLimit)) {
                        if (Player.progress < 61) {
                            attackAtPoint(198, -1);
                            return;
                        }
                        // Inside the window with progress of at least 61, the cooldown and rotate
                        // steps run at most once every 30 seconds.
                        if (System.currentTimeMillis() - bossDoneAt >= 30000L) {
                            GameData.log("Xong 3 boss!!");
                            bossDoneAt = System.currentTimeMillis();
                            applyZoneCooldown();
                            rotateZone();
                        }
                    } else {
                        attackAtPoint(198, -1);
                    }
                }
                if (hasBossOnScreen()) {
                    boss3Engaged = true;
                    selectNearestTarget();
                }
            } else {
                onRemap(159, -2, -1, -1);
            }
        } else if (boss1Done && boss2Done && boss3Done) {
            // When all three stages are done, the player is sent back to 157 if off the route.
            // Otherwise the cooldown and rotate steps repeat every 30 seconds.
            if (!(TileMap.currentMapId == 157 || TileMap.currentMapId == 158 || TileMap.currentMapId == 159)) {
                onRemap(157, -2, -1, -1);
            } else if (System.currentTimeMillis() - bossDoneAt >= 30000L) {
                GameData.log("Xong 3 boss");
                bossDoneAt = System.currentTimeMillis();
                applyZoneCooldown();
                rotateZone();
            }
        }
    }
    public static void applyZoneCooldown() {
        int hr = vietnamCalendarField(Calendar.HOUR_OF_DAY);
        int min   = vietnamCalendarField(Calendar.MINUTE);
        // Runs only when a turn-in is pending, no collect is pending, and the time is exactly
        // minute 1 of the hour after bossHour. It sends the current player in the removal list
        // with code 2 and then clears pendingTurnIn.
        if (!pendingTurnIn || pendingCollect) return;
        if (hr != (Config.bossHour + 1) % 24 || min != 1) return;
        SyncVector del = new SyncVector();
        del.addElement(Player.current());
        ActionDispatcher.getInstance().sendParty(new SyncVector(), del, 2);
        pendingTurnIn = false;
        GameData.resetTarget();
    }

    public static void rotateZone() {
        // Needs pendingCollect without pendingTurnIn. This is the opposite condition to
        // applyZoneCooldown, so at most one of the two acts on any call.
        if (!pendingCollect || pendingTurnIn) return;
        GameData.resetTarget();
        Delay.pause(1000L);
        ReloginThread.onDisconnect();
        pendingCollect = false;
    }
    public static boolean hasBossOnScreen() {
        for (int i = 0; i < GameCanvas.drops.size(); i++) {
            // "Boss on screen" means any entry in the drops list whose curve type is 19.
            if (((Tween) GameCanvas.drops.elementAt(i)).curve.type == 19) return true;
        }
        return false;
    }

    public static void selectNearestTarget() {
        // Only drops closer than 115 are eligible. Each accepted drop lowers the bound, so the
        // closest qualifying drop is the one picked up, through its speed value.
        int nearest = 115;
        Tween drop = null;
        Player p = Player.current();
        for (int i = 0; i < GameCanvas.drops.size(); i++) {

            Tween candidate = (Tween) GameCanvas.drops.elementAt(i);
            int dist = approxDistance(p.x, p.y, candidate.currentValue, candidate.currentY);
            if (nearest == -1 || dist < nearest) {
                if (GameData.wantsItem(candidate.curve)
                || (p.stats.kind == 1 && candidate.curve.id == 218)) {

                    // When potions are at 2 or fewer, only type-19 drops, or stackable drops whose
                    // id GameData reports as usable, are accepted.
                    if (GameData.potionCount() > 2 || candidate.curve.type == 19
                       || (candidate.curve.stackable && GameData.isUsable(candidate.curve.id))) {
                        nearest = dist; drop = candidate;
                    }
                }
            }
        }
        if (drop != null) ActionDispatcher.getInstance().pickUp(drop.speed);
    }

    // can bac hai nguyen cua binh phuong khoang cach, lap theo Newton
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        int d2 = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (d2 <= 0) return 0;
        // Newton's method on the integer square root. For d2=25 the guesses are 13, then 6, then
        // 5; the loop stops when consecutive guesses differ by at most 1 and returns 5.
        int root = (d2 + 1) / 2;
        while (true) {
            int prev = root;
            root = root / 2 + d2 / (root << 1);
            if (Math.abs(prev - root) <= 1) break;
        }
        return root;
    }

    public String toString() {
        return "Auto hang động " + levelLabelText();
    }
}
