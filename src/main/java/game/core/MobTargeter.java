/*
 * Chooses which monster the combat bot should attack next from the shared monster list.
 * selectTarget passes each monster through isValidTarget, sizes its local group with countNearby,
 * ranks it with computePriority and breaks ties by distance to the player. When the winner is a
 * pack, selectPackCenter narrows it to the pack's most central member. Static state keeps the last
 * pack position and how long no boss or pack has been seen, so the class relies on being called
 * repeatedly; resetStateIfChanged clears that state when the map change counter, zone or current
 * bot changes.
 */
package game.core;

final class MobTargeter {
    /**
     * Time at which passes began finding no boss or pack of three. 0 means one was seen on the
     * last call, or the state was just reset.
     */
    private static long noTargetSince = 0L;
    /**
     * Position and time of the last pack chosen. packTime 0 means no pack since the last reset,
     * which disables isNearLastPack.
     */
    private static int packX = 0;
    private static int packY = 0;
    private static long packTime = 0L;
    /**
     * Snapshot of map change count, zone and bot, compared on every call by resetStateIfChanged.
     */
    private static int lastStateKey;
    private static int lastRegion;
    private static CombatBot lastMap = null;

    /**
     * Diagnostics from the latest selectTarget call, reset to -1 and 0 before any early return.
     */
    public static int selectedPriority = -1;
    public static int selectedGroupSize = 0;
    public static String selectionReason = "-";

    private static void resetStateIfChanged() {
        CombatBot currentBot = BotHelper.currentBot;
        // Any one of the three keys differing wipes the pack memory and the empty-window timer, so
        // leftovers and waiting times never carry across maps or bots.
        if (lastStateKey != MapManager.mapChangeCount || lastRegion != BotHelper.zone || lastMap != currentBot) {
            lastStateKey = MapManager.mapChangeCount;
            lastRegion = BotHelper.zone;
            lastMap = currentBot;
            noTargetSince = 0L;
            packX = packY = 0;
            packTime = 0L;
        }
    }

    public static Mob selectTarget(CombatBot bot, Mob fallback, Player player, int mobTypeFilter, int mobTypeMask, Player currentMap) {
        resetStateIfChanged();
        selectedPriority = -1;
        selectedGroupSize = 0;

        // Returns the caller's fallback without scanning while the bot waits or is paused.
        if (bot == null || player == null || bot.waiting || BotHelper.paused) {
            selectionReason = "TAT";
            return fallback;
        }
        ObjectList monsters = GameState2.monsters;
        // An empty list yields null, not fallback.
        if (monsters == null || monsters.size() == 0) {
            selectionReason = "VMOB RONG";
            return null;
        }

        long now = System.currentTimeMillis();
        boolean foundInteresting = false;
        // First pass only decides whether any boss or pack of three exists. It stops at the first
        // one found, which resets or starts the empty-window timer.
        for (int i = 0; i < monsters.size(); i++) {
            Mob m = getTargetAt(monsters, i);
            if (!isValidTarget(bot, m, mobTypeFilter, mobTypeMask, player, currentMap)) continue;
            int group = countNearby(m);
            if (m.rank > 0 || group >= 3) {
                foundInteresting = true;
                break;
            }
        }
        if (foundInteresting) noTargetSince = 0L;
        else if (noTargetSince == 0L) noTargetSince = now;

        // Example: the timer started at 1000 and now is 1500, so the window is 500 ms. That
        // unlocks pairs (450 ms) but not singles (1000 ms).
        long emptyWindow = noTargetSince == 0L ? 0L : now - noTargetSince;
        Mob best = null;
        int bestPriority = -1;
        int bestGroup = 0;
        int bestDistance = Integer.MAX_VALUE;
        boolean bestNearLast = false;

        for (int i = 0; i < monsters.size(); i++) {
            Mob m = getTargetAt(monsters, i);
            if (!isValidTarget(bot, m, mobTypeFilter, mobTypeMask, player, currentMap)) continue;
            int group = countNearby(m);
            boolean nearLast = isNearLastPack(m, now);
            int priority = computePriority(m.rank, group, nearLast, healthScore(m), emptyWindow);
            if (priority < 0) continue;
            int distance = DistanceCalculator.distance(player.x, player.y, m.x, m.y);
            // On equal priority, the target closer to the player wins.
            if (best == null || priority > bestPriority || (priority == bestPriority && distance < bestDistance)) {
                best = m;
                bestPriority = priority;
                bestGroup = group;
                bestDistance = distance;
                bestNearLast = nearLast;
            }
        }

        selectedPriority = bestPriority;
        selectedGroupSize = bestGroup;
        if (best == null) {
            selectionReason = "FALLBACK";
            return fallback;
        }
        // The pack's anchor position is recorded before centring, so later calls can rank its
        // survivors as leftovers.
        if (best.rank == 0 && bestGroup >= 3) {
            selectionReason = "PACK";
            packX = best.x;
            packY = best.y;
            packTime = now;
            return selectPackCenter(bot, best, mobTypeFilter, mobTypeMask, player, currentMap);
        }
        selectionReason = best.rank > 0 ? "BOSS" : (bestNearLast ? "LEFTOVER" : (bestGroup == 2 ? "PAIR" : (bestGroup == 1 ? "SINGLE" : "KHAC")));
        return best;
    }

    // Bosses first, then packs, leftovers of the last pack, and pairs/singles only after waiting a while
    public static int computePriority(int rank, int groupSize, boolean nearLastPack, int healthScore, long emptyWindow) {
        // Priority bands do not overlap. A rank 2 boss with 3 nearby scores 220300. A pack of 8 at
        // most scores 18000. A leftover scores 5000 to 5100, a pair 3000 to 3100, and a single
        // 1000 to 1100. -1 means skip.
        if (rank > 0) return 200000 + rank * 10000 + groupSize * 100;
        if (groupSize >= 3) return 10000 + groupSize * 1000;
        if (nearLastPack) return 5000 + healthScore;
        if (groupSize == 2 && emptyWindow >= 450L) return 3000 + healthScore;
        if (groupSize == 1 && emptyWindow >= 1000L) return 1000 + healthScore;
        return -1;
    }

    public static boolean isInRange(int playerX, int playerY, int monsterX, int monsterY) {
        // Inclusive box of 110 horizontally and 55 vertically. For example, an offset of 100,60 is
        // out of range.
        return DistanceCalculator.absDiff(playerX - monsterX) <= 110 && DistanceCalculator.absDiff(playerY - monsterY) <= 55;
    }

    // Picks the pack member closest to the pack's centre, weighting vertical distance double
    private static Mob selectPackCenter(CombatBot bot, Mob fallback, int mobTypeFilter, int mobTypeMask, Player player, Player currentMap) {
        ObjectList list = GameState2.monsters;
        long sumX = 0L, sumY = 0L;
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            Mob m = getTargetAt(list, i);
            if (m == null || m.rank != 0 || !isInRange(m.x, m.y, fallback.x, fallback.y) || !isValidTarget(bot, m, mobTypeFilter, mobTypeMask, player, currentMap)) continue;
            sumX += m.x;
            sumY += m.y;
            count++;
        }
        // Needs at least two qualifying members before averaging; otherwise the anchor is kept.
        if (count < 2) return fallback;
        int cx = (int)(sumX / count);
        int cy = (int)(sumY / count);
        Mob best = fallback;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            Mob m = getTargetAt(list, i);
            if (m == null || m.rank != 0 || !isInRange(m.x, m.y, fallback.x, fallback.y) || !isValidTarget(bot, m, mobTypeFilter, mobTypeMask, player, currentMap)) continue;
            // Example: members at (0,0), (100,0) and (50,30) give a centre of (50,10) and scores
            // 70, 70 and 40, so the third is chosen.
            int score = DistanceCalculator.absDiff(m.x - cx) + DistanceCalculator.absDiff(m.y - cy) * 2;
            if (score < bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    private static int countNearby(Mob center) {
        ObjectList list = GameState2.monsters;
        int count = 0;
        // Counts the centre monster itself and ignores the type and range filters, stopping once 8
        // are found. The result is at least 1.
        for (int i = 0; i < list.size() && count < 8; i++) {
            Mob m = getTargetAt(list, i);
            if (isAttackable(m) && !MonsterFilter.isExcluded(m) && isInRange(m.x, m.y, center.x, center.y)) count++;
        }
        return count > 0 ? count : 1;
    }

    private static boolean isNearLastPack(Mob monster, long now) {
        // A leftover is a rank 0 monster within 150 by 80 of a pack chosen in the last 10 s and at
        // or below 40% health. The long products avoid int overflow. For example, 400 hp of 1000
        // qualifies.
        return monster.rank == 0 && packTime > 0L && now - packTime <= 10000L
            && DistanceCalculator.absDiff(monster.x - packX) <= 150
            && DistanceCalculator.absDiff(monster.y - packY) <= 80
            && monster.maxHp > 0 && monster.hp * 100L <= monster.maxHp * 40L;
    }

    private static int healthScore(Mob monster) {
        if (monster.maxHp <= 0) return 0;
        // Missing health percent, clamped to 0 to 100. For example, 250 of 1000 hp gives 25%, so
        // the score is 75.
        int hpPercent = (int)(monster.hp * 100L / monster.maxHp);
        if (hpPercent < 0) hpPercent = 0;
        if (hpPercent > 100) hpPercent = 100;
        return 100 - hpPercent;
    }

    private static boolean isValidTarget(CombatBot bot, Mob monster, int mobTypeFilter, int mobTypeMask, Player player, Player currentMap) {
        // isAttackable comes first so that later checks never see a null monster.
        return isAttackable(monster) && isTypeAllowed(monster.rank, mobTypeMask) && matchesKind(monster, mobTypeFilter)
            && !MonsterFilter.isExcluded(monster) && isReachable(monster, player, currentMap) && isInLimit(monster) && bot.canTarget(mobTypeMask, monster);
    }

    private static boolean isAttackable(Mob monster) {
        // A living monster whose state is neither 0 nor 1.
        return monster != null && monster.hp > 0 && monster.state != 0 && monster.state != 1;
    }

    private static boolean isTypeAllowed(int rank, int mask) {
        // A negative mask allows every rank. Otherwise bits 1, 2, 4 and 8 allow ranks 0 to 3. For
        // example, mask 5 allows ranks 0 and 2, and ranks outside 0 to 3 are rejected.
        return mask < 0 || (rank == 0 && (mask & 1) != 0) || (rank == 1 && (mask & 2) != 0) || (rank == 2 && (mask & 4) != 0) || (rank == 3 && (mask & 8) != 0);
    }

    private static boolean matchesKind(Mob monster, int mobTypeFilter) {
        // Type 225 is always rejected, and type 202 is rejected while in state 8. A negative
        // filter accepts every other type.
        if (monster.typeId == 225 || (monster.typeId == 202 && monster.state == 8)) return false;
        return mobTypeFilter < 0 || monster.typeId == mobTypeFilter;
    }

    private static boolean isReachable(Mob monster, Player player, Player currentMap) {
        return currentMap == null || currentMap.mapId == player.mapId || DistanceCalculator.distance(monster.x, monster.y, currentMap.x, currentMap.y) <= 1000;
    }

    private static boolean isInLimit(Mob monster) {
        // A negative maxRange disables the distance limit, which is measured from the BotHelper
        // player coordinates.
        return BotHelper.maxRange < 0 || DistanceCalculator.distance(BotHelper.playerX, BotHelper.playerY, monster.x, monster.y) <= BotHelper.maxRange;
    }

    private static Mob getTargetAt(ObjectList list, int index) {
        // Any RuntimeException from the lookup or the cast becomes null. Every caller treats null
        // as not a target.
        try { return (Mob)list.elementAt(index); } catch (RuntimeException e) { return null; }
    }
}
