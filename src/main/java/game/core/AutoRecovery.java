/*
 * Rate-limits two self-help actions, skill 17 for buff and skill 16 for heal, using static
 * timestamps and counters shared by all calls. Each try method checks its enable flag and the
 * player's state, then enforces a minimum gap and a counter-based cooldown. The time and counter
 * are recorded only when useSkill succeeds, and resetTimers restores the never-used state.
 */
package game.core;

public final class AutoRecovery {
    private static long lastBuffTime = 0L;
    private static int  lastBuffTurn = -1;
    private static long lastHealTime = 0L;
    private static int  lastHealTurn = -1;

    /* ---- helpers ---- */

    private static boolean isValidState(Player p) {
        // Rejects a null player, states 14 and 5, and a non-positive seq.
        return p != null && p.state != 14 && p.state != 5 && p.seq > 0;
    }

    private static boolean isOnCooldown(long time, int turn, int currentTurn, long now) {
        // A zero time means the action has never been recorded.
        if (time == 0L) return false;
        // The cooldown ends as soon as the counter moves past the recorded one; otherwise it lasts
        // 1000 ms. For example, a buff recorded at 10000 ms on turn 3 is still cooling at 10600 ms
        // on turn 3, but not on turn 4.
        if (currentTurn > turn) return false;
        return now - time < 1000L;
    }

    private static boolean hasPendingRequest(Player p) {
        int now = (int)(System.currentTimeMillis() / 1000L);
        for (int i = 0; i < p.effects.size(); ++i) {
            StatusEffect e = (StatusEffect)p.effects.elementAt(i);
            // Only a type-21 effect with at least 2 seconds left counts. For example, remaining 10
            // and started 5 s ago leaves 5, so the heal is blocked.
            if (e.type.id == 21 && e.remaining - (now - e.startTime) >= 2) {
                return true;
            }
        }
        return false;
    }

    public static boolean tryBuff() {
        Player p = Player.current();
        if (!Player.buffEnabled || !isValidState(p)) return false;
        long now = System.currentTimeMillis();
        // The 500 ms gap applies even after the turn advances. Buffs are therefore at least 500 ms
        // apart, and 1000 ms apart within one turn.
        if (now - lastBuffTime < 500L ||
            isOnCooldown(lastBuffTime, lastBuffTurn, p.turn, now)) return false;
        if (!p.useSkill(17)) return false;
        lastBuffTime = now;
        lastBuffTurn = p.turn;
        return true;
    }

    public static boolean isBuffCooling() {
        Player p = Player.current();
        if (p == null) return false;
        return isOnCooldown(lastBuffTime, lastBuffTurn, p.turn, System.currentTimeMillis());
    }

    public static boolean tryHeal() {
        Player p = Player.current();
        if (!Player.healEnabled || !isValidState(p)) return false;
        long now = System.currentTimeMillis();
        if (now - lastHealTime < 2000L ||
            isOnCooldown(lastHealTime, lastHealTurn, p.seq, now)) return false;
        if (hasPendingRequest(p)) return false;
        if (!p.useSkill(16)) return false;
        lastHealTime = now;
        lastHealTurn = p.seq;
        return true;
    }

    public static void resetTimers() {
        lastBuffTime = 0L;
        lastBuffTurn = -1;
        lastHealTime = 0L;
        lastHealTurn = -1;
    }
}
