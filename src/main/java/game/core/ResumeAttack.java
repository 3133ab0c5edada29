/*
 * Hunts on a pending map and zone, and remembers where the last fight happened. After the player
 * dies or the server moves it off the watched map, it can come back and prefer a monster near that
 * spot. recordKill keeps the latest valid target. saveResume turns that into a resume point when a
 * death is seen in tick or a map reset arrives through matchesFlags. findResumeTarget uses the
 * point once, within 45 s, as a fallback when no ordinary target exists. start must run before a
 * session, so that no memory carries over from an earlier one.
 */
package game.core;

public class ResumeAttack extends CombatBot {
    public int mode;
    private boolean deathHandled;
    private boolean resumeActive;
    private int savedMap = -1;
    private int savedArea = -1;
    private int savedX;
    private int savedY;
    /**
     * Integer.MIN_VALUE and -1 mark "no monster" and "no slot" for the saved and last-kill
     * records.
     */
    private int savedMonsterId = Integer.MIN_VALUE;
    private int savedSlot = -1;
    private long savedTime;
    private long arrivedTime;
    private int lastMap = -1;
    private int lastArea = -1;
    private int lastX3;
    private int lastY3;
    private int lastMonsterId = Integer.MIN_VALUE;
    private int lastSlot = -1;
    private long lastKillTime;

    boolean started;

    public void start(final int mode, final int pendingMap, final int pendingZone) {
        super.reset();
        this.started = false;
        this.pendingMap = pendingMap;
        this.pendingZone = pendingZone;
        this.mode = mode;
        // Waiting is turned on when the pending map is a city map.
        this.waiting = MapManager.isCityMap(pendingMap);
        // Both the resume point and the last-kill memory are wiped, so a kill from an earlier
        // session cannot be resumed.
        clearResume("new-session");
        deathHandled = false;
        lastMap = -1;
        lastArea = -1;
        lastMonsterId = Integer.MIN_VALUE;
        lastSlot = -1;
        lastKillTime = 0L;
    }

    private void clearResume(String reason) {
        if (resumeActive) {
            System.out.println("[RESUME] CLEAR reason=" + reason
                    + " map=" + savedMap
                    + " khu=" + savedArea
                    + " xy=(" + savedX + "," + savedY + ")"
                    + " age=" + (System.currentTimeMillis() - savedTime));
        }
        resumeActive = false;
        savedMap = -1;
        savedArea = -1;
        savedMonsterId = Integer.MIN_VALUE;
        savedSlot = -1;
        savedTime = 0L;
        arrivedTime = 0L;
    }

    void recordKill(final Choice choice) {
        // Targets with no hp, with type 0 or 1, or taken while following a leader are not
        // remembered.
        if (choice == null || choice.hp <= 0 || choice.type == 0 || choice.type == 1 || shouldFollowLeader()) {
            return;
        }
        lastMap = MapManager.mapId;
        lastArea = MapManager.alignX;
        lastX3 = choice.x;
        lastY3 = choice.y;
        lastMonsterId = choice.monsterId;
        lastSlot = choice.skillId;
        lastKillTime = System.currentTimeMillis();
    }

    /**
     * Static entry point for map changes: it forwards to whichever task is active, and any error
     * from that is caught and logged so it never reaches the caller.
     */
    public static void matchesFlags(final int mapId, final int alignX) {
        try {
            final CombatBot currentTask = BotHelper.currentTask;
            if (currentTask instanceof AutoHunt) {
                ((AutoHunt) currentTask).onMapChanged(mapId, alignX);
                return;
            }
            if (currentTask instanceof ResumeAttack) {
                ((ResumeAttack) currentTask).checkMapReset(mapId, alignX);
            }
        } catch (Throwable ex) {
            System.out.println("[RESUME] MAP_RESET_ERROR " + ex.getClass().getName());
        }
    }

    private void checkMapReset(final int nextMap, final int nextArea) {
        final int nowMap = this.getPendingMap();
        final int nowArea = this.getPendingZone();
        // A negative pending zone matches any zone.
        final boolean watchedMap = MapManager.mapId == nowMap && (nowArea < 0 || MapManager.alignX == nowArea);
        final boolean changedMap = nextMap != MapManager.mapId;
        // A resume point is saved only when the player is on the watched map now and the incoming
        // map differs; a same-map refresh saves nothing.
        if (watchedMap && changedMap) {
            saveResume("server-map-reset");
        }
    }

    private void saveResume(final String reason) {
        final long now = System.currentTimeMillis();
        final int watchMap = this.getPendingMap();
        final int watchArea = this.getPendingZone();
        // killAge is -1 when nothing has been recorded, so hasRecentKill is false after start.
        final long killAge = lastKillTime > 0L ? now - lastKillTime : -1L;
        // A kill counts as recent only within 15 s and on the watched map and zone; for example, a
        // kill 12 s ago there qualifies, but one 16 s ago does not.
        final boolean hasRecentKill = killAge >= 0L
                && killAge <= 15000L
                && lastMap == watchMap
                && (watchArea < 0 || lastArea == watchArea);
        final boolean watchingCurrentMap = MapManager.mapId == watchMap
                && (watchArea < 0 || MapManager.alignX == watchArea);
        if (shouldFollowLeader()) {
            clearResume("member-follow");
            return;
        }
        // With no recent kill and the player already off the watched map, there is no place to
        // come back to, so the point is cleared.
        if (!hasRecentKill && !watchingCurrentMap) {
            clearResume("khong-co-bai-cu-de-quay-lai");
            return;
        }
        final Player me = Player.current();
        final Choice t = me.lastTarget;
        // The recent kill wins; otherwise the player's current map, zone and position are used.
        savedMap = hasRecentKill ? lastMap : (int) MapManager.mapId;
        savedArea = hasRecentKill ? lastArea : (int) MapManager.alignX;
        savedX = hasRecentKill ? lastX3 : me.x;
        savedY = hasRecentKill ? lastY3 : me.y;
        savedMonsterId = Integer.MIN_VALUE;
        savedSlot = -1;
        if (hasRecentKill) {
            savedMonsterId = lastMonsterId;
            savedSlot = lastSlot;
        } else if (t != null && t.hp > 0 && t.type != 0 && t.type != 1) {
            savedX = t.x;
            savedY = t.y;
            savedMonsterId = t.monsterId;
            savedSlot = t.skillId;
        }
        savedTime = now;
        // arrivedTime is reset here so the first arrival after this save is logged by
        // findResumeTarget.
        arrivedTime = 0L;
        resumeActive = true;
        System.out.println("[RESUME] SAVE trigger=" + reason
                + " map=" + savedMap
                + " khu=" + savedArea
                + " xy=(" + savedX + "," + savedY + ")");
    }

    /**
     * Saves at most one resume point per death; tick sets deathHandled back to false as soon as
     * the player is targetable again.
     */
    private void refreshZone() {
        if (deathHandled) {
            return;
        }
        deathHandled = true;
        saveResume("auto-thay-chet");
    }

    private Choice findResumeTarget(final int range) {
        if (!resumeActive) {
            return null;
        }
        if (shouldFollowLeader()) {
            clearResume("member-follow-truong");
            return null;
        }
        final long now = System.currentTimeMillis();
        // A resume point expires 45 s after it was saved, whether or not the player got back.
        if (now - savedTime > 45000L) {
            clearResume("qua-han");
            return null;
        }
        // Nothing is returned until the player stands on the saved map and zone; the point stays
        // active while travelling.
        if (MapManager.mapId != savedMap || MapManager.alignX != savedArea) {
            return null;
        }
        if (arrivedTime == 0L) {
            arrivedTime = now;
            System.out.println("[RESUME] ARRIVED map=" + MapManager.mapId
                    + " khu=" + MapManager.alignX);
        }
        // The search is centred on the saved coordinates, not the player, and uses the session
        // mode and the current range.
        Choice target = findClosestMonster(savedX, savedY, mode, range, 180, 100);
        if (target == null) {
            System.out.println("[RESUME] MISS map=" + MapManager.mapId
                    + " khu=" + MapManager.alignX
                    + " xy=(" + savedX + "," + savedY + ")");
            return null;
        }
        System.out.println("[RESUME] HIT map=" + MapManager.mapId
                + " khu=" + MapManager.alignX
                + " target=M" + target.monsterId + "/S" + target.skillId
                + " at=(" + target.x + "," + target.y + ")");
        // A hit uses up the resume point, so the saved spot is preferred for only one target.
        clearResume("uu-tien-quai-bai-cu");
        return target;
    }

    @Override
    protected void tick() {
        if (CombatBot.isUntargetable(Player.current())) {
            refreshZone();
            if (Player.dead) {
                CombatBot.updateZoneState(true);
            }
            return;
        }
        // Reaching this line means the player is targetable again, so the next death can be saved
        // once more.
        deathHandled = false;
        if (LevelConfig.enabled) {
            // The schedule check uses calendar fields 11 and 12 against the configured hour and
            // minute, so it fires on every tick during that minute.
            if (AutoHunt.getVietnamCalendarField(11) == LevelConfig.firstHour
                    && AutoHunt.getVietnamCalendarField(12) == LevelConfig.firstMinute) {
                if (AutoHunt.getLevelId() == 157) {
                    AutoHunt.returnPending = true;
                    AutoHunt.returnDone = false;
                }
                BotHelper.resumeTask.refreshZone();
                BotHelper.setTask(BotHelper.resumeTask);
                return;
            }
            // (firstHour + 1) % 24 wraps past midnight; a firstHour of 23 checks hour 0.
            if (AutoHunt.getVietnamCalendarField(11) == (LevelConfig.firstHour + 1) % 24
                    && AutoHunt.getVietnamCalendarField(12) == LevelConfig.firstMinute
                    && AutoHunt.getLevelId() == 157) {
                AutoHunt.returnPending = false;
                AutoHunt.returnDone = true;
                BotHelper.resumeTask.refreshZone();
                BotHelper.setTask(BotHelper.resumeTask);
                return;
            }
            if (LevelConfig.secondEnabled) {
                if (AutoHunt.flagReset) {
                    BotHelper.resumeTask.refreshZone();
                    BotHelper.setTask(BotHelper.resumeTask);
                    return;
                }
                if (AutoHunt.getVietnamCalendarField(11) == LevelConfig.thirdHour
                        && AutoHunt.getVietnamCalendarField(12) == LevelConfig.thirdMinute
                        && BotHelper.hasStatus(280) && !AutoHunt.flagReset) {
                    // This item is used only at the third configured time, while status 280 is
                    // present and flagReset is unset; the 200 ms sleep follows the use.
                    ActionSender.getInstance().useItem(BotHelper.findItem(280).slot);
                    Sleeper.sleep(200L);
                }
            }
        }
        AutoFilter.tickVipMode();
        // When AutoFilter starts something, the rest of this tick is skipped.
        if (AutoFilter.tryStart()) return;
        final int pendingMap = getPendingMap();
        final int pendingZone = getPendingZone();
        // Travel takes priority over fighting until the player is on the pending map and zone (a
        // negative zone means any zone).
        if (pendingMap != MapManager.mapId || (pendingZone >= 0 && pendingZone != MapManager.alignX)) {
            handleMapChange(pendingMap, pendingZone, getLastX(), getLastY());
            return;
        }
        // With auto attack on, a monster alert and at most 5 attacks outside special-range maps,
        // the tick only waits for the zone.
        if (Player.autoAttackOn && BotHelper.monsterAlert() && BotHelper.getAttackCount() <= 5 && !MapManager.isSpecialRange(MapManager.mapId)) {
            CombatBot.waitForZone();
            return;
        }
        // In team mode, a living other player becomes the partner and skill targeting replaces
        // hunting for this tick.
        if (BotHelper.teamMode && findAliveOtherPlayer() != null) {
            Player me = Player.current();
            me.partner = findAliveOtherPlayer();
            this.handleSkillTarget(-1);
            return;
        }
        Choice target = findNearestAttackTarget();
        if (target != null && MonsterFilter.isExcluded(target)) {
            target = null;
        }
        final int range = isThreatened(Player.threatX, Player.threatY, Player.threatRange);
        // Resume fallbacks run only when no ordinary target is left. A monster found by
        // findMonsterInRange is tried before the saved spot, and it does not use up the resume
        // point.
        if (target == null && resumeActive) {
            final Choice taskTarget = findMonsterInRange(mode, range);
            if (taskTarget != null) {
                target = taskTarget;
                approachTarget(target);
            } else {
                final Choice resumeTarget = findResumeTarget(range);
                if (resumeTarget != null) {
                    approachTarget(resumeTarget);
                    target = resumeTarget;
                }
            }
        }
        // doTarget is reached even with a null target.
        doTarget(mode, range, target);
        pickupItems(-1);
    }

    @Override
    public String toString() {
        String base = active ? "Tàn sát nhóm" : "Tàn sát";
        // Mode 0 or a mode outside MODES shows only the base label.
        return mode > 0 && mode < Choice.MODES.length ? base + " " + Choice.MODES[mode].label : base;
    }
}
