/*
 * Throttles two skill casts, 17 and 16, through static timestamps and turn markers shared by every
 * caller. Each try method checks its enable flag and canAct, enforces a minimum gap, consults
 * isCoolingDown, and records time and turn only after useSkill succeeds. The first skill tracks
 * actor.turn and the second tracks actor.turnCount. resetCooldowns restores the sentinel values
 * from the static block, so the next attempt passes both gap checks.
 */
package unnamed;

/**
 * Caster skill logic.
 */
public final class SkillCaster {
    private static long lastSkipMillis;
    private static int lastSkipTurn;

    private static long lastSpellMillis;
    private static int lastSpellTurn;

    static {
        lastSkipMillis = 0L;
        lastSkipTurn = -1;
        lastSpellMillis = 0L;
        lastSpellTurn = -1;
    }

    /**
     * Null, status 14 or status 5 block casting, and so does a turnCount of zero or less.
     */
    private static boolean canAct(Actor actor) {
        if (actor == null) {
            return false;
        }
        if (actor.statusCode == 14) {
            return false;
        }
        if (actor.statusCode == 5) {
            return false;
        }
        return ((actor.turnCount > 0));
    }

    /**
     * A zero timestamp means nothing has been cast yet. For example, a cast at 10000 ms in turn 3
     * blocks at 10600 ms while still in turn 3, but not once the turn reaches 4, nor at 11000 ms.
     */
    private static boolean isCoolingDown(long last, int lastTurn, int currentTurn, long now) {
        if (last == 0L) {
            return false;
        }
        if (currentTurn > lastTurn) {
            return false;
        }
        return (now - last < 1000L);
    }

    // True when effect 21 still has at least 2 seconds left
    private static boolean hasBlockingEffect(Actor actor) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        for (int i = 0; i < actor.effects.size(); i++) {
            Effect effect = (Effect) actor.effects.elementAt(i);
            if (effect.info.id == 21) {
                // Both times are in seconds: a duration of 10 started 9 s ago leaves 1, so that
                // effect does not block.
                int remaining = effect.duration - (now - effect.startTime);
                if (remaining >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean tryCastFirstSkill() {
        Actor actor = Actor.current();
        if (!Actor.skillEnabled || !canAct(actor)) {
            return false;
        }

        long now = System.currentTimeMillis();
        // This fixed 500 ms gap applies even after the turn has advanced; isCoolingDown then adds
        // the same-turn 1000 ms window.
        if ((now - lastSkipMillis) < 500L) {
            return false;
        }
        if (isCoolingDown(lastSkipMillis, lastSkipTurn, actor.turn, now)) {
            return false;
        }
        if (!actor.useSkill(17)) {
            return false;
        }

        lastSkipMillis = now;
        lastSkipTurn = actor.turn;
        return true;
    }

    /**
     * Unlike tryCastFirstSkill, this check ignores the 500 ms gap and the enable flag.
     */
    public static boolean isFirstSkillCoolingDown() {
        Actor actor = Actor.current();
        if (actor == null) {
            return false;
        }
        return isCoolingDown(lastSkipMillis, lastSkipTurn, actor.turn, System.currentTimeMillis());
    }

    public static boolean tryCastSecondSkill() {
        Actor actor = Actor.current();
        if (!Actor.secondSkillEnabled || !canAct(actor)) {
            return false;
        }

        long now = System.currentTimeMillis();
        // The spell gap is 2000 ms, four times the first skill's.
        if ((now - lastSpellMillis) < 2000L) {
            return false;
        }
        if (isCoolingDown(lastSpellMillis, lastSpellTurn, actor.turnCount, now)) {
            return false;
        }
        if (hasBlockingEffect(actor)) {
            return false;
        }

        if (!actor.useSkill(16)) {
            return false;
        }

        lastSpellMillis = now;
        lastSpellTurn = actor.turnCount;
        return true;
    }

    public static void resetCooldowns() {
        lastSkipMillis = 0L;
        lastSkipTurn = -1;
        lastSpellMillis = 0L;
        lastSpellTurn = -1;
    }
}
