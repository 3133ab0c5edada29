/*
 * A short-lived ring buffer of up to eight int values with arrival times. A value staged by
 * setPending replaces the next push if that push comes within one second. Entries older than three
 * seconds are dropped when read. poll hands back pending-sourced entries as 0, while pollAndApply
 * returns them and adds positive ones to the current player's hp, capped at maxHp. All public
 * methods share one class lock.
 */
package app.game;

public final class EventQueue {
    private static final int CAPACITY = 8;

    private static final int[] values = new int[CAPACITY];
    private static final long[] times = new long[CAPACITY];
    private static final boolean[] flags = new boolean[CAPACITY];
    private static int head = 0;
    private static int count = 0;
    private static int pendingValue = 0;
    private static long pendingTime = 0L;

    public static synchronized void setPending(int value) {
        pendingValue = value;
        pendingTime = System.currentTimeMillis();
    }

    public static synchronized void push(int value) {
        long now = System.currentTimeMillis();
        boolean fromPending = false;
        // Example: setPending(50) followed by push(7) 400 ms later stores 50, flagged as pending.
        // Push always clears the staged value, whether it was used or not.
        if (pendingTime != 0L && now - pendingTime <= 1000L) {
            fromPending = true;
            value = pendingValue;
        }
        pendingTime = 0L;
        pendingValue = 0;
        // When full, the oldest entry is dropped by advancing head so the new value takes its
        // slot.
        if (count == CAPACITY) {
            head = (head + 1) % CAPACITY;
            count--;
        }
        int slot = (head + count) % CAPACITY;
        values[slot] = value;
        times[slot] = now;
        flags[slot] = fromPending;
        count++;
    }

    private static void expire(long now) {
        // Entries sit in push order, so expiry stops at the first one that is no older than 3000
        // ms.
        while (count > 0 && now - times[head] > 3000L) {
            head = (head + 1) % CAPACITY;
            count--;
        }
    }

    public static synchronized int poll() {
        long now = System.currentTimeMillis();
        expire(now);
        // A return of 0 stands both for an empty queue and for a stored 0.
        if (count == 0) return 0;
        int value = flags[head] ? 0 : values[head];
        head = (head + 1) % CAPACITY;
        count--;
        return value;
    }

    public static synchronized int pollAndApply() {
        long now = System.currentTimeMillis();
        expire(now);
        if (count == 0) return 0;
        int value = values[head];
        boolean fromPending = flags[head];
        head = (head + 1) % CAPACITY;
        count--;
        // Only pending-sourced positive values touch hp. A plain pushed value is just returned.
        if (fromPending && value > 0) {
            PlayerState me = PlayerState.current();
            me.hp += value;
            if (me.hp > me.maxHp) {
                me.hp = me.maxHp;
            }
        }
        return value;
    }

    public static synchronized void clear() {
        // The arrays are not wiped; with count at 0 their old contents are never read.
        head = 0;
        count = 0;
        pendingTime = 0L;
        pendingValue = 0;
    }
}
