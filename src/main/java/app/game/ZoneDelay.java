package app.game;

/**
 * Zone-change cooldown the server announced (ZONE_DELAY), in seconds. CombatBot consumes it once
 * and clears it.
 */
public final class ZoneDelay {
    /**
     * Static and shared. CombatBot resets it after reading, so each announcement is used once.
     */
    public static int seconds;

    private ZoneDelay() {
    }
}
