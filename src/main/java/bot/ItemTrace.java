/*
 * Writes debug trace lines for item-info requests and relogin attempts, and does nothing while
 * DebugLog.taskLogEnabled is off. Requests are queued in five parallel 64-entry arrays in arrival
 * order. logAck removes the oldest entry with the same typeUI and indexUI and reports its latency,
 * while checkPending drops entries older than five seconds. Relogin logging keeps a session number
 * and a per-session attempt count: most relogin calls open a session when none is active, and
 * logReloginExit closes it only for three reasons. Every method that changes this state is static
 * synchronized or is called only from one.
 */
package bot;

public final class ItemTrace {
    /**
     * Increases on every logged request; the value appears in the REQ, DROP, ACK and TIMEOUT
     * lines.
     */
    private static int sequence;
    private static long lastTlMillis;
    private static long lastEquipMillis;
    // Pending item-info requests still waiting for an acknowledgement.
    private static final int[] seqIds = new int[64];
    private static final String[] groups = new String[64];
    private static final int[] typeUIs = new int[64];
    private static final int[] indexUIs = new int[64];
    private static final long[] startMillis = new long[64];
    private static int pendingCount;
    private static long lastCheckMillis;

    private static int sessionId;
    private static int attemptCount;
    private static boolean sessionActive;

    public static synchronized void logRequest(String group, String source, int typeUI, int indexUI) {
        if (!DebugLog.taskLogEnabled) return;
        // This counts slots still missing data in the game state, not entries in the pending
        // arrays. Any group other than "TL" is treated as equipment.
        int pending = "TL".equals(group) ? countPendingTl() : countPendingEquipment();
        boolean duplicatePending = countMatching(typeUI, indexUI) > 0;
        long now = System.currentTimeMillis();
        long prev = "TL".equals(group) ? lastTlMillis : lastEquipMillis;
        // Gives -1 for the first request of a group; otherwise it is the milliseconds since the
        // previous request of the same group.
        long sinceGroupPrev = prev == 0L ? -1L : (now - prev);
        if ("TL".equals(group)) lastTlMillis = now; else lastEquipMillis = now;
        sequence++;
        // When all 64 entries are used, the oldest one at index 0 is logged and removed, so the
        // new request still fits at the end.
        if (pendingCount >= seqIds.length) {
            DebugLog.logTask("ITEMINFO_DROP seq=" + seqIds[0] + " group=" + groups[0]
                + " typeUI=" + typeUIs[0] + " indexUI=" + indexUIs[0] + " lyDo=tran_bo_dem_debug");
            removePending(0);
        }
        seqIds[pendingCount] = sequence;
        groups[pendingCount] = group;
        typeUIs[pendingCount] = typeUI;
        indexUIs[pendingCount] = indexUI;
        startMillis[pendingCount] = now;
        pendingCount++;
        DebugLog.logTask("ITEMINFO_REQ seq=" + sequence + " group=" + group + " source=" + source
            + " typeUI=" + typeUI + " indexUI=" + indexUI + " pending=" + pending
            + " duplicatePending=" + duplicatePending + " sinceGroupPrev=" + sinceGroupPrev + "ms");
    }

    public static synchronized void logAck(int typeUI, int indexUI, SyncVector options) {
        if (!DebugLog.taskLogEnabled) return;
        int optionCount = options == null ? -1 : options.size();
        long now = System.currentTimeMillis();
        // Computed before removal, so this is true when two or more pending requests share the
        // key; the oldest of them is the one matched.
        boolean ambiguous = countMatching(typeUI, indexUI) > 1;
        int index = findPending(typeUI, indexUI);
        int seq = index >= 0 ? seqIds[index] : -1;
        // Latency and seq are -1 when no pending request matches the acknowledged key.
        long latency = index >= 0 ? (now - startMillis[index]) : -1L;
        if (index >= 0) removePending(index);
        DebugLog.logTask("ITEMINFO_ACK seq=" + seq + " typeUI=" + typeUI + " indexUI=" + indexUI
            + " options=" + optionCount + " matchedReq=" + (index >= 0)
            + " ambiguous=" + ambiguous + " latency=" + latency + "ms pendingAfter=" + pendingCount);
    }

    /**
     * Not synchronized itself; the synchronized prune decides how often any work is done.
     */
    public static void checkPending() {
        if (!DebugLog.taskLogEnabled) return;
        pruneTimedOut();
    }

    private static synchronized void pruneTimedOut() {
        long now = System.currentTimeMillis();
        // Throttled: after a check at time t, every call before t+5000 ms returns at once. Because
        // lastCheckMillis starts at 0, the first call always runs.
        if (now - lastCheckMillis < 5000L) return;
        lastCheckMillis = now;
        // Walks from the end so that the left shift in removePending never skips an entry not yet
        // visited.
        for (int i = pendingCount - 1; i >= 0; i--) {
            if (now - startMillis[i] > 5000L) {
                DebugLog.logTask("ITEMINFO_TIMEOUT seq=" + seqIds[i] + " group=" + groups[i]
                    + " typeUI=" + typeUIs[i] + " indexUI=" + indexUIs[i] + " age=" + (now - startMillis[i]) + "ms");
                removePending(i);
            }
        }
        // Logged on every run that passes the throttle, even when nothing is pending.
        DebugLog.logTask("ITEMINFO_SUMMARY choAck=" + pendingCount
            + " thieuOptionsTL=" + countPendingTl()
            + " thieuOptionsEquipment=" + countPendingEquipment()
            + " panel=" + (GameCanvas.panelOpen ? String.valueOf(GameCanvas.panelValue) : "dong"));
    }

    private static int countMatching(int typeUI, int indexUI) {
        int count = 0;
        for (int i = 0; i < pendingCount; i++) {
            if (typeUIs[i] == typeUI && indexUIs[i] == indexUI) count++;
        }
        return count;
    }

    private static int findPending(int typeUI, int indexUI) {
        for (int i = 0; i < pendingCount; i++) {
            if (typeUIs[i] == typeUI && indexUIs[i] == indexUI) return i;
        }
        return -1;
    }

    /**
     * Shifts later entries left to keep arrival order; the old last slot keeps stale values but
     * lies beyond pendingCount.
     */
    private static void removePending(int index) {
        for (int j = index; j < pendingCount - 1; j++) {
            seqIds[j] = seqIds[j + 1];
            groups[j] = groups[j + 1];
            typeUIs[j] = typeUIs[j + 1];
            indexUIs[j] = indexUIs[j + 1];
            startMillis[j] = startMillis[j + 1];
        }
        pendingCount--;
    }

    /**
     * Counts entries of GameData.slotList whose getIndex() is -1. Any Throwable stops the loop and
     * returns the count so far.
     */
    public static int countPendingTl() {
        int count = 0;
        try {
            for (int k = 0; k < GameData.slotList.size(); k++) {
                EquipSlot slot = (EquipSlot) GameData.slotList.elementAt(k);
                if (slot != null && slot.getIndex() == -1) count++;
            }
        } catch (Throwable ignored) {}
        return count;
    }

    /**
     * Checks the first 16 bag slots and 5 equip slots, counting those that exist but hold no item.
     * A failure such as a null player or shorter arrays returns the partial count.
     */
    public static int countPendingEquipment() {
        int count = 0;
        try {
            Player player = Player.current();
            for (int k = 0; k < 16; k++) {
                if (player.bagSlots[k] != null && player.bagSlots[k].item == null) count++;
            }
            for (int k = 0; k < 5; k++) {
                if (player.equipSlots[k] != null && player.equipSlots[k].item == null) count++;
            }
        } catch (Throwable ignored) {}
        return count;
    }

    public static synchronized void logReloginReuse(String reason) {
        if (!DebugLog.taskLogEnabled) return;
        if (sessionActive) {
            DebugLog.logTask("RELOGIN_SESSION_REUSE session=" + sessionId
                + " attempt=" + attemptCount + " reason=" + reason);
        } else {
            startSession(reason);
        }
    }

    public static synchronized void logCooldownRestart(int cooldown) {
        if (!DebugLog.taskLogEnabled) return;
        if (!sessionActive) startSession("COOLDOWN_RESTART_KHONG_CO_SESSION_MO");
        DebugLog.logTask("RELOGIN_COOLDOWN_RESTART session=" + sessionId
            + " attempt=" + attemptCount + " cooldown=" + cooldown + "s");
    }

    public static synchronized void logReloginThreadReuse() {
        if (!DebugLog.taskLogEnabled) return;
        ensureSession();
        DebugLog.logTask("RELOGIN_THREAD_REUSE session=" + sessionId + " attempt=" + attemptCount);
    }

    /**
     * Returns the new attempt number, which is 1 for the first attempt of each session, or 0 when
     * logging is off.
     */
    public static synchronized int logReloginAttempt(int delay) {
        if (!DebugLog.taskLogEnabled) return 0;
        ensureSession();
        attemptCount++;
        DebugLog.logTask("RELOGIN_ATTEMPT session=" + sessionId + " attempt=" + attemptCount
            + " delay=" + delay + "s");
        return attemptCount;
    }

    public static synchronized void logReloginBackoff(int delay, boolean noServerText) {
        if (!DebugLog.taskLogEnabled) return;
        ensureSession();
        DebugLog.logTask("RELOGIN_BACKOFF session=" + sessionId + " attempt=" + attemptCount
            + " delay=" + delay + "s noServerText=" + noServerText);
    }

    public static synchronized void logReloginExit(String reason) {
        if (!DebugLog.taskLogEnabled) return;
        ensureSession();
        DebugLog.logTask("RELOGIN_EXIT session=" + sessionId + " attempt=" + attemptCount + " reason=" + reason);
        // Only these three reasons end the session. Any other reason leaves it open, so later
        // attempts keep the same session id and attempt count.
        if ("IN_GAME".equals(reason) || "ACCOUNT_REJECTED".equals(reason) || "USER_CANCEL".equals(reason)) {
            sessionActive = false;
        }
    }

    private static void ensureSession() {
        if (!sessionActive) startSession("SUY_RA_TU_START");
    }

    /**
     * Sessions are numbered from 1 upward, and each new session resets the attempt count to 0.
     */
    private static void startSession(String reason) {
        sessionId++;
        attemptCount = 0;
        sessionActive = true;
        DebugLog.logTask("RELOGIN_SESSION_START session=" + sessionId + " reason=" + reason);
    }

    /**
     * Not synchronized; it reads the GameData settings without taking the class lock.
     */
    public static void logAutoStart(Object mode) {
        if (!DebugLog.taskLogEnabled) return;
        String text = String.valueOf(mode);
        DebugLog.logTask("AUTO_START mode=" + text
            + " fake_cao=" + GameData.fakeHeight + "/" + GameData.fakeHeightMax
            + " fake_ngang=" + GameData.fakeWidth + "/" + GameData.fakeWidthMax
            + " tele_quai=" + GameData.teleMonsterMillis + "ms");
    }
}
