package app.game;

/**
 * The PK spots of AttackPkTask, WaitPkTask and AutoPkTask, kept in the record store under
 * "pkSpots". All use homeMap; the zones are pkMap (AttackPkTask fights), waitMap (WaitPkTask
 * waits), pkZone (AutoPkTask fights) and targetZone (AutoPkTask rests). A position of -1 means
 * "not set": the task then takes the character's position when it first gets there.
 */
public final class Config {
    public static int homeMap = -1;
    public static int pkMap = -1;
    public static int waitMap = -1;
    public static int pkZone = -1;
    public static int targetZone = -1;
    /** Standing point of AttackPkTask and WaitPkTask. */
    public static int homeX = -1;
    public static int homeY = -1;
    /** Standing point of AutoPkTask. */
    public static int targetX = -1;
    public static int targetY = -1;

    private Config() {
    }

    public static void load() {
        // The nine values come in the order save() writes them. When the read gives null, every
        // spot keeps the value it already holds.
        int[] v = Sleeper.readInts("pkSpots", 9);
        if (v == null) {
            return;
        }
        homeMap = v[0];
        pkMap = v[1];
        waitMap = v[2];
        pkZone = v[3];
        targetZone = v[4];
        homeX = v[5];
        homeY = v[6];
        targetX = v[7];
        targetY = v[8];
    }

    public static void save() {
        // Keep this order in step with load(): the five maps and zones, then homeX/homeY, then
        // targetX/targetY.
        Sleeper.writeInts("pkSpots", new int[] {homeMap, pkMap, waitMap, pkZone, targetZone,
                homeX, homeY, targetX, targetY});
    }

    /**
     * Takes the character's map, zone and position as every PK spot (the menu can then change
     * single zones), and stores them.
     */
    public static void captureCurrent() {
        PlayerState me = PlayerState.current();
        homeMap = MapManager.mapId;
        // Only homeMap takes the map id. The four zone spots all start as the current zone, and
        // both standing points start as the current position.
        pkMap = MapManager.zoneId;
        waitMap = MapManager.zoneId;
        pkZone = MapManager.zoneId;
        targetZone = MapManager.zoneId;
        homeX = me.x;
        homeY = me.y;
        targetX = me.x;
        targetY = me.y;
        save();
    }
}
