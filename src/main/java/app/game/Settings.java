package app.game;

/**
 * Settings of the repeated item actions (RepeatActionRunner, TimedActionThread), kept under
 * "repeat".
 */
public final class Settings {
    /** Pause between two sends of the action, in ms. */
    public static long delayMillis = 1000L;
    /** Most sends of one RepeatActionRunner. */
    public static int maxRepeats = 100;

    private Settings() {
    }

    public static void load() {
        int[] v = Sleeper.readInts("repeat", 2);
        // Both values must be positive; otherwise the defaults of 1000 ms and 100 sends stay.
        if (v != null && v[0] > 0 && v[1] > 0) {
            delayMillis = v[0];
            maxRepeats = v[1];
        }
    }

    public static void save() {
        // delayMillis is stored as an int.
        Sleeper.writeInts("repeat", new int[] {(int) delayMillis, maxRepeats});
    }
}
