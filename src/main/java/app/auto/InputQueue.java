/*
 * Keeps an eight-slot ring buffer of key codes, where head is the oldest slot and count is the
 * fill, shared by all the synchronized methods. setPendingKey arms a value that the next pushKey
 * within one second stores in place of its own code, with the entry flagged. popKey hands flagged
 * entries out as 0, while popKeyAndHeal returns them and adds a positive value to the player's hp,
 * capped at maxHp. Both pops first drop entries older than three seconds.
 */
package app.auto;

public final class InputQueue {
    private static final int[] keyCodes = new int[8];
    private static final long[] keyTimes = new long[8];
    private static final boolean[] keyFlags = new boolean[8];
    private static int head = 0;
    private static int count = 0;
    private static int pendingKey = 0;
    private static long pendingTime = 0L;

    public static synchronized void setPendingKey(int keyCode) {
        pendingKey = keyCode;
        pendingTime = System.currentTimeMillis();
    }

    public static synchronized void pushKey(int keyCode) {
        long now = System.currentTimeMillis();
        boolean isPending = false;
        if (pendingTime != 0L && now - pendingTime <= 1000L) {
            isPending = true;
            keyCode = pendingKey;
        }
        pendingTime = 0L;
        pendingKey = 0;

        // When the buffer is full, the oldest entry is discarded: with head=6 and 8 stored, head
        // moves to 7 and the new key lands in slot (7+7)%8=6.
        if (count == 8) {
            // buffer đầy -> bỏ phím sớm nhất
            head = (head + 1) % 8;
            count--;
        }

        int index = (head + count) % 8;
        keyCodes[index] = keyCode;
        keyTimes[index] = now;
        keyFlags[index] = isPending;
        count++;
    }

    private static void expireOldKeys(long now) {
        // Entries sit in push order, so stopping at the first fresh head leaves only entries under
        // 3000 ms old.
        while (count > 0 && now - keyTimes[head] > 3000L) {
            head = (head + 1) % 8;
            count--;
        }
    }

    public static synchronized int popKey() {
        long now = System.currentTimeMillis();
        expireOldKeys(now);

        if (count == 0) return 0;

        int result = keyFlags[head] ? 0 : keyCodes[head];
        head = (head + 1) % 8;
        count--;
        return result;
    }

    public static synchronized int popKeyAndHeal() {
        long now = System.currentTimeMillis();
        expireOldKeys(now);

        if (count == 0) return 0;

        int keyCode = keyCodes[head];
        boolean isPending = keyFlags[head];
        head = (head + 1) % 8;
        count--;

        if (isPending && keyCode > 0) {
            PlayerState playerState = PlayerState.current();
            playerState.hp += keyCode;
            if (playerState.hp > playerState.maxHp) {
                playerState.hp = playerState.maxHp;
            }
        }
        return keyCode;
    }

    public static synchronized void clearKeys() {
        head = 0;
        count = 0;
        pendingTime = 0L;
        pendingKey = 0;
    }
}
