/*
 * Keeps a bounded list of outstanding item-info requests and a relogin session counter, and writes
 * each event through TraceLog.logTask1011. logRequest appends a request, logAck removes the oldest
 * matching one and reports its latency, and checkPending expires entries older than five seconds
 * and prints a summary. The relogin hooks share sessionId, attempt and sessionActive: a hook that
 * needs a session opens one if none is active, and only onReloginExit with a final reason closes
 * it. Every method that touches this static state is synchronized or is called only from one that
 * is.
 */
package unnamed;

/**
 * Trace-only bookkeeping for item-info requests and relogin sessions. The logging entry points
 * return at once when TraceLog.logTask1011 is false, so no state changes while tracing is off.
 */
public final class DebugLog {

    /**
     * Counts requests for the life of the class and is never reset, so it keeps rising after
     * entries are acked, dropped or timed out.
     */
    private static int seq = 0;
    /**
     * Per-group time of the previous request, 0 until one is logged; that 0 makes logRequest
     * report -1 instead of an interval for a group's first request.
     */
    private static long lastTlTime = 0;
    private static long lastEquipTime = 0;

    // Track pending requests: typeUI+indexUI → seq
    private static final int MAX_PENDING = 64;
    /**
     * Five parallel arrays form one list in request order, with index 0 the oldest; only the first
     * pendingCount slots hold live entries.
     */
    private static final int[] seqs = new int[MAX_PENDING];
    private static final String[] groups = new String[MAX_PENDING];
    private static final int[] typeUis = new int[MAX_PENDING];
    private static final int[] indexUis = new int[MAX_PENDING];
    private static final long[] startTimes = new long[MAX_PENDING];
    private static int pendingCount = 0;
    /**
     * Starts at 0 so the first checkTimeouts call always passes the five-second throttle.
     */
    private static long lastTimeoutCheck = 0;
    /**
     * sessionId grows by one per started session, attempt restarts at 0 in each, and sessionActive
     * says whether hooks should reuse the current session.
     */
    private static int sessionId = 0;
    private static int attempt = 0;
    private static boolean sessionActive = false;

    // ── Log moi ITEMINFO request ──────────────────────────────────────────

    public static synchronized void logRequest(String group, String source, int typeUi, int indexUi) {
        if (!TraceLog.logTask1011) return;
        // beforeCount reads live client state (item slots or equipment), not this list; any group
        // other than "TL" is counted and timed as equipment.
        int beforeCount = "TL".equals(group) ? countPendingTl() : countPendingEquipment();
        // Checked before the new entry is added, so it reports only earlier outstanding requests
        // for the same typeUi and indexUi.
        boolean duplicate = countMatching(typeUi, indexUi) > 0;
        long now = System.currentTimeMillis();
        long prev = "TL".equals(group) ? lastTlTime : lastEquipTime;
        long elapsed = prev == 0 ? -1 : now - prev;
        if ("TL".equals(group)) lastTlTime = now;
        else lastEquipTime = now;
        seq++;
        // When the list is full the oldest entry is logged as dropped and shifted out, which keeps
        // the write at index pendingCount inside the arrays.
        if (pendingCount >= MAX_PENDING) {
            TraceLog.logTask1011("ITEMINFO_DROP seq=" + seqs[0] + " group=" + groups[0]
                + " typeUI=" + typeUis[0] + " indexUI=" + indexUis[0]
                + " lyDo=tran_bo_dem_debug");
            removePending(0);
        }
        seqs[pendingCount] = seq;
        groups[pendingCount] = group;
        typeUis[pendingCount] = typeUi;
        indexUis[pendingCount] = indexUi;
        startTimes[pendingCount] = now;
        pendingCount++;
        TraceLog.logTask1011("ITEMINFO_REQ seq=" + seq + " group=" + group + " source=" + source
            + " typeUI=" + typeUi + " indexUI=" + indexUi + " pending=" + beforeCount
            + " duplicatePending=" + duplicate + " sinceGroupPrev=" + elapsed + "ms");
    }

    // ── Log moi ACK ───────────────────────────────────────────────────────

    public static synchronized void logAck(int typeUi, int indexUi, SyncVector options) {
        if (!TraceLog.logTask1011) return;
        // -1 separates a null option list from an empty one.
        int optionsCount = options == null ? -1 : options.size();
        long now = System.currentTimeMillis();
        // Acks carry no seq, so the oldest pending entry with the same pair is credited and
        // ambiguous flags that more remain; for example, requests seq 4 and 7 for one pair plus
        // one ack match seq 4 and leave 7 pending.
        boolean ambiguous = countMatching(typeUi, indexUi) > 1;
        int matchedIndex = indexOfPending(typeUi, indexUi);
        // An ack with no pending match is still logged, with seq and latency both -1.
        int matchedSeq = matchedIndex >= 0 ? seqs[matchedIndex] : -1;
        long latency = matchedIndex >= 0 ? now - startTimes[matchedIndex] : -1;
        if (matchedIndex >= 0) removePending(matchedIndex);
        TraceLog.logTask1011("ITEMINFO_ACK seq=" + matchedSeq + " typeUI=" + typeUi
            + " indexUI=" + indexUi + " options=" + optionsCount
            + " matchedReq=" + (matchedIndex >= 0) + " ambiguous=" + ambiguous
            + " latency=" + latency + "ms pendingAfter=" + pendingCount);
    }

    // ── Kiem tra pending ──────────────────────────────────────────────────

    /** Phat hien request bi timeout 5s */
    public static void checkPending() {
        // The flag is tested before taking the class lock, so a call with tracing off returns
        // without locking.
        if (!TraceLog.logTask1011) return;
        checkTimeouts();
    }

    private static synchronized void checkTimeouts() {
        long now = System.currentTimeMillis();
        // Runs at most once per 5000 ms; the summary below is logged only on calls that get past
        // this check.
        if (now - lastTimeoutCheck < 5000) return;
        lastTimeoutCheck = now;
        // Walks backward because removePending shifts later entries left; walking forward would
        // skip the entry moved into slot i.
        for (int i = pendingCount - 1; i >= 0; i--) {
            // Age must exceed 5000 ms strictly: started at 1000, the entry survives at now 6000
            // and times out at 6001.
            if (now - startTimes[i] > 5000) {
                TraceLog.logTask1011("ITEMINFO_TIMEOUT seq=" + seqs[i] + " group=" + groups[i]
                    + " typeUI=" + typeUis[i] + " indexUI=" + indexUis[i]
                    + " age=" + (now - startTimes[i]) + "ms");
                removePending(i);
            }
        }
        // Summary moi lan check
        TraceLog.logTask1011("ITEMINFO_SUMMARY choAck=" + pendingCount
            + " thieuOptionsTL=" + countPendingTl()
            + " thieuOptionsEquipment=" + countPendingEquipment()
            + " panel=" + (AnimationTable.panelVisible ? String.valueOf(AnimationTable.panelValue) : "dong"));
    }

    private static int countMatching(int typeUi, int indexUi) {
        int count = 0;
        for (int i = 0; i < pendingCount; i++) {
            if (typeUis[i] == typeUi && indexUis[i] == indexUi) count++;
        }
        return count;
    }

    private static int indexOfPending(int typeUi, int indexUi) {
        for (int i = 0; i < pendingCount; i++) {
            if (typeUis[i] == typeUi && indexUis[i] == indexUi) return i;
        }
        return -1;
    }

    /**
     * Shifts every later entry down one place; the freed last slot keeps stale values, which are
     * ignored because it now lies at pendingCount. Callers pass 0 <= index < pendingCount.
     */
    private static void removePending(int index) {
        for (int i = index; i < pendingCount - 1; i++) {
            seqs[i] = seqs[i + 1];
            groups[i] = groups[i + 1];
            typeUis[i] = typeUis[i + 1];
            indexUis[i] = indexUis[i + 1];
            startTimes[i] = startTimes[i + 1];
        }
        pendingCount--;
    }

    /**
     * Counts item slots whose getSlotState() is -1; any Throwable while reading the shared list is
     * swallowed and the count so far is returned.
     */
    public static int countPendingTl() {
        int count = 0;
        try {
            for (int i = 0; i < AppUtil.itemSlots.size(); i++) {
                ItemSlot slot = (ItemSlot) AppUtil.itemSlots.elementAt(i);
                if (slot != null && slot.getSlotState() == -1) count++;
            }
        } catch (Throwable t) {}
        return count;
    }

    /**
     * Checks 16 equipment entries and 5 quick slots, counting entries that exist but have no item;
     * if any access throws, the count reached so far is returned.
     */
    public static int countPendingEquipment() {
        int count = 0;
        try {
            Actor player = Actor.getLocal();
            for (int i = 0; i < 16; i++) {
                if (player.equipment[i] != null && player.equipment[i].item == null) count++;
            }
            for (int i = 0; i < 5; i++) {
                if (player.quickSlots[i] != null && player.quickSlots[i].item == null) count++;
            }
        } catch (Throwable t) {}
        return count;
    }


    /**
     * With a session open the reuse is logged under it; otherwise a new session starts and uses
     * reason as its start reason.
     */
    public static synchronized void onReloginReuse(String reason) {
        if (!TraceLog.logTask1011) return;
        if (sessionActive) {
            TraceLog.logTask1011("RELOGIN_SESSION_REUSE session=" + sessionId
                + " attempt=" + attempt + " reason=" + reason);
        } else {
            startSession(reason);
        }
    }

    public static synchronized void onReloginCooldown(int cooldownSec) {
        if (!TraceLog.logTask1011) return;
        if (!sessionActive) startSession("COOLDOWN_RESTART_KHONG_CO_SESSION_MO");
        TraceLog.logTask1011("RELOGIN_COOLDOWN_RESTART session=" + sessionId
            + " attempt=" + attempt + " cooldown=" + cooldownSec + "s");
    }

    public static synchronized void onReloginThreadReuse() {
        if (!TraceLog.logTask1011) return;
        ensureSession();
        TraceLog.logTask1011("RELOGIN_THREAD_REUSE session=" + sessionId + " attempt=" + attempt);
    }

    /**
     * Returns the new attempt number, 1 for the first attempt of a session, or 0 when tracing is
     * off.
     */
    public static synchronized int onReloginAttempt(int cooldownSec) {
        if (!TraceLog.logTask1011) return 0;
        ensureSession();
        attempt++;
        TraceLog.logTask1011("RELOGIN_ATTEMPT session=" + sessionId
            + " attempt=" + attempt + " delay=" + cooldownSec + "s");
        return attempt;
    }

    public static synchronized void onReloginBackoff(int delaySec, boolean noServerText) {
        if (!TraceLog.logTask1011) return;
        ensureSession();
        TraceLog.logTask1011("RELOGIN_BACKOFF session=" + sessionId + " attempt=" + attempt
            + " delay=" + delaySec + "s noServerText=" + noServerText);
    }

    public static synchronized void onReloginExit(String reason) {
        if (!TraceLog.logTask1011) return;
        ensureSession();
        TraceLog.logTask1011("RELOGIN_EXIT session=" + sessionId + " attempt=" + attempt
            + " reason=" + reason);
        // Only these three reasons close the session; after attempts 1 and 2 and an exit with any
        // other reason, the next attempt is numbered 3 in the same session.
        if ("IN_GAME".equals(reason) || "ACCOUNT_REJECTED".equals(reason) || "USER_CANCEL".equals(reason)) {
            sessionActive = false;
        }
    }

    private static void ensureSession() {
        if (!sessionActive) startSession("SUY_RA_TU_START");
    }

    /**
     * Does not check sessionActive itself; callers do, so each call opens a new session id with
     * attempt back at 0.
     */
    private static void startSession(String reason) {
        sessionId++;
        attempt = 0;
        sessionActive = true;
        TraceLog.logTask1011("RELOGIN_SESSION_START session=" + sessionId + " reason=" + reason);
    }

    /**
     * Not synchronized, since it only reads AppUtil fields and changes nothing here;
     * String.valueOf turns a null mode into "null".
     */
    public static void logAutoStart(Object mode) {
        if (!TraceLog.logTask1011) return;
        String modeStr = String.valueOf(mode);

        TraceLog.logTask1011("AUTO_START mode=" + modeStr
            + " fake_cao=" + AppUtil.fakeHighValue + "/" + AppUtil.fakeHighLimit
            + " fake_ngang=" + AppUtil.fakeWideValue + "/" + AppUtil.fakeWideLimit
            + " tele_quai=" + AppUtil.teleMonsterDelayMs + "ms");
    }
}
