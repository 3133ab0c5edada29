package app.auto;

/** Giới hạn tần suất dùng skill 17 và skill 16. */
public final class ActionCooldown {

    /** Skill 17: thời điểm dùng gần nhất và cấp nhân vật lúc đó. */
    private static long lastActionTime = 0L;
    /**
     * Starts at -1 so that any real level counts as a rise.
     */
    private static int  lastActionLevel = -1;
    
    /** Skill 16: thời điểm dùng gần nhất và HP lúc đó. */
    private static long lastCheckTime = 0L;
    /**
     * Holds HP rather than a level, as tryCheckAction stores it.
     */
    private static int  lastCheckLevel = -1;

    /** Kiểm tra các điều kiện nhả skill cơ bản */
    private static boolean isValidState(PlayerState l) {
        return l != null && l.state != 14 && l.state != 5 && l.hp > 0;
    }

    /** Còn trong 1 giây kể từ lần dùng trước, trừ khi giá trị hiện tại vượt giá trị đã lưu. */
    private static boolean isOnCooldown(long lastTime, int lastLevel, int currentLevel, long currentMillis) {
        // A zero time means never used, or used before reset().
        if (lastTime == 0L) return false;
        if (currentLevel > lastLevel) return false; // Giá trị tăng -> bỏ qua cooldown
        if (currentMillis - lastTime < 1000L) return true;
        return false;
    }

    /** Có bộ đếm của skill 21 còn ít nhất 2 giây hay không. */
    private static boolean hasPendingSkill(PlayerState l) {
        // Timer fields are compared in seconds. For example, remaining 10 with startTime 9s ago
        // leaves 1 second, which is not pending.
        int nowS = (int) (System.currentTimeMillis() / 1000L);
        for (int i = 0; i < l.timers.size(); i++) {
            SkillTimer timer = (SkillTimer) l.timers.elementAt(i);
            if (timer.skill.id != 21) continue;
            int secondsLeft = timer.remaining - (nowS - timer.startTime);
            if (secondsLeft >= 2) return true;
        }
        return false;
    }

    /** Dùng skill 17, cách nhau tối thiểu 500ms. */
    public static boolean tryStartAction() {
        PlayerState l = PlayerState.current();
        if (!PlayerState.skillEnabled || !isValidState(l)) return false;
        long now = System.currentTimeMillis();
        // This 500ms gap is checked first. isOnCooldown still blocks for 1s unless the level rose,
        // so 500ms applies only after a level-up.
        if (now - lastActionTime < 500L) return false;
        if (isOnCooldown(lastActionTime, lastActionLevel, l.level, now)) return false;
        if (!l.useSkill(17)) return false;
        // Time and level are saved only after useSkill succeeds, so a failed use is retried on the
        // next call.
        lastActionTime = now;
        lastActionLevel = l.level;
        return true;
    }

    public static boolean isCoolingDown() {
        PlayerState l = PlayerState.current();
        // Returns false when there is no current player.
        return l != null && isOnCooldown(lastActionTime, lastActionLevel, l.level, System.currentTimeMillis());
    }

    /** Dùng skill 16, cách nhau tối thiểu 2 giây, khi không có skill 21 đang chờ. */
    public static boolean tryCheckAction() {
        PlayerState l = PlayerState.current();
        if (!PlayerState.attackEnabled || !isValidState(l)) return false;
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < 2000L) return false;
        if (isOnCooldown(lastCheckTime, lastCheckLevel, l.hp, now)) return false;
        if (hasPendingSkill(l)) return false;
        if (!l.useSkill(16)) return false;
        lastCheckTime = now;
        lastCheckLevel = l.hp;
        return true;
    }

    /** Xóa trạng thái cooldown. */
    public static void reset() {
        lastActionTime = 0L;
        lastActionLevel = -1;
        lastCheckTime = 0L;
        lastCheckLevel = -1;
    }
}
