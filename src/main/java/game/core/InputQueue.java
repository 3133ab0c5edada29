/*
 * Fixed ring buffer of the eight most recent input values, each with its time and a bonus flag.
 * markPress arms a value, and a push within a second takes that armed value and marks the entry as
 * a bonus. Entries older than three seconds are dropped on every read. pop ignores bonus entries
 * by returning 0 for them, while popWithBonus returns them and adds the value to the player's
 * energy. All public methods share the class lock.
 */
package game.core;

public final class InputQueue {
    private static final int[] values = new int[8];
    private static final long[] times = new long[8];
    private static final boolean[] flags = new boolean[8];
    private static int head = 0;
    private static int count = 0;
    private static int pendingValue = 0;
    private static long pressTime = 0L;

    public static synchronized void markPress(int value) {
        pendingValue = value;
        pressTime = System.currentTimeMillis();
    }

    public static synchronized void push(int value) {
        long now = System.currentTimeMillis();
        boolean bonus = false;
        // A push within 1000 ms of markPress stores the armed value instead of its own and flags
        // it; either way the armed value is then cleared.
        if (pressTime != 0L && now - pressTime <= 1000L) {
            bonus = true;
            value = pendingValue;
        }
        pressTime = 0L;
        pendingValue = 0;
        // When full, the oldest entry is dropped to make room.
        if (count == 8) {
            head = (head + 1) % 8;
            --count;
        }
        // Example: head 6 and count 3 put the new entry in slot (6 + 3) % 8 = 1.
        int slot = (head + count) % 8;
        values[slot] = value;
        times[slot] = now;
        flags[slot] = bonus;
        ++count;
    }

    private static void expire(long now) {
        // Expiry runs only from the head, which is always the oldest entry, since entries are
        // appended in time order.
        while (count > 0 && now - times[head] > 3000L) {
            head = (head + 1) % 8;
            --count;
        }
    }

    public static synchronized int pop() {
        expire(System.currentTimeMillis());
        if (count == 0) {
            return 0;
        }
        int value = flags[head] ? 0 : values[head];
        head = (head + 1) % 8;
        --count;
        return value;
    }

    public static synchronized int popWithBonus() {
        expire(System.currentTimeMillis());
        if (count == 0) {
            return 0;
        }
        int value = values[head];
        boolean bonus = flags[head];
        head = (head + 1) % 8;
        --count;
        // The energy bonus is capped at maxEnergy; non-positive values grant nothing.
        if (bonus && value > 0) {
            Player player = Player.current();
            player.energy += value;
            if (player.energy > player.maxEnergy) {
                player.energy = player.maxEnergy;
            }
        }
        return value;
    }

    public static synchronized void reset() {
        head = 0;
        count = 0;
        pressTime = 0L;
        pendingValue = 0;
    }
}
