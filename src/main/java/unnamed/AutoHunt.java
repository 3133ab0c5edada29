/*
 * Drives an automated hunting loop whose target map comes from the current actor's level tier,
 * with a separate three-map sequence for the top tier. beginRecall resets everything before a run,
 * and onTick is then called repeatedly: it either runs handleBossPhase for map 157, or travels to
 * zoneId and picks a target there. A short-lived resume record lets the loop go back to the same
 * monster after the actor becomes unavailable: rememberTarget stores it, saveResumeState arms it
 * once per unavailable spell, and findResumeTarget consumes it. The static phase and trade flags
 * are shared with other code and persist across instances.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public class AutoHunt extends AutoCombat {


    /**
     * Progress flags for handleBossPhase: One, Two and Three mark maps 157, 158 and 159 finished,
     * while Four, Five and Six record that a type-19 drop was seen on each of those maps.
     */
    public static boolean phaseOneDone;
    public static boolean phaseTwoDone;
    public static boolean phaseThreeDone;
    public static boolean phaseFourDone;
    public static boolean phaseFiveDone;
    public static boolean phaseSixDone;


    /**
     * Parallel tables indexed by levelTierIndex; the ranges are contiguous from 30 upward, so any
     * level of 30 or more falls into exactly one tier.
     */
    private static final int[] minLevels = {30, 40, 50, 60, 70, 90};
    private static final int[] maxLevels = {39, 49, 59, 69, 89, Integer.MAX_VALUE};
    private static final int[] mapIds = {91, 94, 105, 114, 125, 157};
    private static final String[] levelLabels = {"35", "45", "55", "65", "75", "95"};

    /**
     * Returns the first tier whose inclusive range holds the actor's level, or -1 below 30; for
     * example, level 45 gives tier 1.
     */
    private static int levelTierIndex() {
        final int level = Actor.current().level;
        for (int i = 0; i < minLevels.length; i++) {
            if (level >= minLevels[i] && level <= maxLevels[i]) return i;
        }
        return -1;
    }

    /**
     * Level 45 maps to 94; -1 means no tier applies, and levels of 90 or more give 157, which
     * switches onTick to the boss sequence.
     */
    public static int getTargetMapId() {
        final int tier = levelTierIndex();
        return tier < 0 ? -1 : mapIds[tier];
    }

    /**
     * Builds a fresh Calendar for the current instant; setting the zone makes get() report fields
     * as seen in that zone, not the JVM default.
     */
    public static int getVietnamTime(int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return cal.get(field);
    }

    /**
     * Empty string when the level is below every tier, so toString still works.
     */
    public static String getLevelLabel() {
        final int tier = levelTierIndex();
        return tier < 0 ? "" : levelLabels[tier];
    }

    /**
     * Must run before the first onTick: it fixes the travel target for this level and clears all
     * phase and resume state so a new run starts from the first map.
     */
    public void beginRecall() {
        super.prepare();
        zoneId = getTargetMapId();
        mapInfo = Location.hasMap(getTargetMapId());
        zoneDestination = -2;
        phaseOneDone = false;
        phaseTwoDone = false;
        phaseThreeDone = false;
        phaseFourDone = false;
        phaseFiveDone = false;
        phaseSixDone = false;
        if (pendingReset) {pendingReset = false;}
        resetResumeFields();
    }

    /**
     * False only at the top tier, so the whole resume mechanism is inactive during the boss
     * sequence.
     */
    private boolean isAllowedMap() {
        final int targetMap = getTargetMapId();
        return targetMap != 157;
    }

    public static boolean tradePending;
    public static boolean tradeDone;
    /**
     * Shared by both completion branches of handleBossPhase so the announce/trade/relog step runs
     * at most once per 30 seconds.
     */
    private long lastBossDoneMillis; // cooldown between boss rotations
    public static boolean pendingReset;


    /**
     * Resume record: where the last live target was, identified by slot and boss flag, and when it
     * was noted; -1 and 0 mean empty.
     */
    private int savedMapId = -1;
    private int savedZoneId = -1;
    private int savedX;
    private int savedY;
    private int savedSlot = -1;
    private boolean savedBoss;
    private long savedAtMillis;
    private long resumeStartMillis;
    private boolean resumeActive;
    private boolean resumeChecked;

    /**
     * Ignored while a resume is already armed, so the saved target cannot be overwritten
     * mid-resume; dead or state 0/1 mobs are never recorded.
     */
    void rememberTarget(final Mob mob) {
        if (!isAllowedMap() || resumeActive || mob == null || mob.hp <= 0 ||
                mob.state == 0 || mob.state == 1 ||
                !Location.hasMap(Location.mapId)) {
            return;
        }
        savedMapId = Location.mapId;
        savedZoneId = Location.area;
        savedX = mob.x;
        savedY = mob.y;
        savedSlot = mob.slot;
        savedBoss = mob.boss;
        savedAtMillis = System.currentTimeMillis();
    }

    /**
     * Runs at most once until onTick clears resumeChecked again on an available tick. It arms
     * resume only if a target was saved within the last 15 seconds on the same map and area.
     */
    private void saveResumeState() {
        if (resumeChecked) {
            return;
        }
        resumeChecked = true;
        final long now = System.currentTimeMillis();
        if (!isAllowedMap() || !Location.hasMap(Location.mapId) || savedAtMillis <= 0 ||
                now - savedAtMillis > 15_000L ||
                savedMapId != Location.mapId || savedZoneId != Location.area) {
            return;
        }
        resumeActive = true;
        resumeStartMillis = now;
        System.out.println("[HD-RESUME] SAVE map=" + savedMapId + " khu=" + savedZoneId +
                " xy=(" + savedX + "," + savedY + ") s=" + savedSlot + " boss=" + savedBoss);
    }

    /**
     * Arms the resume only when the actor is unavailable and the new map differs from
     * Location.mapId.
     */
    void onMapChanged(final int newMap, final int oldMap) {
        final Actor actor = Actor.current();
        if (actor == null || !isAllowedMap() || !isUnavailable(actor) || newMap == Location.mapId) {
            return;
        }
        saveResumeState();
    }

    /**
     * Returns the live mob that best matches the saved one: same slot and boss flag, within 180
     * horizontally and 100 vertically of the saved point, and nearest by the larger of the two
     * offsets. Arming expires 45 seconds after saveResumeState, and a miss clears the record so
     * later ticks fall back to normal targeting.
     */
    private Mob findResumeTarget() {
        if (!isAllowedMap() || !resumeActive) {
            return null;
        }
        if (System.currentTimeMillis() - resumeStartMillis > 45_000L) {
            clearResume("qua-han");
            return null;
        }
        if (Location.mapId != savedMapId || Location.area != savedZoneId) {
            return null;
        }
        if (GameState2.mobs.size() == 0) {
            return null;
        }
        Mob found = null;
        int bestDist = -1;
        for (int i = 0; i < GameState2.mobs.size(); i++) {
            final Mob candidate = (Mob) GameState2.mobs.elementAt(i);
            if (candidate == null || candidate.hp <= 0 || candidate.state == 0 ||
                    candidate.state == 1 || candidate.boss != savedBoss ||
                    candidate.slot != savedSlot || (!savedBoss && MonsterFilter.accepts(candidate))) {
                continue;
            }
            final int dx = Math.abs(candidate.x - savedX);
            final int dy = Math.abs(candidate.y - savedY);
            if (dx > 180 || dy > 100) {
                continue;
            }
            final int dist = Math.max(dx, dy);
            if (found == null || dist < bestDist) {
                found = candidate;
                bestDist = dist;
            }
        }
        if (found == null) {
            System.out.println("[HD-RESUME] MISS map=" + Location.mapId + " khu=" + Location.area +
                    " xy=(" + savedX + "," + savedY + ") s=" + savedSlot);
            clearResume("quai-cu-khong-con");
            return null;
        }
        System.out.println("[HD-RESUME] HIT map=" + Location.mapId + " khu=" + Location.area +
                " target=M" + found.id + "/S" + found.slot + " at=(" + found.x + "," + found.y + ")");
        return found;
    }

    /**
     * Unlike clearResume, this keeps the saved position and only disarms, so rememberTarget may
     * record a new target afterwards.
     */
    private void clearResumeDone() {
        if (!resumeActive) {
            return;
        }
        resumeActive = false;
        resumeStartMillis = 0;
        System.out.println("[HD-RESUME] CLEAR reason=da-gui-don-danh");
    }

    private void clearResume(final String reason) {
        if (resumeActive) {
            System.out.println("[HD-RESUME] CLEAR reason=" + reason);
        }
        resetResumeFields();
    }

    private void resetResumeFields() {
        savedMapId = -1;
        savedZoneId = -1;
        savedX = 0;
        savedY = 0;
        savedSlot = -1;
        savedBoss = false;
        savedAtMillis = 0;
        resumeStartMillis = 0;
        resumeActive = false;
        resumeChecked = false;
    }

    /**
     * While the actor is unavailable, each tick tries to arm a resume and waits for revival. The
     * first available tick re-enables that check for the next unavailable spell.
     */
    protected void onTick() {
        if (isUnavailable(Actor.current())) {
            saveResumeState();
            handleReviveWait(false);
            return;
        }
        resumeChecked = false;
        if (GameState2.players.size() > 1) {
            ActionSender.getInstance().stopMoving();
        }
        if (getTargetMapId() == 157) {
            handleBossPhase();
        } else {
            // At the target map, a resumed target is engaged first; the resume is dropped only
            // once the last attack time has advanced, so a failed attempt is retried on later
            // ticks until the 45-second expiry.
            if (Location.mapId == zoneId) {
                final int nearQueued = isNearQueuedMob(Actor.skillSlot,
                        Actor.skillLevel, Actor.skillCount);
                final Mob target = findResumeTarget();
                if (target != null) {
                    final long before = getLastAttackTime();
                    engageTarget(-1, nearQueued, target);
                    if (getLastAttackTime() > before) {
                        clearResumeDone();
                    }
                } else {
                    selectTarget(-1, nearQueued);
                }
            } else {
                moveToMap(zoneId, zoneDestination, -1, -1);
            }
        }
    }

    /**
     * State machine over maps 157, 158 and 159 in that order. On each map it calls selectTarget
     * until a type-19 drop appears, loots while drops are present, and marks the map done once
     * those drops are gone. Example: on 157 with no drop, selectTarget(199); a drop appears,
     * phaseFourDone is set and looting runs; when the drop disappears, phaseOneDone is set and the
     * next tick heads to 158.
     */
    private void handleBossPhase() {
        int hour = getVietnamTime(Calendar.HOUR_OF_DAY);
        int minute = getVietnamTime(Calendar.MINUTE);

        // With stamina at zero on any of the three maps, all progress is discarded and the
        // sequence restarts at 157.
        if ((Location.mapId == 157 || Location.mapId == 158 || Location.mapId == 159)
                && Actor.stamina == 0 && (phaseOneDone || phaseTwoDone || phaseThreeDone
                || phaseFourDone || phaseFiveDone || phaseSixDone)) {
            phaseOneDone = false;
            phaseTwoDone = false;
            phaseThreeDone = false;
            phaseFourDone = false;
            phaseFiveDone = false;
            phaseSixDone = false;
            zoneId = 157;
        }

        if (!phaseOneDone && !phaseTwoDone && !phaseThreeDone) {
            if (Location.mapId == 157) {
                if (!hasBossNearby() && phaseFourDone) {
                    phaseOneDone = true;
                    Delay.pause(250);
                    return;
                }
                if (!phaseFourDone && !hasBossNearby()) {
                    selectTarget(199, -1);
                } else if (hasBossNearby()) {
                    phaseFourDone = true;
                    attackNearestMonster();
                } else {
                    return;
                }
            } else {
                moveToMap(157, -2, -1, -1);
            }
        } else if (phaseOneDone && !phaseTwoDone && !phaseThreeDone) {
            if (Location.mapId == 158) {
                if (!hasBossNearby() && phaseFiveDone) {
                    phaseTwoDone = true;
                    Delay.pause(250);
                    return;
                }
                if (!phaseFiveDone && !hasBossNearby()) {
                    selectTarget(200, -1);
                } else if (hasBossNearby()) {
                    phaseFiveDone = true;
                    attackNearestMonster();
                } else {
                    return;
                }
            } else {
                moveToMap(158, -2, -1, -1);
            }
        } else if (phaseOneDone && phaseTwoDone && !phaseThreeDone) {
            if (Location.mapId == 159) {
                if (phaseSixDone && !hasBossNearby()) {
                    phaseThreeDone = true;
                    Delay.pause(250);
                    return;
                }
                if (!phaseSixDone && !hasBossNearby()) {
                    // Within the scheduled window (startHour, or the following hour before
                    // startMinute) and with stamina of at least 61, targeting stops and the
                    // end-of-run step fires, rate-limited by lastBossDoneMillis. Outside the
                    // window or with less stamina, targeting continues with 198.
                    if (hour == BossSchedule.startHour || (hour == (BossSchedule.startHour + 1) % 24 && minute < BossSchedule.startMinute)) {
                        if (Actor.stamina < 61) {selectTarget(198, -1); return;} else {
                            if (System.currentTimeMillis() - lastBossDoneMillis >= 30_000L) {
                                AppUtil.announce("Xong 3 boss!!");
                                lastBossDoneMillis = System.currentTimeMillis();
                                applyPendingDelay();
                                rotateZone();
                            }
                        }
                    } else {
                        selectTarget(198, -1);
                    }
                }
                // Reached even after the block above, so a type-19 drop on 159 is looted on the
                // same tick.
                if (hasBossNearby()) {
                    phaseSixDone = true;
                    attackNearestMonster();
                    return;
                }
            } else {
                moveToMap(159, -2, -1, -1);
            }
        } else if (phaseOneDone && phaseTwoDone && phaseThreeDone) {
            if (Location.mapId == 157 || Location.mapId == 158 || Location.mapId == 159) {
                if (System.currentTimeMillis() - lastBossDoneMillis >= 30_000L) {
                    AppUtil.announce("Xong 3 boss");
                    lastBossDoneMillis = System.currentTimeMillis();
                    applyPendingDelay();
                    rotateZone();
                }
            } else {moveToMap(157, -2, -1, -1);}
        }
    }

    /**
     * Acts only when a trade is pending and not yet done, and only during minute 1 of the hour
     * after startHour. For example, startHour 23 means 00:01. It sends the actor in a group
     * request, clears the pending flag and stops the automation.
     */
    public static void applyPendingDelay() {
        int hour = getVietnamTime(Calendar.HOUR_OF_DAY);
        int minute = getVietnamTime(Calendar.MINUTE);
        if (!tradePending || tradeDone) {return;}
        if (hour == (BossSchedule.startHour + 1) % 24 && minute == 1) {
            SyncVector items = new SyncVector();
            items.addElement(Actor.current());
            ActionSender.getInstance().sendGroup(new SyncVector(), items, 2);
            tradePending = false;
            AppUtil.stopAuto();
        }
    }

    /**
     * Runs only after a trade finished with nothing pending: it stops automation, waits one
     * second, triggers the relogin path and clears tradeDone so this happens once.
     */
    public static void rotateZone() {
        if (tradeDone && !tradePending) {
            AppUtil.stopAuto();
            Delay.pause(1000);
            ReloginThread.onDisconnect();
            tradeDone = false;
        }
    }

    /**
     * True as soon as any entry in GameState2.itemDrops has sprite type 19.
     */
    public static boolean hasBossNearby() {
        for (int i = 0; i < GameState2.itemDrops.size(); i++) {
            ItemSlot2 drop = (ItemSlot2) GameState2.itemDrops.elementAt(i);
            if (drop.sprite.type == 19) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a loot request for the closest acceptable drop. Because bestDist starts at 115, drops
     * at 115 or farther are never chosen. A drop qualifies if it is wanted, or has id 218 for a
     * rank-1 actor, and there is room: more than two free slots, a type-19 drop, or a pickable
     * item that canPick allows.
     */
    public static void attackNearestMonster() {
        int bestDist = 115;
        ItemSlot2 best = null;
        Actor me = Actor.current();
        for (int i = 0; i < GameState2.itemDrops.size(); i++) {
            ItemSlot2 drop = (ItemSlot2) GameState2.itemDrops.elementAt(i);
            int dist = AutoHunt.distance(me.x, me.y, drop.curX, drop.curY);
            if ((bestDist == -1 || dist < bestDist) && (AppUtil.isWanted(drop.sprite)
                    || (me.stats.rank == 1 && drop.sprite.id == 218))
                    && (AppUtil.freeSlots() > 2 || drop.sprite.type == 19
                    || (drop.sprite.pickable && AppUtil.canPick(drop.sprite.id)))) {
                bestDist = dist;
                best = drop;
            }
        }
        if (best != null) {
            ActionSender.getInstance().sendLoot(best.itemId);
        }
    }

    /**
     * Integer square root of the squared distance by Newton's method, stopping when successive
     * guesses differ by at most 1. Example: (0,0) to (3,4) gives 25, then guesses 13, 6 and 5,
     * returning 5.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int delta = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (delta <= 0) {
            return 0;
        }
        int guess = (delta + 1) / 2;
        int prev;
        do {
            prev = guess;
            guess = guess / 2 + (delta / (guess << 1));
        } while (Math.abs(prev - guess) > 1);

        return guess;
    }

    public String toString() {return "Auto hang động " + getLevelLabel();}

}
