/*
 * Picks the monster the combat bot attacks next by scoring each eligible monster in the shared
 * list and keeping the highest score; distance to the player breaks ties. pickTarget scans twice.
 * The first pass only checks whether any boss or group of at least three exists, which starts or
 * clears the idle timer that lets pairs and singles score. The second pass does the scoring.
 * Static state, cleared when the map counter, zone or active bot changes, remembers when the idle
 * period began and where the last group target stood, so weakened leftovers near it rank higher.
 * When a group wins, pickCluster swaps the seed for the member nearest the group's centre.
 */
package bot;

/**
 * Chọn quái mục tiêu: ưu tiên BOSS (tier>0), rồi cụm từ 3 quái (nhắm vào
 * quái gần tâm cụm), rồi quái sót của cụm vừa đánh, cuối cùng là cặp/quái
 * lẻ sau một khoảng chờ.
 */
final class TargetPicker {
    private static final int MAX_CLUSTER_DISTANCE_X = 110;
    private static final int MAX_CLUSTER_DISTANCE_Y = 55;
    private static final int LEFTOVER_TIMEOUT_MS = 10000;
    private static final int MIN_GROUP_SIZE = 3;
    /** Thời gian không có mục tiêu ưu tiên trước khi được đánh một cặp quái. */
    private static final int ROTATION_TIMEOUT_MS = 450;
    /** Thời điểm bắt đầu không có boss hay cụm lớn nào. */
    private static long noTargetSince;
    /** Vị trí và thời điểm chọn cụm gần nhất. */
    private static int targetX;
    private static int targetY;
    private static long packTargetTime;
    /** Trạng thái dùng để phát hiện đổi bản đồ, vùng hoặc bot. */
    private static int cachedZone;
    private static int cachedMode;
    private static CombatBot cachedMap;

    /** Xóa trạng thái khi bản đồ, vùng hoặc bot thay đổi. */
    private static void resetCacheIfChanged() {
        // Compares the cached fields with the map-change counter, the current zone and the active
        // bot. Any difference also zeroes the last group time, so leftover matching never carries
        // across the change.
        CombatBot activeBot = GameData.activeBot;
        if (cachedZone != TileMap.mapChangeCount
                || cachedMode != GameData.currentZone
                || cachedMap != activeBot) {
            cachedZone = TileMap.mapChangeCount;
            cachedMode = GameData.currentZone;
            cachedMap = activeBot;
            noTargetSince = 0;
            targetX = 0;
            targetY = 0;
            packTargetTime = 0;
        }
    }

    /** Thông tin gỡ lỗi của lần chọn gần nhất. */
    public static int lastScore;
    public static int lastGroupSize;
    public static String lastReason = "-";

    public static BuffState pickTarget(CombatBot bot, BuffState current,
                                       Player p, int skillTypeMask,
                                       int packTypeMask, Player leashAnchor) {
        resetCacheIfChanged();
        lastScore = -1;
        lastGroupSize = 0;
        // Returns the caller's current target unchanged when off, paused or while bot.ready is
        // set. An empty monster list instead returns null.
        if (bot == null || p == null || bot.ready || GameData.paused) {
            lastReason = "TAT";
            return current;
        }
        SyncVector monsters = GameCanvas.monsters;
        if (monsters == null || monsters.size() == 0) {
            lastReason = "VMOB RONG";
            return null;
        }
        long now = System.currentTimeMillis();
        boolean hasReady = false;
        // Stops at the first valid boss or group of three or more; only whether one exists matters
        // here.
        for (int attackSlot = 0; attackSlot < monsters.size(); attackSlot++) {
            BuffState candidate = getTargetAt(monsters, attackSlot);
            if (isValidTarget(bot, candidate, skillTypeMask, packTypeMask, p, leashAnchor)) {
                int group = countNearby(candidate);
                if (candidate.tier > 0 || group >= MIN_GROUP_SIZE) {
                    hasReady = true;
                    break;
                }
            }
        }
        // Đếm thời gian không có boss hay cụm lớn để mở lượt cho cặp/quái lẻ.
        if (hasReady) noTargetSince = 0;
        else if (noTargetSince == 0) noTargetSince = now;
        // emptyFor stays 0 while a boss or group exists. Otherwise it grows from the first call
        // that found none. Example: 600 ms later, pairs qualify (at least 450) but singles do not
        // yet (at least 1000).
        long emptyFor = noTargetSince == 0 ? 0 : now - noTargetSince;

        BuffState selected = null;
        int selectedScore = -1;
        int selectedDistance = Integer.MAX_VALUE;
        int selectedGroup = 0;
        boolean selectedRecent = false;

        for (int attackSlot = 0; attackSlot < monsters.size(); attackSlot++) {
            BuffState candidate = getTargetAt(monsters, attackSlot);
            if (!isValidTarget(bot, candidate, skillTypeMask, packTypeMask, p, leashAnchor)) {
                continue;
            }
            int group = countNearby(candidate);
            boolean recent = isRecentTarget(candidate, now);
            int score = priorityScore(candidate.tier, group, recent,
                    healthScore(candidate), emptyFor);
            // A score of -1 means the candidate's turn has not come yet, such as a lone monster
            // before the idle wait ends.
            if (score < 0) continue;
            int distance = TrigMath.distance(p.posX, p.posY, candidate.x, candidate.y);
            // A higher score wins. Equal scores go to the candidate closer to the player, so among
            // equally ranked pairs the nearest is taken.
            if (selected == null || score > selectedScore
                    || score == selectedScore && distance < selectedDistance) {
                selected = candidate;
                selectedScore = score;
                selectedDistance = distance;
                selectedGroup = group;
                selectedRecent = recent;
            }
        }

        lastScore = selectedScore;
        lastGroupSize = selectedGroup;
        // If every candidate was invalid or scored -1, the current target is kept rather than
        // dropped.
        if (selected == null) {
            lastReason = "FALLBACK";
            return current;
        }
        // Records the seed's position and time before refining it, so isRecentTarget can favour
        // weakened monsters left in that area for the next 10 s.
        if (selected.tier == 0 && selectedGroup >= MIN_GROUP_SIZE) {
            lastReason = "PACK";
            targetX = selected.x;
            targetY = selected.y;
            packTargetTime = now;
            return pickCluster(bot, selected, skillTypeMask, packTypeMask, p, leashAnchor);
        }
        lastReason = selected.tier > 0 ? "BOSS"
                : selectedRecent ? "LEFTOVER"
                : selectedGroup == 2 ? "PAIR"
                : selectedGroup == 1 ? "SINGLE"
                : "KHAC";
        return selected;
    }

    /**
     * Thứ tự ưu tiên: boss > cụm từ 3 quái > quái sót của cụm vừa đánh
     * > cặp quái > một quái. Trả về -1 khi quái chưa tới lượt.
     */
    public static int priorityScore(int tier, int group, boolean recent,
                                    int healthScore, long emptyFor) {
        // The bands do not overlap. countNearby caps the group at 8, so groups score at most
        // 18000, and healthScore is 0 to 100, so leftovers top out at 5100 and pairs at 3100.
        // Examples: tier 1 with a group of 2 gives 210200; a group of 4 gives 14000; a leftover at
        // 30% hp gives 5070.
        if (tier > 0) return 200000 + tier * 10000 + group * 100;
        if (group >= MIN_GROUP_SIZE) return 10000 + group * 1000;
        if (recent) return 5000 + healthScore;
        if (group == 2 && emptyFor >= ROTATION_TIMEOUT_MS) return 3000 + healthScore;
        // Singles wait a fixed 1000 ms of idle time, longer than the 450 ms that pairs wait.
        if (group == 1 && emptyFor >= 1000) return 1000 + healthScore;
        return -1;
    }
    public static boolean isInRange(int x, int y, int cx, int cy) {
        // Uses a box centred on (cx, cy), 110 each way horizontally and 55 vertically; points on
        // the edges count as inside.
        return TrigMath.absValue(x - cx) <= MAX_CLUSTER_DISTANCE_X
                && TrigMath.absValue(y - cy) <= MAX_CLUSTER_DISTANCE_Y;
    }
    /** Trong cụm quanh seed, chọn quái gần tâm cụm nhất (trục y tính gấp đôi). */
    private static BuffState pickCluster(CombatBot bot, BuffState seed,
                                         int skillTypeMask, int packTypeMask,
                                         Player p, Player leashAnchor) {
        SyncVector v = GameCanvas.monsters;
        // Long sums keep adding many coordinates from overflowing.
        long sumX = 0;
        long sumY = 0;
        int count = 0;
        for (int i = 0; i < v.size(); i++) {
            BuffState m = getTargetAt(v, i);
            if (m == null || m.tier != 0
                    || !isInRange(m.x, m.y, seed.x, seed.y)
                    || !isValidTarget(bot, m, skillTypeMask, packTypeMask, p, leashAnchor)) {
                continue;
            }
            sumX += m.x;
            sumY += m.y;
            count++;
        }
        // countNearby skips the type, leash and bot checks, so fewer than two members may pass
        // here; in that case the seed is kept.
        if (count < 2) return seed;

        int averageX = (int) (sumX / count);
        int averageY = (int) (sumY / count);
        BuffState best = seed;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < v.size(); i++) {
            BuffState m = getTargetAt(v, i);
            if (m == null || m.tier != 0
                    || !isInRange(m.x, m.y, seed.x, seed.y)
                    || !isValidTarget(bot, m, skillTypeMask, packTypeMask, p, leashAnchor)) {
                continue;
            }
            // Vertical offset counts double. Example: members at (100,50), (150,50) and (200,80)
            // average to (150,60), giving distances 70, 20 and 90, so (150,50) is picked.
            int distance = TrigMath.absValue(m.x - averageX)
                    + TrigMath.absValue(m.y - averageY) * 2;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = m;
            }
        }
        return best;
    }
    private static int countNearby(BuffState seed) {
        SyncVector v = GameCanvas.monsters;
        int count = 0;
        // The seed counts itself, and the scan stops at 8, which bounds the group scores.
        for (int i = 0; i < v.size() && count < 8; i++) {
            BuffState m = getTargetAt(v, i);
            if (isAttackable(m) && !Filter.isExcluded(m)
                    && isInRange(m.x, m.y, seed.x, seed.y)) {
                count++;
            }
        }
        // Never returns 0, so a group is always at least a single.
        return count > 0 ? count : 1;
    }
    private static boolean isRecentTarget(BuffState m, long now) {
        // True only for a tier 0 monster within 10 s of the last group pick, within 150 by 80 of
        // that pick's position, and at no more than 40% hp. Example: hp 30 of 100 gives 3000 ≤
        // 4000. Long products avoid int overflow.
        return m.tier == 0 && packTargetTime > 0
                && now - packTargetTime <= LEFTOVER_TIMEOUT_MS
                && TrigMath.absValue(m.x - targetX) <= 150
                && TrigMath.absValue(m.y - targetY) <= 80
                && m.maxHp > 0 && m.hp * 100L <= m.maxHp * 40L;
    }
    private static int healthScore(BuffState m) {
        if (m.maxHp <= 0) return 0;
        // Returns the missing-health percentage, clamped to 0 to 100. Example: hp 25 of 200 gives
        // 12%, which scores 88.
        int percent = (int) (m.hp * 100L / m.maxHp);
        if (percent < 0) percent = 0;
        else if (percent > 100) percent = 100;
        return 100 - percent;
    }
    private static boolean isValidTarget(CombatBot bot, BuffState m,
                                         int skillTypeMask, int packTypeMask,
                                         Player p, Player leashAnchor) {
        // Every check must pass. isAttackable runs first, so a null element from getTargetAt ends
        // the chain before any field is read.
        return isAttackable(m) && matchesTypeMask(m.tier, packTypeMask)
                && matchesKind(m, skillTypeMask)
                && !Filter.isExcluded(m)
                && isWithinLeash(m, p, leashAnchor) && isWithinRadius(m)
                && bot.isFreeFrom(packTypeMask, m);
    }
    private static boolean isAttackable(BuffState m) {
        // Rejects null, monsters with no hp, and status values 0 and 1.
        return m != null && m.hp > 0 && m.status != 0 && m.status != 1;
    }
    private static boolean matchesTypeMask(int type, int mask) {
        // A negative mask accepts every tier; otherwise bit n accepts tier n for tiers 0 to 3, and
        // any other tier is rejected. Example: mask 5 accepts tiers 0 and 2.
        return mask < 0 || type == 0 && (mask & 1) != 0
                || type == 1 && (mask & 2) != 0
                || type == 2 && (mask & 4) != 0
                || type == 3 && (mask & 8) != 0;
    }
    private static boolean matchesKind(BuffState m, int expectedKind) {
        // Kind 225 is always rejected, and kind 202 is rejected while its status is 8. A negative
        // expected kind accepts any other kind.
        return m.kind != 225
                && (m.kind != 202 || m.status != 8)
                && (expectedKind < 0 || m.kind == expectedKind);
    }
    private static boolean isWithinLeash(BuffState m, Player p, Player leashAnchor) {
        // Passes with no anchor or when the player's map id matches the anchor's. Otherwise the
        // monster must be within 1000 of the anchor's position.
        return leashAnchor == null || p.mapId == leashAnchor.mapId
                || TrigMath.distance(m.x, m.y, leashAnchor.posX, leashAnchor.posY)
                <= 1000;
    }
    private static boolean isWithinRadius(BuffState m) {
        // A negative leashRange turns the radius check off.
        return GameData.leashRange < 0 || TrigMath.distance(GameData.leashX, GameData.leashY,
                m.x, m.y) <= GameData.leashRange;
    }
    private static BuffState getTargetAt(SyncVector v, int i) {
        // The list can change between size() and elementAt, and it can hold other types. Either
        // failure returns null, which isAttackable rejects.
        try { return (BuffState) v.elementAt(i); }
        catch (RuntimeException ignored) { return null; }
    }
}
