package app.game;

public final class ActionCooldown {

    // Konstanta thời gian cooldown (dalam millisecond)
    private static final long SKILL_COOLDOWN_MS = 500;
    private static final long ATTACK_COOLDOWN_MS = 2000;
    /**
     * Minimum seconds an effect must have left for hasExpiringEffect to report it.
     */
    private static final int EFFECT_RESERVE_SECONDS = 2;
    private static final long TURN_RESET_WINDOW_MS = 1000;
    private static final int EFFECT_STATUS_ID = 21;

    // State untuk skill
    private static long lastSkillMillis = 0;
    private static int lastSkillTurn = -1;

    // State untuk attack
    private static long lastAttackMillis = 0;
    private static int lastAttackTurn = -1;

    /**
     * States 14 and 5, or HP of 0 or below, block every action.
     */
    private static boolean canAct(PlayerState p) {
        return p != null && p.status != 14 && p.status != 5 && p.hp > 0;
    }

    /**
     * Kiểm tra apakah action dengan cooldown tertentu sedang on cooldown.
     */
    private static boolean isOnCooldown(long lastMillis, int lastTurn, int currentTurn, long currentMillis) {
        // Belum pernah melakukan action
        if (lastMillis == 0) {
            return false;
        }

        // Turn baru, reset cooldown
        if (currentTurn > lastTurn) {
            // Only a strictly higher turn clears the cooldown. The same turn falls through to the
            // 1000 ms window check.
            return false;
        }

        // Masih dalam window cooldown?
        return (currentMillis - lastMillis) < TURN_RESET_WINDOW_MS;
    }

    /**
     * True when any effect with status 21 has at least 2 s left. For example, duration 10,
     * startedAt 100 and now 107 leave 3 s, so this returns true. At now 109, 1 s is left, so it
     * returns false.
     */
    private static boolean hasExpiringEffect(PlayerState p) {
        int seconds = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < p.effects.size(); i++) {
            Effect eff = (Effect) p.effects.elementAt(i);
            if (eff.buff.id == EFFECT_STATUS_ID) {
                int remaining = eff.duration - (seconds - eff.startTime);
                if (remaining >= EFFECT_RESERVE_SECONDS) {
                    return true;
                }
            }
        }
        return false;
    }

    // === SKILL 17 EVERY 500MS ===

    public static boolean tryUseSkill() {
        PlayerState p = PlayerState.current();

        if (!PlayerState.skillEnabled || !canAct(p)) {
            return false;
        }

        // After a turn change the 500 ms gap alone applies. Within the same turn, the 1000 ms
        // window also applies.
        long currentTime = System.currentTimeMillis();

        // Quick check: sudah cukup lama sejak skill terakhir?
        if (currentTime - lastSkillMillis < SKILL_COOLDOWN_MS) {
            return false;
        }

        // Detailed check: apakah sedang on cooldown?
        if (isOnCooldown(lastSkillMillis, lastSkillTurn, p.turn, currentTime)) {
            return false;
        }

        // Coba gunakan skill 17
        if (!p.useSkill(17)) {
            return false;
        }

        // Skill berhasil, update timestamp
        lastSkillMillis = currentTime;
        // Timestamps change only after a successful useSkill, so a failed attempt is retried on
        // the next call.
        lastSkillTurn = p.turn;
        return true;
    }

    public static boolean isSkillOnCooldown() {
        PlayerState p = PlayerState.current();

        if (p == null) {
            return false;
        }

        return isOnCooldown(lastSkillMillis, lastSkillTurn, p.turn, System.currentTimeMillis());
    }

    // === ATTACK run every 2000ms ===

    public static boolean tryUseAttack() {
        PlayerState p = PlayerState.current();

        if (!PlayerState.attackEnabled || !canAct(p)) {
            return false;
        }

        long currentTime = System.currentTimeMillis();

        // Quick check: sudah cukup lama sejak attack terakhir?
        if (currentTime - lastAttackMillis < ATTACK_COOLDOWN_MS) {
            return false;
        }

        // Detailed check: apakah sedang on cooldown?
        if (isOnCooldown(lastAttackMillis, lastAttackTurn, p.hp, currentTime)) {
            return false;
        }

        // Guard: jangan serang selama effect 21 masih tersisa >= 2 detik
        if (hasExpiringEffect(p)) {
            return false;
        }

        // Coba gunakan skill 16 (attack)
        if (!p.useSkill(16)) {
            return false;
        }

        // Attack berhasil, update timestamp
        lastAttackMillis = currentTime;
        lastAttackTurn = p.hp;
        return true;
    }

    // === UTILITY ===

    public static void reset() {
        // A zero timestamp makes isOnCooldown return false and passes the quick gap check at once.
        lastSkillMillis = 0;
        lastSkillTurn = -1;
        lastAttackMillis = 0;
        lastAttackTurn = -1;
    }
}
