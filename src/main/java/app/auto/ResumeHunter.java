/*
 * Hunting task that remembers where a fight was when the player goes inactive or the server moves
 * them, then, after returning, prefers a monster near that spot. rememberTarget records the last
 * live combat position. saveState turns it into a resume point if it was seen within 15000 ms on
 * the target map and zone, and otherwise uses the live position when the player is on target.
 * resumeTarget uses the point for up to 45000 ms after saving and clears it on a hit. startSession
 * must run first to set the map, zone and skill and to clear older state.
 */
package app.auto;

public class ResumeHunter extends FarmBot {

    /**
     * toString uses this as an index into ItemEntry2.skills only when it lies between 1 and the
     * array's last index.
     */
    public int skill;
    /**
     * Limits saving to once per inactive stretch; runTick resets it on every active tick.
     */
    private boolean deathHandled;
    private boolean hasSavedTarget;

    /**
     * A value of -1 or Integer.MIN_VALUE in these fields means that nothing is saved.
     */
    private int savedMap;
    private int savedZone;
    private int savedX;
    private int savedY;
    private int savedTargetId;
    private int savedSlot;
    private long savedAt;
    private long arrivedAt;

    // Last seen combat position, used when saving a resume point.
    private int lastMap;
    private int lastZone2;
    private int lastX2;
    private int lastY2;
    private int lastTargetType;
    private int lastSlot;
    private long lastSeenAt;

    boolean hasTarget;

    public ResumeHunter() {
        savedMap = -1;
        savedZone = -1;
        savedTargetId = Integer.MIN_VALUE;
        savedSlot = -1;
        lastMap = -1;
        lastZone2 = -1;
        lastTargetType = Integer.MIN_VALUE;
        lastSlot = -1;
    }

    /**
     * Both the saved point and the last-seen record are reset, so no resume data carries over from
     * an earlier session.
     */
    public void startSession(int skillId, int mapId, int zoneId) {
        super.beginRound();
        hasTarget = false;
        targetZone = mapId;
        currentZone = zoneId;
        skill = skillId;
        debugLog = GameMap.isChainMap(mapId);
        clearSaved("new-session");
        deathHandled = false;
        lastMap = -1;
        lastZone2 = -1;
        lastTargetType = Integer.MIN_VALUE;
        lastSlot = -1;
        lastSeenAt = 0L;
    }

    /**
     * Logs only when a point was actually held, then resets every saved field, including
     * arrivedAt.
     */
    private void clearSaved(String reason) {
        if (hasSavedTarget) {
            System.out.println(new StringBuffer().append("[RESUME] CLEAR reason=").append(reason)
                    .append(" map=").append(savedMap)
                    .append(" khu=").append(savedZone)
                    .append(" xy=(").append(savedX).append(",").append(savedY).append(")")
                    .append(" age=").append(System.currentTimeMillis() - savedAt)
                    .toString());
        }
        hasSavedTarget = false;
        savedMap = -1;
        savedZone = -1;
        savedTargetId = Integer.MIN_VALUE;
        savedSlot = -1;
        savedAt = 0L;
        arrivedAt = 0L;
    }

    void rememberTarget(ItemEntry2 target) {
        // Only a living target (hp above 0, state neither 0 nor 1) is recorded, and nothing is
        // recorded while isMasterActive is true.
        if (target != null && target.hp > 0 && target.state != 0 && target.state != 1 && !isMasterActive()) {
            lastMap = GameMap.currentMapId;
            lastZone2 = GameMap.borderStyleA;
            lastX2 = target.x;
            lastY2 = target.y;
            lastTargetType = target.monsterId;
            lastSlot = target.slot;
            lastSeenAt = System.currentTimeMillis();
        }
    }

    // Server map reset: forwards to the running task so it can save its resume point.
    public static void matchesLootType(int mapId, int zoneId) {
        // Any Throwable is caught, and only its class name is printed, so a failure here never
        // propagates to the caller.
        try {
            FarmBot task = BotSettings.currentTask;

            if (task instanceof AutoHunt) {
                ((AutoHunt) task).onMapChanged(mapId, zoneId);
            } else if (task instanceof ResumeHunter) {
                ((ResumeHunter) task).handleMapReset(mapId, zoneId);
            }
        } catch (Throwable t) {
            System.out.println(new StringBuffer().append("[RESUME] MAP_RESET_ERROR ").append(t.getClass().getName()).toString());
        }
    }

    private void handleMapReset(int newMapId, int newZoneId) {
        int oldTargetMap = getTargetZone();
        int oldTargetZone = getCurrentZone();
        // A negative target zone counts as any zone.
        boolean wasInOldZone = GameMap.currentMapId == oldTargetMap
                && (oldTargetZone < 0 || GameMap.borderStyleA == oldTargetZone);
        boolean changedZone = newMapId != GameMap.currentMapId;

        // Saves only when the player was on the task's map and the new map id differs. For
        // example, with target 20/3 and the player on 20/3, a reset to map 21 saves, while a reset
        // to map 20 does not.
        if (wasInOldZone && changedZone) {
            saveState("server-map-reset");
        }
    }

    private void saveState(String reason) {
        long now = System.currentTimeMillis();
        int target = getTargetZone();
        int zone = getCurrentZone();
        long ageSinceSeen = lastSeenAt > 0L ? now - lastSeenAt : -1L;
        // Example: a target seen 10000 ms ago on map 20 zone 3, with task target 20/3, counts as
        // fresh; at 20000 ms it does not, and the save then depends on the player standing on
        // 20/3.
        boolean rememberedFresh = ageSinceSeen >= 0L
            && ageSinceSeen <= 15000L
            && lastMap == target
            && (zone < 0 || lastZone2 == zone);
        boolean liveCurrent = GameMap.currentMapId == target
            && (zone < 0 || GameMap.borderStyleA == zone);

        // A save is dropped whenever isMasterActive is true, even if fresh data exists.
        if (isMasterActive()) {
            clearSaved("member-follow");
            return;
        }
        if (!rememberedFresh && !liveCurrent) {
            clearSaved("khong-co-bai-cu-de-quay-lai");
            return;
        }

        PlayerState player = PlayerState.current();
        ItemEntry2 t = player.target;
        savedMap = rememberedFresh ? lastMap : GameMap.currentMapId;
        savedZone = rememberedFresh ? lastZone2 : GameMap.borderStyleA;
        savedX = rememberedFresh ? lastX2 : player.x;
        savedY = rememberedFresh ? lastY2 : player.y;
        savedTargetId = Integer.MIN_VALUE;
        savedSlot = -1;

        // A fresh record supplies the monster id and slot. Otherwise a living current target
        // overrides the player's position with its own coordinates.
        if (rememberedFresh) {
            savedTargetId = lastTargetType;
            savedSlot = lastSlot;
        } else if (t != null && t.hp > 0 && t.state != 0 && t.state != 1) {
            savedX = t.x;
            savedY = t.y;
            savedTargetId = t.monsterId;
            savedSlot = t.slot;
        }

        savedAt = now;
        arrivedAt = 0L;
        hasSavedTarget = true;
        System.out.println(new StringBuffer().append("[RESUME] SAVE trigger=").append(reason)
                .append(" map=").append(savedMap)
                .append(" khu=").append(savedZone)
                .append(" xy=(").append(savedX).append(",").append(savedY).append(")")
                .toString());
    }

    /**
     * Called while the player is inactive; the flag means only the first inactive tick saves a
     * point.
     */
    private void resetWithCooldown() {
        if (!deathHandled) {
            deathHandled = true;
            saveState("auto-thay-chet");
        }
    }

    private ItemEntry2 resumeTarget(int aliveRadius) {
        if (!hasSavedTarget) {
            return null;
        }
        if (isMasterActive()) {
            clearSaved("member-follow-truong");
            return null;
        }
        long now = System.currentTimeMillis();
        // The 45000 ms expiry is counted from savedAt, not from arrival.
        if (now - savedAt > 45000L) {
            clearSaved("qua-han");
            return null;
        }

        boolean onSavedZone = GameMap.currentMapId == savedMap
            && GameMap.borderStyleA == savedZone;
        // Away from the saved map and zone, the point is kept untouched for a later tick.
        if (!onSavedZone) {
            return null;
        }
        // arrivedAt is set once per saved point, so ARRIVED is logged only on the first tick
        // there.
        if (arrivedAt == 0L) {
            arrivedAt = now;
            System.out.println(new StringBuffer().append("[RESUME] ARRIVED map=")
                    .append(GameMap.currentMapId).append(" khu=").append(GameMap.borderStyleA).toString());
        }

        // Look for a monster near the saved position.
        ItemEntry2 t = findNearestMonster(savedX, savedY, skill, aliveRadius, 180, 100);
        if (t == null) {
            System.out.println(new StringBuffer().append("[RESUME] MISS map=")
                    .append(GameMap.currentMapId).append(" khu=").append(GameMap.borderStyleA)
                    .append(" xy=(").append(savedX).append(",").append(savedY).append(")")
                    .toString());
            // On a miss the saved point is kept, so later ticks look again until it expires 45000 ms
            // after it was saved (above). It is cleared on a hit below.
            return null;
        }

        System.out.println(new StringBuffer().append("[RESUME] HIT map=").append(GameMap.currentMapId)
                .append(" khu=").append(GameMap.borderStyleA)
                .append(" target=M").append(t.monsterId).append("/S").append(t.slot)
                .append(" at=(").append(t.x).append(",").append(t.y).append(")")
                .toString());
        // Clearing before returning means later ticks fall back to normal targeting.
        clearSaved("uu-tien-quai-bai-cu");
        return t;
    }

    protected void runTick() {
        if (FarmBot.isInactive(PlayerState.current())) {
            resetWithCooldown();
            if (PlayerState.dead) {
                FarmBot.tickZoneState(true);
            }
            return;
        }
        // Reset here so that the next inactive stretch saves a fresh point.
        deathHandled = false;

        // Each matching schedule branch hands control to resumeTask after resetting it and ends
        // this tick. The second branch matches the value after bossMapId, wrapping modulo 24, so
        // 23 is followed by 0.
        if (BossSchedule.enabled) {
            if (AutoHunt.calendarField(11) == BossSchedule.bossMapId
                    && AutoHunt.calendarField(12) == BossSchedule.bossZoneId) {
                // The summon and release flags change only when mapForLevel returns 157.
                if (AutoHunt.mapForLevel() == 157) {
                    AutoHunt.summonPending = true;
                    AutoHunt.releasePending = false;
                }
                BotSettings.resumeTask.resetWithCooldown();
                BotSettings.setTask(BotSettings.resumeTask);
                return;
            }
            if (AutoHunt.calendarField(11) == (BossSchedule.bossMapId + 1) % 24
                    && AutoHunt.calendarField(12) == BossSchedule.bossZoneId
                    && AutoHunt.mapForLevel() == 157) {
                AutoHunt.summonPending = false;
                AutoHunt.releasePending = true;
                BotSettings.resumeTask.resetWithCooldown();
                BotSettings.setTask(BotSettings.resumeTask);
                return;
            }
            if (BossSchedule.waitForBoss) {
                if (AutoHunt.resetFlag) {
                    BotSettings.resumeTask.resetWithCooldown();
                    BotSettings.setTask(BotSettings.resumeTask);
                    return;
                }
                // On the fallback match, the item with id 280 is used from its slot, followed by a
                // 200 ms pause, and the tick then carries on.
                if (AutoHunt.calendarField(11) == BossSchedule.fallbackMapId
                        && AutoHunt.calendarField(12) == BossSchedule.fallbackZoneId
                        && BotSettings.hasBuff(280) && !AutoHunt.resetFlag) {
                    Downloader.getInstance().useItem(BotSettings.findItem(280).slot);
                    Pause.pause(200);
                }
            }
        }

        ItemFilter.handleVipMode();
        // A started return consumes the tick.
        if (ItemFilter.tryStartReturn()) {
            return;
        }

        int targetMap = getTargetZone();
        int targetZone = getCurrentZone();
        // The map must match, and the zone too unless it is negative (any zone), as in saveState.
        boolean onTarget = targetMap == GameMap.currentMapId && (targetZone < 0 || targetZone == GameMap.borderStyleA);

        if (!onTarget) {
            handleRemap(targetMap, targetZone, getLastX(), getLastY());
            return;
        }
        // The task flees only when fleeing is set, enemies are near, there are 5 or fewer of them,
        // and the map is not special.
        if (PlayerState.fleeing && BotSettings.hasNearbyEnemies()
            && BotSettings.nearbyCount() <= 5
                && !GameMap.isSpecialMap(GameMap.currentMapId)) {
            FarmBot.returnToSafeZone();
            return;
        }
        // findPlayerToHelp is called twice, once to test and once to assign the help target.
        if (BotSettings.helpMode && FarmBot.findPlayerToHelp() != null) {
            PlayerState.current().helpTarget = FarmBot.findPlayerToHelp();
            followAndCast(-1);
            return;
        }

        ItemEntry2 t = findPriorityTarget();
        // A priority target on the ignore list is dropped, which lets the resume logic below run.
        if (t != null && MonsterFilter.isIgnored(t)) {
            t = null;
        }

        int aliveRadius = isNearMonsterBlocked(PlayerState.attackRange, PlayerState.attackRangeMin, PlayerState.attackRangeMax);

        // Resume logic runs only when there is no other target. A queued target is tried first and
        // then the saved point, and whichever is found is attacked.
        if (t == null && hasSavedTarget) {
            ItemEntry2 queued = findQueuedTarget(skill, aliveRadius);
            if (queued != null) {
                t = queued;
                attackTarget(queued);
            } else {
                t = resumeTarget(aliveRadius);
                if (t != null) {
                    attackTarget(t);
                }
            }
        }

        // t may still be null here, leaving castSkillOnTarget to choose a target from the skill
        // and radius.
        castSkillOnTarget(skill, aliveRadius, t);
        pickUpItems(-1);
    }

    public String toString() {
        // The base name depends on remoteMode, and the skill name is appended only when skill is a
        // valid index.
        String name = remoteMode ? "T\u00e0n s\u00e1t nh\u00f3m" : "T\u00e0n s\u00e1t";
        if (skill > 0 && skill < ItemEntry2.skills.length) {
            name = new StringBuffer().append(name).append(" ").append(ItemEntry2.skills[skill].name).toString();
        }
        return name;
    }
}
