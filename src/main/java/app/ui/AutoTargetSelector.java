/*
 * Chooses which monster the bot attacks from GameState.monsters. pickTarget first checks whether
 * any valid boss or group of three or more exists, and times how long none has. It then scores
 * every valid monster with priorityScore, taking the highest score and, on ties, the nearest to
 * the player. A winning ordinary pack is narrowed by pickCentroidTarget to the member nearest the
 * pack's centre, and the pack position is remembered so weakened survivors nearby rank as
 * leftovers for ten seconds. resetOnContextChange clears this shared static state when the map,
 * context id or controller changes.
 */
package app.ui;

final class AutoTargetSelector {
    /**
     * Time of the first scan that found neither a boss nor a pack; zero means one was found, or no
     * such scan has happened since the last reset.
     */
    private static long noTargetSinceMillis;
    /**
     * Position of the last PACK choice; isRecentPackTarget measures leftovers from here.
     */
    private static int packX;
    private static int packY;
    /**
     * Zero turns off leftover detection until a PACK choice sets it.
     */
    private static long packTimeMillis;
    /**
     * Snapshot of the context at the last reset, compared on every call to detect a change.
     */
    private static int mapId;
    private static int gameStateId;
    private static CombatController lastContext;
    /**
     * Score of the last choice, or -1 when nothing scored or an early return happened.
     */
    public static int bestPriority;
    public static int bestGroupSize;
    public static String strategy = "-";

    /**
     * Clears the waiting timer and pack memory so thresholds and leftovers from one map or
     * controller do not carry into the next.
     */
    private static void resetOnContextChange() {
        CombatController current = BotActions.controller;
        if (mapId != WorldMap.mapChangeCount || gameStateId != BotActions.contextId
                || lastContext != current) {
            mapId = WorldMap.mapChangeCount;
            gameStateId = BotActions.contextId;
            lastContext = current;
            noTargetSinceMillis = 0;
            packX = 0;
            packY = 0;
            packTimeMillis = 0;
        }
    }

    public static MapMarker pickTarget(CombatController controller, MapMarker current, GameCharacter player, int monsterId, int typeFlags, GameCharacter anchor) {
        // Must run before the pack fields are read below.
        resetOnContextChange();
        bestPriority = -1;
        bestGroupSize = 0;
        // While paused or suspended the current target is kept unchanged.
        if (controller == null || player == null || controller.paused || BotActions.suspended) {
            strategy = "TAT";
            return current;
        }
        SyncVector monsters = GameState.monsters;
        if (monsters == null || monsters.size() == 0) {
            // An empty monster list yields null rather than the current target.
            strategy = "VMOB RONG";
            return null;
        }
        long now = System.currentTimeMillis();
        int found = 0;
        // This first pass only decides whether a boss or pack exists, and it stops at the first
        // one found.
        for (int index = 0; index < monsters.size(); index++) {
            MapMarker candidate = getCandidate(monsters, index);
            if (isValidTarget(controller, candidate, monsterId, typeFlags, player, anchor)) {
                int count = countNearby(candidate);
                // countNearby includes the candidate itself, so 3 means the candidate plus two
                // neighbours.
                if (candidate.tier > 0 || count >= 3) {
                    found = 1;
                    break;
                }
            }
        }
        if (found != 0) {
            noTargetSinceMillis = 0;
        } else if (noTargetSinceMillis == 0) {
            noTargetSinceMillis = now;
        }
        // Example: first empty scan at 1000 and now 1500 gives 500, enough for pairs (450) but not
        // singles, which wait until 2000.
        long elapsed = noTargetSinceMillis == 0 ? 0 : now - noTargetSinceMillis;
        MapMarker best = null;
        int bestScore = -1;
        int bestDist = Integer.MAX_VALUE;
        int bestCount = 0;
        boolean bestLeftover = false;
        for (int index = 0; index < monsters.size(); index++) {
            MapMarker candidate = getCandidate(monsters, index);
            if (!isValidTarget(controller, candidate, monsterId, typeFlags, player, anchor)) {
                continue;
            }
            int count = countNearby(candidate);
            boolean leftover = isRecentPackTarget(candidate, now);
            int score = priorityScore(candidate.tier, count, leftover, damagePercent(candidate), elapsed);
            // Negative means a pair or single that is still inside its waiting time.
            if (score < 0) {
                continue;
            }
            int dist = Trig.distance(player.x, player.y, candidate.x, candidate.y);
            // Strict comparisons keep the earlier monster when score and distance are both equal.
            if (best == null || score > bestScore
                    || (score == bestScore && dist < bestDist)) {
                best = candidate;
                bestScore = score;
                bestDist = dist;
                bestCount = count;
                bestLeftover = leftover;
            }
        }
        bestPriority = bestScore;
        bestGroupSize = bestCount;
        if (best == null) {
            strategy = "FALLBACK";
            return current;
        }
        // Only ordinary packs are refined; a boss is returned as is.
        if (best.tier == 0 && bestCount >= 3) {
            strategy = "PACK";
            packX = best.x;
            packY = best.y;
            packTimeMillis = now;
            // The returned monster may be a different pack member from best.
            return pickCentroidTarget(controller, best, monsterId, typeFlags, player, anchor);
        }
        strategy = best.tier > 0 ? "BOSS" : bestLeftover ? "LEFTOVER"
                : bestCount == 2 ? "PAIR" : bestCount == 1 ? "SINGLE" : "KHAC";
        return best;
    }

    // Bosses first, then packs, weakened pack leftovers, pairs and singles; -1 means skip for now
    public static int priorityScore(int tier, int count, boolean leftover, int pct, long elapsed) {
        // Example: tier 2 with 3 nearby gives 200000+20000+300=220300; a pack scores at most
        // 10000+8×1000=18000, since countNearby stops at 8, so any boss outranks any pack.
        if (tier > 0) {
            return 200000 + tier * 10000 + count * 100;
        }
        if (count >= 3) {
            return 10000 + count * 1000;
        }
        // 5000 plus up to 100 percent damage keeps leftovers below every pack (at least 13000) and
        // above every pair (at most 3100).
        if (leftover) {
            return 5000 + pct;
        }
        if (count == 2 && elapsed >= 450) {
            return 3000 + pct;
        }
        if (count == 1 && elapsed >= 1000) {
            return 1000 + pct;
        }
        return -1;
    }

    /**
     * Inclusive box test: at most 110 apart horizontally and 55 vertically.
     */
    public static boolean isInRange(int x1, int y1, int x2, int y2) {
        return Trig.abs(x1 - x2) <= 110 && Trig.abs(y1 - y2) <= 55;
    }

    /**
     * Averages the positions of valid tier-0 monsters in the box around the chosen pack monster,
     * itself included, then returns the one nearest that average; with fewer than two such
     * monsters the chosen one is returned.
     */
    private static MapMarker pickCentroidTarget(CombatController controller, MapMarker current, int monsterId, int typeFlags, GameCharacter player, GameCharacter anchor) {
        SyncVector monsters = GameState.monsters;
        long sumX = 0;
        long sumY = 0;
        int count = 0;
        for (int index = 0; index < monsters.size(); index++) {
            MapMarker candidate = getCandidate(monsters, index);
            if (candidate == null || candidate.tier != 0
                    || !isInRange(candidate.x, candidate.y, current.x, current.y)
                    || !isValidTarget(controller, candidate, monsterId, typeFlags, player, anchor)) {
                continue;
            }
            sumX += candidate.x;
            sumY += candidate.y;
            count++;
        }
        if (count < 2) {
            return current;
        }
        // Integer division truncates; x values 100, 130 and 170 give 400/3 = 133.
        int centerX = (int) (sumX / count);
        int centerY = (int) (sumY / count);
        MapMarker best = current;
        int bestDist = Integer.MAX_VALUE;
        for (int index = 0; index < monsters.size(); index++) {
            MapMarker candidate = getCandidate(monsters, index);
            if (candidate == null || candidate.tier != 0
                    || !isInRange(candidate.x, candidate.y, current.x, current.y)
                    || !isValidTarget(controller, candidate, monsterId, typeFlags, player, anchor)) {
                continue;
            }
            // Vertical offset counts double, matching the box being half as tall as it is wide;
            // offsets of 10 across and 5 down score 10+10=20.
            int dist = Trig.abs(candidate.x - centerX) + Trig.abs(candidate.y - centerY) * 2;
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Counts alive, unfiltered monsters in the box around the given one without the full validity
     * checks; the loop stops at 8 and the result is never below 1.
     */
    private static int countNearby(MapMarker monster) {
        SyncVector monsters = GameState.monsters;
        int count = 0;
        for (int index = 0; index < monsters.size() && count < 8; index++) {
            MapMarker candidate = getCandidate(monsters, index);
            if (isAlive(candidate) && !MonsterFilter.isFiltered(candidate)
                    && isInRange(candidate.x, candidate.y, monster.x, monster.y)) {
                count++;
            }
        }
        return count > 0 ? count : 1;
    }

    private static boolean isRecentPackTarget(MapMarker monster, long now) {
        // A leftover is ordinary, within 10000 ms and 150 by 80 of the last pack, and at or below
        // 40% health; hp 400 of 1000 gives 40000 <= 40000, so it qualifies. The long casts keep
        // the products from overflowing int.
        return monster.tier == 0 && packTimeMillis > 0
                && now - packTimeMillis <= 10000
                && Trig.abs(monster.x - packX) <= 150
                && Trig.abs(monster.y - packY) <= 80
                && monster.maxHp > 0
                && (long) monster.hp * 100 <= (long) monster.maxHp * 40;
    }

    /**
     * Percentage of maximum health lost, from 0 to 100; hp 250 of 1000 gives 25, so 75 is
     * returned, and a non-positive maxHp gives 0.
     */
    private static int damagePercent(MapMarker monster) {
        if (monster.maxHp <= 0) {
            return 0;
        }
        int pct = (int) ((long) monster.hp * 100 / monster.maxHp);
        if (pct < 0) {
            pct = 0;
        } else if (pct > 100) {
            pct = 100;
        }
        return 100 - pct;
    }

    private static boolean isValidTarget(CombatController controller, MapMarker monster, int monsterId, int typeFlags, GameCharacter player, GameCharacter anchor) {
        // isAlive also rejects null, so the later checks can read the monster's fields.
        return isAlive(monster)
                && matchesTypeFlags(monster.tier, typeFlags)
                && matchesMonsterId(monster, monsterId)
                && !MonsterFilter.isFiltered(monster)
                && isReachable(monster, player, anchor)
                && isInsideRange(monster)
                && controller.isTargetClear(typeFlags, monster);
    }

    private static boolean isAlive(MapMarker monster) {
        // Monsters in state 0 or 1 are treated as not alive even with hp left.
        return monster != null && monster.hp > 0 && monster.state != 0 && monster.state != 1;
    }

    private static boolean matchesTypeFlags(int tier, int typeFlags) {
        // A negative mask accepts every tier; otherwise bit n accepts tier n for tiers 0 to 3, so
        // a mask of 5 accepts tiers 0 and 2, and higher tiers are always rejected.
        return typeFlags < 0
                || (tier == 0 && (typeFlags & 1) != 0)
                || (tier == 1 && (typeFlags & 2) != 0)
                || (tier == 2 && (typeFlags & 4) != 0)
                || (tier == 3 && (typeFlags & 8) != 0);
    }

    private static boolean matchesMonsterId(MapMarker monster, int monsterId) {
        // These two cases are rejected even when monsterId names them; a negative monsterId
        // accepts any other id.
        if (monster.id == 225 || (monster.id == 202 && monster.state == 8)) {
            return false;
        }
        return monsterId < 0 || monster.id == monsterId;
    }

    private static boolean isReachable(MapMarker monster, GameCharacter player, GameCharacter anchor) {
        // The distance limit of 1000 from the anchor applies only when an anchor exists on a
        // different map from the player.
        return anchor == null || anchor.map == player.map
                || Trig.distance(monster.x, monster.y, anchor.x, anchor.y) <= 1000;
    }

    private static boolean isInsideRange(MapMarker monster) {
        // A negative maxRange turns the range limit off.
        return BotActions.maxRange < 0
                || Trig.distance(BotActions.originX, BotActions.originY, monster.x, monster.y) <= BotActions.maxRange;
    }

    private static MapMarker getCandidate(SyncVector list, int index) {
        // Any runtime exception from elementAt becomes null, which every caller rejects as not a
        // target.
        try {
            return (MapMarker) list.elementAt(index);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
