package app.game;

/**
 * Boss-event times (Vietnam time), kept under "bossSchedule". At hour:minute AutoMassacre hands
 * over to the hunt (GameClient.massacreTask), and again one hour later on the boss maps; at
 * altHour:altMinute it uses item 280. AutoHunt waits on the third boss map from startZone:00 to
 * (startZone + 1):endMinute.
 */
public final class BossSchedule {
    public static boolean enabled;
    public static int hour = 20;
    public static int minute = 0;
    public static boolean altEnabled;
    public static int altHour = 19;
    public static int altMinute = 55;
    /** Hour the boss window starts (an hour, despite the name). */
    public static int startZone = 20;
    public static int endMinute = 30;

    private BossSchedule() {
    }

    public static void load() {
        // Eight ints in the order save writes them; when nothing is stored the defaults above
        // stay.
        int[] v = Sleeper.readInts("bossSchedule", 8);
        if (v == null) {
            return;
        }
        // A stored 1 means on; any other value reads as off.
        enabled = v[0] == 1;
        hour = v[1];
        minute = v[2];
        altEnabled = v[3] == 1;
        altHour = v[4];
        altMinute = v[5];
        startZone = v[6];
        endMinute = v[7];
    }

    public static void save() {
        Sleeper.writeInts("bossSchedule", new int[] {enabled ? 1 : 0, hour, minute, altEnabled ? 1 : 0,
                altHour, altMinute, startZone, endMinute});
    }
}
