/*
 * Writes trace lines through DebugLog, and only when DebugLog.logTask1011 is set, for two
 * concerns. Item-info requests go into a bounded oldest-first queue of parallel arrays. Each ack
 * is matched to the oldest pending request with the same type and index, and a rate-limited scan
 * reports requests that never got one. Relogin events are grouped into numbered sessions with a
 * per-session attempt counter. The public logging methods are synchronized on the class so the
 * queue and counters stay consistent across threads.
 */
package app.auto;

public final class DebugTrace {
    private static int sequence;
    private static long lastTlTime;
    private static long lastEquipTime;
    private static final int MAX_PENDING = 64;
    /**
     * Index i in each of these arrays describes one pending request; entries 0 to pendingCount - 1
     * are live, oldest at 0.
     */
    private static final int[] reqSeqs = new int[MAX_PENDING];
    private static final String[] reqGroups = new String[MAX_PENDING];
    private static final int[] reqTypes = new int[MAX_PENDING];
    private static final int[] reqIndexes = new int[MAX_PENDING];
    private static final long[] reqTimes = new long[MAX_PENDING];
    private static int pendingCount;

    private static long lastSummaryTime;
    private static final long TIMEOUT_MS = 5000L;

    public static synchronized void logRequest(String group, String source, int typeUI, int indexUI) {
        if (!DebugLog.logTask1011) return;
        // The value logged as pending is this count of missing options, not the queue length.
        int thieu = "TL".equals(group) ? countMissingTL() : countMissingEquipment();
        boolean duplicatePending = countPending(typeUI, indexUI) > 0;
        long now = System.currentTimeMillis();
        long lastForGroup = "TL".equals(group) ? lastTlTime : lastEquipTime;
        // -1 marks the first request seen for the group; every group other than "TL" shares the
        // equipment timestamp.
        long sinceGroupPrev = (lastForGroup == 0) ? -1 : (now - lastForGroup);
        if ("TL".equals(group)) {
            lastTlTime = now;
        } else {
            lastEquipTime = now;
        }
        sequence++;
        // When all 64 entries are used, the oldest is logged as dropped and removed so the new
        // request fits at the end.
        if (pendingCount >= MAX_PENDING) {
            DebugLog.logTask("ITEMINFO_DROP seq=" + reqSeqs[0]
                    + " group=" + reqGroups[0]
                    + " typeUI=" + reqTypes[0]
                    + " indexUI=" + reqIndexes[0]
                    + " lyDo=tran_bo_dem_debug");
            removePending(0);
        }
        reqSeqs[pendingCount] = sequence;
        reqGroups[pendingCount] = group;
        reqTypes[pendingCount] = typeUI;
        reqIndexes[pendingCount] = indexUI;
        reqTimes[pendingCount] = now;
        pendingCount++;
        DebugLog.logTask("ITEMINFO_REQ seq=" + sequence
                + " group=" + group
                + " source=" + source
                + " typeUI=" + typeUI
                + " indexUI=" + indexUI
                + " pending=" + thieu
                + " duplicatePending=" + duplicatePending
                + " sinceGroupPrev=" + sinceGroupPrev + "ms");
    }

    public static synchronized void logAck(int typeUI, int indexUI, SyncVector options) {
        if (!DebugLog.logTask1011) return;
        int optionNum = options == null ? -1 : options.size();
        long now = System.currentTimeMillis();
        // Counted before removal, so ambiguous is true only when at least two identical requests
        // were waiting.
        boolean ambiguous = countPending(typeUI, indexUI) > 1;
        // Takes the oldest matching request; a request at 1000 ms acked at 1250 ms logs a latency
        // of 250 ms.
        int matched = findPending(typeUI, indexUI);
        int seq = matched >= 0 ? reqSeqs[matched] : -1;
        long latency = matched >= 0 ? (now - reqTimes[matched]) : -1;
        // An unmatched ack logs seq and latency as -1 and leaves the queue unchanged.
        if (matched >= 0) removePending(matched);
        DebugLog.logTask("ITEMINFO_ACK seq=" + seq
                + " typeUI=" + typeUI
                + " indexUI=" + indexUI
                + " options=" + optionNum
                + " matchedReq=" + (matched >= 0)
                + " ambiguous=" + ambiguous
                + " latency=" + latency + "ms"
                + " pendingAfter=" + pendingCount);
    }

    /**
     * Safe to call often: the flag is checked before taking the class lock, and scanTimeouts
     * limits real work to once per TIMEOUT_MS.
     */
    public static void checkTimeouts() {
        if (!DebugLog.logTask1011) return;
        scanTimeouts();
    }

    private static synchronized void scanTimeouts() {
        long now = System.currentTimeMillis();
        // A scan 3000 ms after the previous one returns at once; the next full scan runs at least
        // 5000 ms later.
        if (now - lastSummaryTime < TIMEOUT_MS) return;
        lastSummaryTime = now;
        // Walks backwards so the left shift done by removePending never moves an unchecked entry
        // into an index already visited; age must exceed 5000 ms strictly.
        for (int i = pendingCount - 1; i >= 0; i--) {
            if (now - reqTimes[i] > TIMEOUT_MS) {
                DebugLog.logTask("ITEMINFO_TIMEOUT seq=" + reqSeqs[i]
                        + " group=" + reqGroups[i]
                        + " typeUI=" + reqTypes[i]
                        + " indexUI=" + reqIndexes[i]
                        + " age=" + (now - reqTimes[i]) + "ms");
                removePending(i);
            }
        }
        DebugLog.logTask("ITEMINFO_SUMMARY choAck=" + pendingCount
                + " thieuOptionsTL=" + countMissingTL()
                + " thieuOptionsEquipment=" + countMissingEquipment()
                + " panel=" + (Game2.panelOpen ? String.valueOf(Game2.panelValue) : "dong"));
    }

    private static int countPending(int typeUI, int indexUI) {
        int n = 0;
        for (int i = 0; i < pendingCount; i++) {
            if (reqTypes[i] == typeUI && reqIndexes[i] == indexUI) n++;
        }
        return n;
    }

    private static int findPending(int typeUI, int indexUI) {
        for (int i = 0; i < pendingCount; i++) {
            if (reqTypes[i] == typeUI && reqIndexes[i] == indexUI) return i;
        }
        return -1;
    }

    /**
     * Closes the gap by shifting later entries left one place, keeping oldest-first order; callers
     * pass 0 <= idx < pendingCount.
     */
    private static void removePending(int idx) {
        for (int i = idx; i < pendingCount - 1; i++) {
            reqSeqs[i] = reqSeqs[i + 1];
            reqGroups[i] = reqGroups[i + 1];
            reqTypes[i] = reqTypes[i + 1];
            reqIndexes[i] = reqIndexes[i + 1];
            reqTimes[i] = reqTimes[i + 1];
        }
        pendingCount--;
    }

    public static int countMissingTL() {
        int n = 0;
        // Any exception, such as from changes to GameState.items during the loop, ends the count
        // and returns what was counted so far.
        try {
            for (int i = 0; i < GameState.items.size(); i++) {
                ItemSlot s = (ItemSlot) GameState.items.elementAt(i);
                if (s != null && s.state() == -1) n++;
            }
        } catch (Throwable t) {
            // report what was counted so far
        }
        return n;
    }

    public static int countMissingEquipment() {
        int n = 0;
        try {
            PlayerState player = PlayerState.currentPlayer();
            // Counts bag slots 0-15 and equipment slots 0-4 whose holder exists but has no item; a
            // null player or shorter arrays end the count early through the catch.
            for (int i = 0; i < 16; i++) {
                if (player.bag[i] != null && player.bag[i].item == null) n++;
            }
            for (int i = 0; i < 5; i++) {
                if (player.equipment[i] != null && player.equipment[i].item == null) n++;
            }
        } catch (Throwable t) {
            // report what was counted so far
        }
        return n;
    }

    /**
     * sessionCount numbers relogin sessions from 1; attemptCount restarts at 0 with each session.
     */
    private static int sessionCount;
    private static int attemptCount;
    private static boolean sessionActive;

    public static synchronized void logReloginReuse(String reason) {
        if (!DebugLog.logTask1011) return;
        // A reuse logged while no session is open starts one instead, with the given reason.
        if (sessionActive) {
            DebugLog.logTask("RELOGIN_SESSION_REUSE session=" + sessionCount
                    + " attempt=" + attemptCount
                    + " reason=" + reason);
        } else {
            startSession(reason);
        }
    }

    public static synchronized void logCooldownRestart(int cooldownSeconds) {
        if (!DebugLog.logTask1011) return;
        if (!sessionActive) startSession("COOLDOWN_RESTART_KHONG_CO_SESSION_MO");
        DebugLog.logTask("RELOGIN_COOLDOWN_RESTART session=" + sessionCount
                + " attempt=" + attemptCount
                + " cooldown=" + cooldownSeconds + "s");
    }

    public static synchronized void logReloginThreadReuse() {
        if (!DebugLog.logTask1011) return;
        ensureSession();
        DebugLog.logTask("RELOGIN_THREAD_REUSE session=" + sessionCount
                + " attempt=" + attemptCount);
    }

    public static synchronized int logReloginAttempt(int delaySeconds) {
        // Returns 0 when tracing is off; otherwise the attempt number within the session, 1 for
        // the first.
        if (!DebugLog.logTask1011) return 0;
        ensureSession();
        attemptCount++;
        DebugLog.logTask("RELOGIN_ATTEMPT session=" + sessionCount
                + " attempt=" + attemptCount
                + " delay=" + delaySeconds + "s");
        return attemptCount;
    }

    public static synchronized void logReloginBackoff(int delaySeconds, boolean noServerText) {
        if (!DebugLog.logTask1011) return;
        ensureSession();
        DebugLog.logTask("RELOGIN_BACKOFF session=" + sessionCount
                + " attempt=" + attemptCount
                + " delay=" + delaySeconds + "s"
                + " noServerText=" + noServerText);
    }

    public static synchronized void logReloginExit(String reason) {
        if (!DebugLog.logTask1011) return;
        ensureSession();
        DebugLog.logTask("RELOGIN_EXIT session=" + sessionCount
                + " attempt=" + attemptCount
                + " reason=" + reason);
        // Only these three reasons close the session; any other exit keeps it open, so later
        // attempts continue the same numbering.
        if ("IN_GAME".equals(reason) || "ACCOUNT_REJECTED".equals(reason) || "USER_CANCEL".equals(reason)) {
            sessionActive = false;
        }
    }

    private static void ensureSession() {
        // Opens a session implicitly when a relogin event arrives before any explicit start.
        if (!sessionActive) startSession("SUY_RA_TU_START");
    }

    private static void startSession(String reason) {
        sessionCount++;
        attemptCount = 0;
        sessionActive = true;
        DebugLog.logTask("RELOGIN_SESSION_START session=" + sessionCount
                + " reason=" + reason);
    }

    public static void logAutoStart(Object attack) {
        if (!DebugLog.logTask1011) return;
        // String.valueOf turns a null mode into the text "null" instead of throwing.
        String mode = String.valueOf(attack);
        DebugLog.logTask("AUTO_START mode=" + mode
                + " fake_cao=" + GameState.fakeCaoCount + "/" + GameState.fakeCaoLimit
                + " fake_ngang=" + GameState.fakeNgangCount + "/" + GameState.fakeNgangLimit
                + " tele_quai=" + GameState.teleportWaitMs + "ms");
    }
}
