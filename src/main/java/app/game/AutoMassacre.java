/*
 * Runs a massacre session bound to a home map and target zone, and keeps a resume point so the bot
 * can go back to where it was fighting after a death or a server map change. rememberTarget
 * records the last live monster fought with a timestamp; saveResume turns that, or the current
 * position and attack target, into the saved fields; pursueSavedTarget, called from runTick once
 * back on the saved map and zone, searches near the saved point and clears the point on a hit or
 * when it is more than 45 s old. startSession sets home, zone and target type and clears stale
 * resume and last-target state; call it before ticking.
 */
package app.game;

import java.util.Calendar;

public class AutoMassacre extends CombatBot
{
    /**
     * Template index of the monster type to hunt; toString adds its label only when it is above 0
     * and inside BuffState.templates.
     */
    public int targetType;
    /**
     * Makes beginZoneMove save a resume point once per death; runTick clears it on the first tick
     * the player is neither dead nor idle.
     */
    private boolean deathHandled;
    /**
     * Guards all saved fields; while false, pursueSavedTarget returns null and runTick skips the
     * resume search.
     */
    private boolean hasSavedPosition;
    private int savedMap;
    private int savedArea;
    private int savedX;
    private int savedY;
    private int savedMonsterId;
    private int savedMonsterSlot;
    /**
     * Save moment; pursueSavedTarget drops the point once more than 45000 ms have passed since it.
     */
    private long savedTime;
    /**
     * Zero until the first tick on the saved map and zone, so the ARRIVED log prints once per
     * save.
     */
    private long arrivedTime;
    private int lastMap;
    private int lastArea;
    private int lastX;
    private int lastY;
    private int lastMonsterId;
    private int lastMonsterSlot;
    /**
     * Zero means no target recorded yet; saveResume then computes an age of -1 so the last target
     * never counts as recent.
     */
    private long lastSeenTime;
    boolean resumeChecked;

    /**
     * Integer.MIN_VALUE and -1 mark "no monster", and -1 maps mean "no location", until real
     * values are recorded.
     */
    public AutoMassacre()
    {
        this.savedMap = -1;
        this.savedArea = -1;
        this.savedMonsterId = Integer.MIN_VALUE;
        this.savedMonsterSlot = -1;
        this.lastMap = -1;
        this.lastArea = -1;
        this.lastMonsterId = Integer.MIN_VALUE;
        this.lastMonsterSlot = -1;
    }

    /**
     * Clears the resume point and the last-seen target so a new session never walks back to a
     * fight from an earlier one.
     */
    public void startSession(final int targetType, final int homeZone, final int targetZone) {
        super.resetState();
        this.resumeChecked = false;
        this.homeZone = homeZone;
        this.targetZone = targetZone;
        this.targetType = targetType;
        this.zoneRotation = MapManager.isTeleportTile(homeZone);
        this.clearResume("new-session");
        this.deathHandled = false;
        this.lastMap = -1;
        this.lastArea = -1;
        this.lastMonsterId = Integer.MIN_VALUE;
        this.lastMonsterSlot = -1;
        this.lastSeenTime = 0L;
    }

    /**
     * Logs only when a point existed, so repeated clears with nothing saved stay silent.
     */
    private void clearResume(final String reason) {
        if (this.hasSavedPosition) {
            System.out.println(new StringBuffer().append("[RESUME] CLEAR reason=").append(reason).append(" map=").append(this.savedMap).append(" khu=").append(this.savedArea).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(") age=")
                    .append(System.currentTimeMillis() - this.savedTime).toString());
        }
        this.hasSavedPosition = false;
        this.savedMap = -1;
        this.savedArea = -1;
        this.savedMonsterId = Integer.MIN_VALUE;
        this.savedMonsterSlot = -1;
        this.savedTime = 0L;
        this.arrivedTime = 0L;
    }

    /**
     * Records only monsters with hp above 0 whose kind is neither 0 nor 1, and only while not
     * following a party leader; saveResume uses this data if it is at most 15 s old.
     */
    void rememberTarget(final BuffState buffState) {
        if (buffState != null && buffState.hp > 0 && buffState.kind != 0 && buffState.kind != 1
                && !this.shouldFollowParty()) {
            this.lastMap = MapManager.mapId;
            this.lastArea = MapManager.zoneId;
            this.lastX = buffState.x;
            this.lastY = buffState.y;
            this.lastMonsterId = buffState.templateId;
            this.lastMonsterSlot = buffState.slot;
            this.lastSeenTime = System.currentTimeMillis();
        }
    }

    /**
     * Static hook that forwards a server map change to whichever bot is active; AutoHunt and
     * AutoMassacre are handled, other bots ignored, and any Throwable is caught and logged.
     */
    public static void onServerMapReset(final int newMapId, final int newZoneId) {
        try {
            final CombatBot currentTask = GameClient.bot;
            if (currentTask instanceof AutoHunt) {
                ((AutoHunt) currentTask).onMapChanged(newMapId, newZoneId);
            } else if (currentTask instanceof AutoMassacre) {
                ((AutoMassacre) currentTask).checkMapReset(newMapId, newZoneId);
            }
        } catch (final Throwable t) {
            System.out.println(new StringBuffer().append("[RESUME] MAP_RESET_ERROR ").append(t.getClass().getName()).toString());
        }
    }

    private void checkMapReset(final int newMapId, final int newZoneId) {
        final int homeMap = this.getHomeZone();
        final int zone = this.getTargetZone();
        boolean reset = false;
        // Saves only while on the home map, and in the target zone unless targetZone is negative,
        // when newMapId differs from the current map id.
        if (MapManager.mapId == homeMap) {
            reset = ((zone < 0 || MapManager.zoneId == zone) && newMapId != MapManager.mapId);
        }
        if (reset) {
            this.saveResume("server-map-reset");
        }
    }

    /**
     * Example: last monster seen 10 s ago on the home map and zone, so recentTarget holds and its
     * map, zone, coordinates, id and slot are saved. Seen 20 s ago but the player is standing at
     * home, so the player's position is saved, replaced by the current attack target's coordinates
     * and id when it is alive and not kind 0 or 1. With neither condition, or while following a
     * party, the point is cleared.
     */
    private void saveResume(final String trigger) {
        final long currentTimeMillis = System.currentTimeMillis();
        final int homeMap = this.getHomeZone();
        final int zone = this.getTargetZone();
        final long lastSeenTime = this.lastSeenTime;
        final long lastSeenAge = (lastSeenTime > 0L) ? (currentTimeMillis - lastSeenTime) : -1L;
        final boolean recentTarget = lastSeenAge >= 0L && lastSeenAge <= 15000L && this.lastMap == homeMap
                && (zone < 0 || this.lastArea == zone);
        final boolean atHome = MapManager.mapId == homeMap
                && (zone < 0 || MapManager.zoneId == zone);
        if (this.shouldFollowParty()) {
            this.clearResume("member-follow");
            return;
        }
        if (!recentTarget && !atHome) {
            this.clearResume("khong-co-bai-cu-de-quay-lai");
            return;
        }
        final PlayerState me = PlayerState.current();
        final BuffState attackTarget = me.targetMonster;
        if (recentTarget) {
            this.savedMap = this.lastMap;
            this.savedArea = this.lastArea;
            this.savedX = this.lastX;
            this.savedY = this.lastY;
        } else {
            this.savedMap = MapManager.mapId;
            this.savedArea = MapManager.zoneId;
            this.savedX = me.x;
            this.savedY = me.y;
        }
        // Resets the monster fields so a save without a usable monster does not keep the previous
        // save's id and slot.
        this.savedMonsterId = Integer.MIN_VALUE;
        this.savedMonsterSlot = -1;
        if (recentTarget) {
            this.savedMonsterId = this.lastMonsterId;
            this.savedMonsterSlot = this.lastMonsterSlot;
        } else if (attackTarget != null && attackTarget.hp > 0 && attackTarget.kind != 0
                && attackTarget.kind != 1) {
            this.savedX = attackTarget.x;
            this.savedY = attackTarget.y;
            this.savedMonsterId = attackTarget.templateId;
            this.savedMonsterSlot = attackTarget.slot;
        }
        this.savedTime = currentTimeMillis;
        // Zeroing arrivedTime lets pursueSavedTarget log arrival again for this new point.
        this.arrivedTime = 0L;
        this.hasSavedPosition = true;
        System.out.println(new StringBuffer().append("[RESUME] SAVE trigger=")
                .append(trigger).append(" map=").append(this.savedMap).append(" khu=")
                .append(this.savedArea).append(" xy=(").append(this.savedX).append(",")
                .append(this.savedY).append(")").toString());
    }

    /**
     * Called on every dead or idle tick; deathHandled makes only the first such tick save, so the
     * point keeps the position from the moment of death.
     */
    private void beginZoneMove() {
        if (this.deathHandled) {
            return;
        }
        this.deathHandled = true;
        this.saveResume("auto-thay-chet");
    }

    /**
     * Checks run in order: no point, party following (clears), older than 45 s (clears), then
     * wrong map or zone, which returns null but keeps the point so travel can finish first.
     */
    private BuffState pursueSavedTarget(final int filterFlags) {
        if (!this.hasSavedPosition) {
            return null;
        }
        if (this.shouldFollowParty()) {
            this.clearResume("member-follow-truong");
            return null;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.savedTime > 45000L) {
            this.clearResume("qua-han");
            return null;
        }
        if (MapManager.mapId != this.savedMap
                || MapManager.zoneId != this.savedArea) {
            return null;
        }
        if (this.arrivedTime == 0L) {
            this.arrivedTime = currentTimeMillis;
            System.out.println(new StringBuffer().append("[RESUME] ARRIVED map=")
                    .append(MapManager.mapId).append(" khu=")
                    .append(MapManager.zoneId).toString());
        }
        // Searches around the saved coordinates for the session's targetType with the current
        // filter flags.
        final BuffState nearestMonster = findNearestMonster(this.savedX, this.savedY,
                this.targetType, filterFlags, 180, 100);
        if (nearestMonster == null) {
            System.out.println(new StringBuffer().append("[RESUME] MISS map=")
                    .append(MapManager.mapId).append(" khu=")
                    .append(MapManager.zoneId).append(" xy=(")
                    .append(this.savedX).append(",").append(this.savedY).append(")")
                    .toString());
            // On a miss the resume point is kept, so later ticks look again until it expires 45 s
            // after it was saved (above). It is cleared on a hit.
            return null;
        }
        System.out.println(new StringBuffer().append("[RESUME] HIT map=")
                .append(MapManager.mapId).append(" khu=")
                .append(MapManager.zoneId).append(" target=M")
                .append(nearestMonster.templateId).append("/S")
                .append(nearestMonster.slot).append(" at=(")
                .append(nearestMonster.x).append(",").append(nearestMonster.y).append(")")
                .toString());
        this.clearResume("uu-tien-quai-bai-cu");
        return nearestMonster;
    }

    /**
     * Steps run in priority order and most return early: death handling, boss schedule switches,
     * return requests, travel home, resting, attacking a friendly player, then resume and normal
     * combat.
     */
    @Override
    protected void runTick() {
        if (CombatBot.isDeadOrIdle(PlayerState.current())) {
            this.beginZoneMove();
            if (PlayerState.dead) {
                CombatBot.processZoneState(true);
            }
            return;
        }
        // Re-arms the one save per death for the next time the player dies.
        this.deathHandled = false;
        if (BossSchedule.enabled) {
            // At the configured hour and minute the task switches to GameClient.massacreTask,
            // marking the boss as waiting when the zone code is 157.
            if (AutoHunt.getVietnamCalendarField(Calendar.HOUR_OF_DAY) == BossSchedule.hour
                    && AutoHunt.getVietnamCalendarField(Calendar.MINUTE) == BossSchedule.minute) {
                if (AutoHunt.getZoneCode() == 157) {
                    AutoHunt.bossWaiting = true;
                    AutoHunt.bossFinished = false;
                }
                GameClient.massacreTask.beginZoneMove();
                GameClient.setTask(GameClient.massacreTask);
                return;
            }
            // One hour later at the same minute, wrapping midnight (hour 23 checks hour 0), with
            // zone code 157, the boss is marked finished and the same switch happens.
            if (AutoHunt.getVietnamCalendarField(Calendar.HOUR_OF_DAY) == (BossSchedule.hour + 1) % 24
                    && AutoHunt.getVietnamCalendarField(Calendar.MINUTE) == BossSchedule.minute
                    && AutoHunt.getZoneCode() == 157) {
                AutoHunt.bossWaiting = false;
                AutoHunt.bossFinished = true;
                GameClient.massacreTask.beginZoneMove();
                GameClient.setTask(GameClient.massacreTask);
                return;
            }
            if (BossSchedule.altEnabled) {
                // With the alternate schedule on, a set guardFlag switches tasks at once;
                // otherwise, at the alternate time, item 280 is used if held, followed by a 200 ms
                // pause.
                if (AutoHunt.guardFlag) {
                    GameClient.massacreTask.beginZoneMove();
                    GameClient.setTask(GameClient.massacreTask);
                    return;
                }
                if (AutoHunt.getVietnamCalendarField(Calendar.HOUR_OF_DAY) == BossSchedule.altHour
                        && AutoHunt.getVietnamCalendarField(Calendar.MINUTE) == BossSchedule.altMinute
                        && GameClient.hasItem(280) && !AutoHunt.guardFlag) {
                    ActionSender.getInstance().sendUseItem(GameClient.findItem(280).index);
                    Sleeper.sleep(200L);
                }
            }
        }
        FilterController.requestReturnVip();
        // A return started by FilterController takes this tick.
        if (FilterController.tryStartReturn()) {
            return;
        }
        final int homeMap = this.getHomeZone();
        final int zone = this.getTargetZone();
        // Leaving the home map or zone (a negative zone means any zone) always sends the task back
        // there first.
        if (homeMap != MapManager.mapId || (zone >= 0 && zone != MapManager.zoneId)) {
            this.handleZoneRemap(homeMap, zone, this.getPosX(), this.getPosY());
            return;
        }
        // Rests at a safe spot only when resting is allowed, the client is idle, at most 5 enemies
        // are counted and the map is not a portal map.
        if (PlayerState.safeToRest && GameClient.isIdle()
                && GameClient.getEnemyCount() <= 5
                && !MapManager.isPortalTile(MapManager.mapId)) {
            CombatBot.returnToSafeSpot();
            return;
        }
        if (GameClient.attackEnabled && CombatBot.findFriendlyPlayer() != null) {
            PlayerState.current().targetPlayer = CombatBot.findFriendlyPlayer();
            this.runAutoAction(-1);
            return;
        }
        // A party target that MonsterFilter rejects is dropped, so the resume logic below may
        // supply one.
        BuffState buffState = this.findPartyTarget();
        if (buffState != null && MonsterFilter.isFiltered(buffState)) {
            buffState = null;
        }
        final int filterFlags = this.buildFlags(PlayerState.argA, PlayerState.argB,
                PlayerState.argC);
        // The resume search runs only with no party target and a saved point; a queued target is
        // tried before the area around the saved point.
        if (buffState == null && this.hasSavedPosition) {
            final BuffState queuedTarget = this.findQueuedTarget(this.targetType, filterFlags);
            if (queuedTarget != null) {
                buffState = queuedTarget;
                this.moveAndAttack(queuedTarget);
            } else {
                final BuffState resumeTarget = this.pursueSavedTarget(filterFlags);
                if (resumeTarget != null) {
                    this.moveAndAttack(resumeTarget);
                    buffState = resumeTarget;
                }
            }
        }
        // buffState may still be null here; useSkills then gets only the target type and flags to
        // choose with.
        this.useSkills(this.targetType, filterFlags, buffState);
        this.collectDrops(-1);
    }

    @Override
    public String toString() {
        // Adds the group label when attacking, then the template label for a valid targetType.
        final String label = this.attacking ? "T\u00e0n s\u00e1t nh\u00f3m" : "T\u00e0n s\u00e1t";
        return (this.targetType > 0 && this.targetType < BuffState.templates.length) ? new StringBuffer()
                .append(label).append(" ").append(BuffState.templates[this.targetType].label).toString() : label;
    }
}
