/*
 * Picks the mob that auto-combat should attack from AnimationTable.mobs. selectTarget filters mobs
 * through isValidCandidate, scores each one with computePriority, and keeps the highest score,
 * using distance to the actor to break ties. Scores depend on boss kind, how many mobs crowd
 * within a 110 by 55 box, a remembered pack area, how much HP the mob has lost, and how long no
 * urgent target has existed. The fallback timer and the pack centre and time persist across calls
 * and are reset by resetCacheIfChanged. bestPriority, bestHitCount and lastReason expose the last
 * decision.
 */
package unnamed;

final class SkillTargeting {
    /**
     * Zero while an urgent target exists; otherwise this is the time the urgent-free period began.
     */
    private static long fallbackSince;

    /**
     * targetX, targetY and packStartTime record the last pack chosen; isNearPackTarget honours
     * them for 10000 ms.
     */
    private static int targetX;

    private static int targetY;

    private static long packStartTime;

    /**
     * These snapshots are compared on each call so that stale pack and timer state is dropped when
     * the config, screen size or active combat changes.
     */
    private static int cachedConfig;

    private static int cachedScreenSize;

    private static AutoCombat cachedPlayer;

    public static int bestPriority;

    public static int bestHitCount;

    public static String lastReason = "-";

    private static void resetCacheIfChanged() {
        AutoCombat currentPlayer = AppUtil.activeCombat;
        if (cachedConfig != Location.config || cachedScreenSize != AppUtil.screenSize || cachedPlayer != currentPlayer) {
            cachedConfig = Location.config;
            cachedScreenSize = AppUtil.screenSize;
            cachedPlayer = currentPlayer;
            fallbackSince = 0L;
            targetX = 0;
            targetY = 0;
            packStartTime = 0L;
        }
    }

    /**
     * Returns currentTarget unchanged when targeting is off, and returns null when there are no
     * mobs at all.
     */
    public static Mob selectTarget(AutoCombat player, Mob currentTarget, Actor actor, int mapId, int mobType, Actor companion) {
        resetCacheIfChanged();
        bestPriority = -1;
        bestHitCount = 0;
        if (player == null || actor == null || player.ready || AppUtil.paused) {
            lastReason = "TAT";
            return currentTarget;
        }
        SyncVector mobs = AnimationTable.mobs;
        if (mobs == null || mobs.size() == 0) {
            lastReason = "VMOB RONG";
            return null;
        }
        long now = System.currentTimeMillis();
        boolean hasUrgent = false;
        // A mob is urgent if it is a valid boss (kind > 0) or a valid mob with at least 3 mobs in
        // its box; countNearby includes the mob itself.
        for (int i = 0; i < mobs.size(); ++i) {
            Mob mob = getMob(mobs, i);
            if (!isValidCandidate(player, mob, mapId, mobType, actor, companion)) continue;
            int n7 = countNearby(mob);
            if (mob.kind <= 0 && n7 < 3) continue;
            hasUrgent = true;
            break;
        }
        if (hasUrgent) {
            fallbackSince = 0L;
        } else if (fallbackSince == 0L) {
            fallbackSince = now;
        }
        // Example: the timer started at 1000 and now is 1500, so fallbackMs is 500; pairs qualify
        // (at least 450 ms) but singles do not (under 1000 ms).
        long fallbackMs = fallbackSince == 0L ? 0L : now - fallbackSince;
        Mob best = null;
        int bestPriorityLocal = -1;
        int bestDist = Integer.MAX_VALUE;
        int bestHitCountLocal = 0;
        boolean bestInPack = false;
        for (int i2 = 0; i2 < mobs.size(); ++i2) {
            Mob mob2 = getMob(mobs, i2);
            if (!isValidCandidate(player, mob2, mapId, mobType, actor, companion)) continue;
            int hitCount2 = countNearby(mob2);
            boolean inPack2 = isNearPackTarget(mob2, now);
            int priority = computePriority(mob2.kind, hitCount2, inPack2, getHpPercent(mob2), fallbackMs);
            if (priority < 0) continue;
            int dist = Geometry.distance(actor.x, actor.y, mob2.x, mob2.y);
            // A strictly higher priority wins; at equal priority the closer mob wins; on a full
            // tie the earlier mob is kept.
            if (best == null || priority > bestPriorityLocal || priority == bestPriorityLocal && dist < bestDist) {
                best = mob2;
                bestPriorityLocal = priority;
                bestDist = dist;
                bestHitCountLocal = hitCount2;
                bestInPack = inPack2;
            }
        }
        bestPriority = bestPriorityLocal;
        bestHitCount = bestHitCountLocal;
        if (best == null) {
            lastReason = "FALLBACK";
            return currentTarget;
        }
        // For a crowd of normal mobs, the pack position and time are remembered and the attack
        // goes to the mob nearest the crowd's centre instead of the scoring winner.
        if (best.kind == 0 && bestHitCountLocal >= 3) {
            lastReason = "PACK";
            targetX = best.x;
            targetY = best.y;
            packStartTime = now;
            Mob packTarget = findPackTarget(player, best, mapId, mobType, actor, companion);
            return packTarget;
        }
        lastReason = best.kind > 0 ? "BOSS" : (bestInPack ? "LEFTOVER" : (bestHitCountLocal == 2 ? "PAIR" : (bestHitCountLocal == 1 ? "SINGLE" : "KHAC")));
        return best;
    }

    /**
     * Scores fall into fixed bands: bosses score 200000 or more, crowds of 3+ score 10000 plus
     * 1000 per mob, pack leftovers score 5000 plus lost HP, pairs score 3000 plus lost HP and
     * singles score 1000 plus lost HP. For example, hitCount 4 gives 14000, and a pair that has
     * lost 30% of its HP after 600 ms gives 3030. A result of -1 means the mob is not a candidate.
     */
    public static int computePriority(int mobKind, int hitCount, boolean inPackZone, int hpPercent, long fallbackMs) {
        if (mobKind > 0) {

            return 200000 + mobKind * 10000 + hitCount * 100;
        }
        if (hitCount >= 3) {

            return 10000 + hitCount * 1000;
        }
        if (inPackZone) {

            return 5000 + hpPercent;
        }
        if (hitCount == 2 && fallbackMs >= 450L) {

            return 3000 + hpPercent;
        }
        if (hitCount == 1 && fallbackMs >= 1000L) {

            return 1000 + hpPercent;
        }
        return -1;
    }

    public static boolean isInRange(int mobX, int mobY, int refX, int refY) {
        // The box is inclusive, extending 110 horizontally and 55 vertically from the reference
        // point.
        return Geometry.abs(mobX - refX) <= 110 && Geometry.abs(mobY - refY) <= 55;
    }

    /**
     * Averages the positions of valid normal mobs in the anchor's box, using long sums, and
     * returns the mob nearest that centroid. Vertical offset counts twice in this distance. With
     * fewer than 2 such mobs, the anchor itself is returned.
     */
    private static Mob findPackTarget(AutoCombat player, Mob anchor, int mapId, int mobType, Actor actor, Actor companion) {
        SyncVector mobs = AnimationTable.mobs;
        long sumX = 0L;
        long sumY = 0L;
        int count = 0;
        for (int i = 0; i < mobs.size(); ++i) {
            Mob mob = getMob(mobs, i);
            if (mob == null || mob.kind != 0 || !isInRange(mob.x, mob.y, anchor.x, anchor.y) || !isValidCandidate(player, mob, mapId, mobType, actor, companion)) continue;
            sumX += mob.x;
            sumY += mob.y;
            ++count;
        }
        if (count < 2) {
            return anchor;
        }
        int centerX = (int)(sumX / (long)count);
        int centerY = (int)(sumY / (long)count);
        Mob best = anchor;
        int bestDist = Integer.MAX_VALUE;
        for (int i2 = 0; i2 < mobs.size(); ++i2) {
            Mob mob2 = getMob(mobs, i2);
            if (mob2 == null || mob2.kind != 0 || !isInRange(mob2.x, mob2.y, anchor.x, anchor.y) || !isValidCandidate(player, mob2, mapId, mobType, actor, companion)) continue;
            int dist = Geometry.abs(mob2.x - centerX) + Geometry.abs(mob2.y - centerY) * 2;
            if (dist >= bestDist) continue;
            bestDist = dist;
            best = mob2;
        }
        return best;
    }

    private static int countNearby(Mob anchor) {
        SyncVector mobs = AnimationTable.mobs;
        int count = 0;
        // Only isAlive and exclusion are checked here, not type or map, and counting stops at 8.
        // That limit caps the crowd score at 18000.
        for (int i = 0; i < mobs.size() && count < 8; ++i) {
            Mob mob = getMob(mobs, i);
            if (!isAlive(mob) || TargetSelector.isExcluded(mob) || !isInRange(mob.x, mob.y, anchor.x, anchor.y)) continue;
            ++count;
        }
        return count > 0 ? count : 1;
    }

    private static boolean isNearPackTarget(Mob mob, long now) {
        // Matches a normal mob within 150 by 80 of the last pack point, for up to 10000 ms, with
        // at most 40% HP left. For example, 400 of 1000 HP gives 40000 <= 40000, which is true;
        // the long math avoids int overflow.
        return mob.kind == 0 && packStartTime > 0L && now - packStartTime <= 10000L && Geometry.abs(mob.x - targetX) <= 150 && Geometry.abs(mob.y - targetY) <= 80 && mob.maxHp > 0 && (long)mob.hp * 100L <= (long)mob.maxHp * 40L;
    }

    // Percentage of HP already lost, clamped to 0..100
    private static int getHpPercent(Mob mob) {
        if (mob.maxHp <= 0) {
            return 0;
        }
        // Example: 300 of 1000 HP gives 30, and the method returns 70.
        int hpPercent = (int)((long)mob.hp * 100L / (long)mob.maxHp);
        if (hpPercent < 0) {
            hpPercent = 0;
        } else if (hpPercent > 100) {
            hpPercent = 100;
        }
        return 100 - hpPercent;
    }

    private static boolean isValidCandidate(AutoCombat player, Mob mob, int mapId, int mobType, Actor actor, Actor companion) {
        // isAlive runs first, so a null mob is rejected before any field is read.
        return isAlive(mob) && matchesTypeFlags(mob.kind, mobType) && isMobAllowed(mob, mapId) && !TargetSelector.isExcluded(mob) && isInSameArea(mob, actor, companion) && isWithinRange(mob) && player.canTarget(mobType, mob);
    }

    private static boolean isAlive(Mob mob) {
        return mob != null && mob.hp > 0 && mob.status != 0 && mob.status != 1;
    }

    private static boolean matchesTypeFlags(int mobType, int flags) {
        // The first parameter receives mob.kind; flag bits 1, 2, 4 and 8 admit kinds 0 to 3, and
        // negative flags admit every kind.
        return flags < 0 || mobType == 0 && (flags & 1) != 0 || mobType == 1 && (flags & 2) != 0 || mobType == 2 && (flags & 4) != 0 || mobType == 3 && (flags & 8) != 0;
    }

    private static boolean isMobAllowed(Mob mob, int mapId) {
        // Template 225 is always refused, and template 202 is refused when its status is 8; a
        // non-negative mapId admits only that template ID.
        return mob.templateId != 225 && (mob.templateId != 202 || mob.status != 8) && (mapId < 0 || mob.templateId == mapId);
    }

    private static boolean isInSameArea(Mob mob, Actor actor, Actor companion) {
        // With a companion in another zone, only mobs within 1000 of the companion qualify.
        return companion == null || companion.zoneId == actor.zoneId || Geometry.distance(mob.x, mob.y, companion.x, companion.y) <= 1000;
    }

    private static boolean isWithinRange(Mob mob) {
        // A negative AppUtil.rangeLimit disables this limit.
        return AppUtil.rangeLimit < 0 || Geometry.distance(AppUtil.rangeCenterX, AppUtil.rangeCenterY, mob.x, mob.y) <= AppUtil.rangeLimit;
    }

    private static Mob getMob(SyncVector mobs, int index) {
        // An index that is no longer valid yields null, which the callers treat as an invalid mob.
        try {
            return (Mob) mobs.elementAt(index);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
