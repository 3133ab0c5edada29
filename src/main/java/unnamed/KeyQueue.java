/*
 * Holds up to eight recent game-key entries in a static ring buffer, each with its enqueue time
 * and a charged flag. setPendingKey arms a key, and an enqueue within one second replaces the
 * queued value with that pending key and marks it charged. Both dequeue methods first discard
 * entries older than three seconds; dequeue yields 0 for charged entries, while dequeueCharged
 * returns the value and adds positive charged values to the player's energy.
 */
package unnamed;

/**
 * A synchronized FIFO queue of recent key presses.
 * Buffers up to 8 keys; entries older than 3 seconds are dropped.
 */
public final class KeyQueue {

    private static final int MAX_SIZE = 8;
    private static final long EXPIRY_MS = 3000;
    private static final long CHARGE_THRESHOLD_MS = 1000;

    private static final int[] values = new int[MAX_SIZE];
    private static final long[] times = new long[MAX_SIZE];
    private static final boolean[] charged = new boolean[MAX_SIZE];
    private static int head = 0;
    private static int count = 0;
    private static int pendingKey = 0;
    private static long pressTime = 0;

    public static synchronized void setPendingKey(int gameKey) {
        pendingKey = gameKey;
        pressTime = System.currentTimeMillis();
    }

    public static synchronized void enqueue(int gameKey) {
        long now = System.currentTimeMillis();
        boolean isCharged = false;
        // Either way the pending key is disarmed, so one setPendingKey charges at most one
        // enqueue; armed at 10000 ms, an enqueue at 10800 is charged and one at 11200 is not.
        if (pressTime != 0 && now - pressTime <= CHARGE_THRESHOLD_MS) {
            isCharged = true;
            gameKey = pendingKey;
        }
        pressTime = 0;
        pendingKey = 0;

        // When full, the oldest entry is discarded to make room for the new one.
        if (count == MAX_SIZE) {
            head = (head + 1) % MAX_SIZE;
            --count;
        }
        int idx = (head + count) % MAX_SIZE;
        values[idx] = gameKey;
        times[idx] = now;
        charged[idx] = isCharged;
        ++count;
    }

    private static void dropExpired(long now) {
        // Entries are in insertion order, so expiry stops at the first entry that is still fresh.
        while (count > 0 && now - times[head] > EXPIRY_MS) {
            head = (head + 1) % MAX_SIZE;
            --count;
        }
    }

    /**
     * Pops the oldest key; returns 0 if that entry was charged.
     */
    public static synchronized int dequeue() {
        long now = System.currentTimeMillis();
        dropExpired(now);
        if (count == 0) {
            return 0;
        }
        int result = charged[head] ? 0 : values[head];
        head = (head + 1) % MAX_SIZE;
        --count;
        return result;
    }

    /**
     * Pops the oldest value; a positive charged value is added to the
     * player's energy, capped at the maximum.
     */
    public static synchronized int dequeueCharged() {
        long now = System.currentTimeMillis();
        dropExpired(now);
        if (count == 0) {
            return 0;
        } else {
            int keyCode = values[head];
            boolean isCharged = charged[head];
            head = (head + 1) % MAX_SIZE;
            --count;
            if (isCharged && keyCode > 0) {
                Player player = Player.current();
                // Energy is clamped to maxEnergy, e.g. 90 of 100 plus 25 becomes 100.
                player.energy += keyCode;
                if (player.energy > player.maxEnergy) {
                    player.energy = player.maxEnergy;
                }
            }
            return keyCode;
        }
    }

    public static synchronized void clear() {
        head = 0;
        count = 0;
        pressTime = 0;
        pendingKey = 0;
    }
}
