package app.game;

final class TargetSelector {

    private static long noTargetSince;
    private static int targetX;
    private static int targetY;
    private static long lastPackTime;
    private static int mapId;
    private static int zoneId;
    private static CombatBot currentMap;
    public static int chosenScore;
    public static int chosenPackSize;

    public static String targetReason = "-";

    /**
     * Pack memory and the wait timer hold for one map, zone and bot only; any change clears them
     * so leftover bonuses never carry across.
     */
    private static void resetIfContextChanged() {
        CombatBot now = GameClient.bot;
        if (mapId != MapManager.hopVersion || zoneId != GameClient.currentZone || currentMap != now) {
            mapId = MapManager.hopVersion;
            zoneId = GameClient.currentZone;
            currentMap = now;
            noTargetSince = 0;
            targetX = 0;
            targetY = 0;
            lastPackTime = 0;
        }
    }

    
    public static BuffState findTarget(CombatBot bot, BuffState requestedTarget, PlayerState localPlayer, int skillRange,
            int targetTypeMask, PlayerState partner) {
        resetIfContextChanged();
        chosenScore = -1;
        chosenPackSize = 0;

        if (bot == null || localPlayer == null) {
            targetReason = "TAT";
            return requestedTarget;
        }

        if (bot.zoneRotation || GameClient.busy) {
            targetReason = "TAT";
            return requestedTarget;
        }

        SyncVector monsters = ActorList.monsters;
        // An empty list returns null rather than requestedTarget, unlike the other early exits.
        if (monsters == null || monsters.size() == 0) {
            targetReason = "VMOB RONG";
            return null;
        }

        long now = System.currentTimeMillis();
        boolean hasPriority = false;

        // This pass only asks whether a boss or a pack of 3+ exists; while none does, the wait
        // clock runs and gates pairs (450 ms) and singles (1000 ms).
        for (int i = 0; i < monsters.size(); i++) {
            BuffState d = getTargetAt(monsters, i);
            if (!isValidTarget(bot, d, skillRange, targetTypeMask, localPlayer, partner)) {
                continue;
            }
            int packSize = countNearbyMobs(d);
            if (d.kind > 0 || packSize >= 3) {
                hasPriority = true;
                break;
            }
        }

        if (hasPriority) {
            noTargetSince = 0;
        } else if (noTargetSince == 0) {
            noTargetSince = now;
        }

        long waitMs = noTargetSince == 0 ? 0 : now - noTargetSince;
        BuffState best = null;
        int bestScore = -1;
        int bestDistance = Integer.MAX_VALUE;
        int bestPackSize = 0;
        boolean bestRecent = false;

        for (int i = 0; i < monsters.size(); i++) {
            BuffState d = getTargetAt(monsters, i);
            if (!isValidTarget(bot, d, skillRange, targetTypeMask, localPlayer, partner)) {
                continue;
            }

            int packSize = countNearbyMobs(d);
            boolean recent = isRecentPackTarget(d, now);
            int hpScore = damagedPercent(d);
            int score = priorityScore(d.kind, packSize, recent, hpScore, waitMs);
            if (score < 0) {
                continue;
            }

            int distance = TrigMath.distance(localPlayer.x, localPlayer.y, d.x, d.y);
            // Higher score wins; equal scores go to the closer mob.
            if (best == null || score > bestScore || (score == bestScore && distance < bestDistance)) {
                best = d;
                bestScore = score;
                bestDistance = distance;
                bestPackSize = packSize;
                bestRecent = recent;
            }
        }

        chosenScore = bestScore;
        chosenPackSize = bestPackSize;
        if (best == null) {
            targetReason = "FALLBACK";
            return requestedTarget;
        }

        // For an ordinary pack, aim at the mob nearest the pack's centre instead of the
        // best-scored one.
        if (best.kind == 0 && bestPackSize >= 3) {
            targetReason = "PACK";
            targetX = best.x;
            targetY = best.y;
            lastPackTime = now;
            return pickTargetNearCluster(bot, best, skillRange, targetTypeMask, localPlayer, partner);
        }
        targetReason = best.kind > 0 ? "BOSS" : bestRecent ? "LEFTOVER" : bestPackSize == 2 ? "PAIR" : bestPackSize == 1 ? "SINGLE" : "KHAC";
        return best;
    }

    /**
     * Bands never overlap because hpDamagedScore is 0..100: pack 3+ gives 13000..18000
     * (countNearbyMobs caps at 8), leftover 5000..5100, pair 3000..3100, single 1000..1100. A type
     * 2 boss with 3 nearby scores 220300.
     */
    public static int priorityScore(int type, int packSize, boolean recentLeftover, int hpDamagedScore, long waitMs) {
        // BOSS base cao, cộng thêm packSize để ưu tiên boss kèm đám luôn
        if (type > 0) {
            return 200000 + type * 10000 + packSize * 100;
        }
        // 3+ quái luôn được farm ngay
        if (packSize >= 3) {
            return 10000 + packSize * 1000;
        }
        // Có lịch sử gần đây (từ lần farm 3+ quái trước) → vẫn nên farm trong 10s
        if (recentLeftover) {
            return 5000 + hpDamagedScore;
        }
        // 2 quái có mặt đủ lâu → farm
        if (packSize == 2 && waitMs >= 450) {
            return 3000 + hpDamagedScore;
        }
        // 1 quái có mặt đủ lâu (1s) → farm để không bỏ sót
        if (packSize == 1 && waitMs >= 1000) {
            return 1000 + hpDamagedScore;
        }
        return -1;
    }

    public static boolean isNear(int x1, int y1, int x2, int y2) {
        // The neighbourhood is a box reaching 110 each way horizontally and 55 vertically.
        return TrigMath.absValue(x1 - x2) <= 110 && TrigMath.absValue(y1 - y2) <= 55;
    }

    
    private static BuffState pickTargetNearCluster(CombatBot bot, BuffState fallback, int skillRange,
            int typeMask, PlayerState localPlayer, PlayerState partner) {
        SyncVector monsters = ActorList.monsters;
        long sumX = 0;
        long sumY = 0;
        int count = 0;
        for (int i = 0; i < monsters.size(); i++) {
            BuffState d = getTargetAt(monsters, i);
            if (d != null && d.kind == 0 && isNear(d.x, d.y, fallback.x, fallback.y)
                    && isValidTarget(bot, d, skillRange, typeMask, localPlayer, partner)) {
                sumX += d.x;
                sumY += d.y;
                count++;
            }
        }
        // With fewer than two matching mobs there is no centre worth computing.
        if (count < 2) {
            return fallback;
        }
        int clusterX = (int) (sumX / count);
        int clusterY = (int) (sumY / count);
        BuffState best = fallback;
        int bestCenter = Integer.MAX_VALUE;
        for (int i = 0; i < monsters.size(); i++) {
            BuffState d = getTargetAt(monsters, i);
            if (d == null || d.kind != 0 || !isNear(d.x, d.y, fallback.x, fallback.y)
                    || !isValidTarget(bot, d, skillRange, typeMask, localPlayer, partner)) {
                continue;
            }
            // Vertical offset counts double, matching the half-height box in isNear; dx 10, dy 10
            // gives 30.
            int center = TrigMath.absValue(d.x - clusterX) + TrigMath.absValue(d.y - clusterY) * 2;
            if (center < bestCenter) {
                bestCenter = center;
                best = d;
            }
        }
        return best;
    }

    private static int countNearbyMobs(BuffState d) {
        SyncVector monsters = ActorList.monsters;
        int count = 0;
        // The count includes d itself when live and stops at 8; it never returns less than 1.
        for (int i = 0; i < monsters.size() && count < 8; i++) {
            BuffState m = getTargetAt(monsters, i);
            if (isLiveTarget(m) && !MonsterFilter.isFiltered(m) && isNear(m.x, m.y, d.x, d.y)) {
                count++;
            }
        }
        return count > 0 ? count : 1;
    }

    
    private static boolean isRecentPackTarget(BuffState d, long now) {
        // Leftover means a normal mob within 150x80 of the last pack point, chosen within 10 s, at
        // or below 40% HP; hp 400 of 1000 qualifies.
        return d.kind == 0
                && lastPackTime > 0
                && now - lastPackTime <= 10000
                && TrigMath.absValue(d.x - targetX) <= 150
                && TrigMath.absValue(d.y - targetY) <= 80
                && d.maxHp > 0
                && d.hp * 100L <= d.maxHp * 40L;
    }

    private static int damagedPercent(BuffState d) {
        if (d.maxHp <= 0) {
            return 0;
        }
        // Long math avoids int overflow; hp 250 of 1000 gives 25%, so 75 is returned.
        int hpPercent = (int) (d.hp * 100L / d.maxHp);
        if (hpPercent < 0) {
            hpPercent = 0;
        } else if (hpPercent > 100) {
            hpPercent = 100;
        }
        return 100 - hpPercent;
    }

    private static boolean isValidTarget(CombatBot bot, BuffState d, int skillRange, int typeMask,
            PlayerState localPlayer, PlayerState partner) {
        return isLiveTarget(d)
                && matchesTargetFlags(d.kind, typeMask)
                && isAllowedType(d, skillRange)
                && !MonsterFilter.isFiltered(d)
                && isWithinMapReach(d, localPlayer, partner)
                && withinSearchRadius(d)
                && bot.isTargetClear(typeMask, d);
    }

    private static boolean isLiveTarget(BuffState d) {
        // States 0 and 1 never count as targets.
        return d != null && d.hp > 0 && d.status != 0 && d.status != 1;
    }

    private static boolean matchesTargetFlags(int type, int typeMask) {
        // A negative mask accepts any type; otherwise bits 1, 2, 4, 8 enable types 0 to 3, and
        // other types are rejected.
        return typeMask < 0
                || (type == 0 && (typeMask & 1) != 0)
                || (type == 1 && (typeMask & 2) != 0)
                || (type == 2 && (typeMask & 4) != 0)
                || (type == 3 && (typeMask & 8) != 0);
    }

    private static boolean isAllowedType(BuffState d, int skillRange) {
        if (d.templateId == 225 || (d.templateId == 202 && d.status == 8)) {
            return false;
        }
        // skillRange is compared with monsterId here; a negative value accepts every id.
        return skillRange < 0 || d.templateId == skillRange;
    }

    private static boolean isWithinMapReach(BuffState d, PlayerState localPlayer, PlayerState partner) {
        // When the partner is on another map, the mob must lie within 1000 of the partner's
        // position.
        return partner == null || partner.mapId == localPlayer.mapId || TrigMath.distance(d.x, d.y, partner.x, partner.y) <= 1000;
    }

    private static boolean withinSearchRadius(BuffState d) {
        // A negative searchRadius disables the anchor check.
        return GameClient.searchRadius < 0
                || TrigMath.distance(GameClient.anchorX, GameClient.anchorY, d.x, d.y) <= GameClient.searchRadius;
    }

    private static BuffState getTargetAt(SyncVector monsters, int index) {
        // The list can shrink between size() and elementAt(); every caller skips a null return.
        try {
            return (BuffState) monsters.elementAt(index);
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
