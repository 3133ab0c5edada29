/*
 * Holds up to eight recent int values in a static ring with timestamps, and drops entries older
 * than three seconds when read. A value staged by setPendingValue and followed within one second
 * by recordValue replaces the recorded value and marks the slot as an apply slot. pollValue and
 * pollAndApplyValue consume the oldest live slot. The latter also adds positive apply values to
 * the current player's hp, capped at maxHp.
 */
package bot;

// Bo dem vong 8 phan tu luu cac gia tri nhan gan day; moi gia tri het han sau 3 giay.
public final class RecentValueBuffer {

    private static final int SIZE = 8;
    private static final long RETENTION_MS = 3000L;
    private static final long STAGE_WINDOW_MS = 1000L;

    private static final int[]  values = new int[SIZE];

    private static final long[] timestamps  = new long[SIZE];
    private static final boolean[] applyFlags = new boolean[SIZE];

    private static int headIndex = 0;
    private static int slotCount = 0;

    private static int  pendingValue = 0;
    private static long pendingTime  = 0L;

    public static synchronized void setPendingValue(int value) {
        pendingValue = value;
        pendingTime  = System.currentTimeMillis();
    }

    public static synchronized void recordValue(int decoded) {
        long now = System.currentTimeMillis();

        boolean isApplyValue = false;

        // For example, setPendingValue(50) then recordValue(7) 400 ms later stores 50 flagged as
        // apply, while a record after 1500 ms stores 7 unflagged. The staged value is cleared
        // either way, so it affects at most one record.
        if (pendingTime != 0L && now - pendingTime <= STAGE_WINDOW_MS) {
            isApplyValue = true;
            decoded = pendingValue;

        }
        pendingTime  = 0L;
        pendingValue = 0;

        // When full, the oldest slot is dropped. The new tail is head plus count modulo 8, so head
        // 6 with 3 slots writes to index 1.
        if (slotCount == SIZE) {

            headIndex = (headIndex + 1) % SIZE;
            slotCount--;
        }

        int tailIndex = (headIndex + slotCount) % SIZE;
        values[tailIndex]     = decoded;
        timestamps[tailIndex] = now;
        applyFlags[tailIndex] = isApplyValue;
        slotCount++;
    }

    private static void expireOldSlots(long nowMs) {

        // Slots are written in time order, so stopping at the first fresh head leaves only entries
        // from the last three seconds.
        while (slotCount > 0 && nowMs - timestamps[headIndex] > RETENTION_MS) {
            headIndex = (headIndex + 1) % SIZE;
            slotCount--;
        }
    }

    public static synchronized int pollValue() {
        long now = System.currentTimeMillis();

        expireOldSlots(now);
        if (slotCount == 0) return 0;

        // Apply slots are consumed but reported as 0, which is the same result as an empty buffer.
        int value = applyFlags[headIndex] ? 0 : values[headIndex];
        headIndex = (headIndex + 1) % SIZE;
        slotCount--;
        return value;
    }

    public static synchronized int pollAndApplyValue() {
        long now = System.currentTimeMillis();
        expireOldSlots(now);
        if (slotCount == 0) return 0;

        int  decoded   = values[headIndex];
        boolean isApply  = applyFlags[headIndex];
        headIndex = (headIndex + 1) % SIZE;
        slotCount--;

        if (isApply && decoded > 0) {
            Player character = Player.current();
            character.hp += decoded;
            if (character.hp > character.maxHp) character.hp = character.maxHp;
        }
        return decoded;
    };

    /**
     * Resets only the counters and the staged value. Old array contents stay but are unreachable
     * once slotCount is 0.
     */
    public static synchronized void resetBuffer() {
        headIndex = 0;
        slotCount = 0;
        pendingTime  = 0L;
        pendingValue = 0;
    }
}
