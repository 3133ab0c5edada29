/*
 * Keeps a debug trail of item-info requests and relogin sessions, writing tagged lines through
 * DebugLog2 only while its log flag is on. Each request goes into five parallel arrays that hold
 * at most 64 entries in arrival order. An ack removes the oldest entry with the same typeUI and
 * indexUI, and the throttled timeout scan removes entries older than five seconds and then logs a
 * summary. Relogin calls share a session id and an attempt counter: any relogin call made while no
 * session is open starts one, and an exit with IN_GAME, ACCOUNT_REJECTED or USER_CANCEL closes it.
 * Every method that changes these fields runs under the class lock.
 */
package app.ui;

public final class ActionTracker {

    /**
     * Goes up by one for each logged request and tags that request's entry; it is 0 until the
     * first request.
     */
    private static int requestSeq;
    /**
     * Time of the previous TL request and of the previous request in any other group; 0 means
     * there was none yet, and sinceGroupPrev then logs as -1.
     */
    private static long lastTlTime;
    private static long lastEquipTime;

    private static final int MAX_PENDING = 64;
    private static final int ACK_TIMEOUT_MS = 5000;
    /**
     * Slot i of each parallel array describes the same pending request; only slots below
     * pendingCount are live, oldest first.
     */
    private static final int[] seqs = new int[MAX_PENDING];
    private static final String[] groups = new String[MAX_PENDING];
    private static final int[] typeUis = new int[MAX_PENDING];
    private static final int[] indexUis = new int[MAX_PENDING];
    private static final long[] requestTimes = new long[MAX_PENDING];
    private static int pendingCount;
    /**
     * Time of the last full timeout scan, used to limit scans to one per ACK_TIMEOUT_MS.
     */
    private static long lastTimeoutCheck;

    /**
     * sessionId rises with each new relogin session; attemptNo restarts at 0 in each session.
     */
    private static int sessionId;
    private static int attemptNo;
    private static boolean sessionActive;

    public static synchronized void logItemRequest(String group, String source, int typeUI, int indexUI) {
        if (!DebugLog2.logTask1011Enabled) return;
        // The pending count and the duplicate flag are read before the new entry is added, so they
        // show the state this request met. TL requests count item slots with index -1, and every
        // other group counts empty equipment slots.
        int pendingBefore = "TL".equals(group) ? countTlPending() : countEquipmentPending();
        boolean duplicate = countMatching(typeUI, indexUI) > 0;
        long now = System.currentTimeMillis();
        long prev = "TL".equals(group) ? lastTlTime : lastEquipTime;
        // Example: if the previous TL request was at 1000 ms and now is 1250 ms, delta is 250.
        long delta = (prev == 0L) ? -1 : (now - prev);
        if ("TL".equals(group)) {
            lastTlTime = now;
        } else {
            lastEquipTime = now;
        }

        requestSeq++;
        // With all 64 slots full, the oldest entry at index 0 is logged and dropped, so the new
        // entry can go at the end.
        if (pendingCount >= MAX_PENDING) {
            // Why: log truoc khi xoa de thay ro request nao bi bung bang do vuot slot theo doi.
            DebugLog2.logTask1011("ITEMINFO_DROP seq=" + seqs[0]
                + " group=" + groups[0]
                + " typeUI=" + typeUis[0]
                + " indexUI=" + indexUis[0]
                + " lyDo=tran_bo_dem_debug");
            removePending(0);
        }
        seqs[pendingCount] = requestSeq;
        groups[pendingCount] = group;
        typeUis[pendingCount] = typeUI;
        indexUis[pendingCount] = indexUI;
        requestTimes[pendingCount] = now;
        pendingCount++;

        DebugLog2.logTask1011("ITEMINFO_REQ seq=" + requestSeq
            + " group=" + group
            + " source=" + source
            + " typeUI=" + typeUI
            + " indexUI=" + indexUI
            + " pending=" + pendingBefore
            + " duplicatePending=" + duplicate
            + " sinceGroupPrev=" + delta + "ms");
    }

    /**
     * Matches a reply to the oldest pending request with the same key and removes it. When nothing
     * matches, seq and latency log as -1 and the list stays as it was.
     */
    public static synchronized void logItemAck(int typeUI, int indexUI, SyncVector options) {
        if (!DebugLog2.logTask1011Enabled) return;
        // A null options vector logs -1, so it can be told apart from an empty vector, which logs
        // 0.
        int optionCount = options == null ? -1 : options.size();
        long now = System.currentTimeMillis();
        // Counted before removal: two or more entries with the same key mean the reply may belong
        // to a later request than the one removed.
        boolean ambiguous = countMatching(typeUI, indexUI) > 1;
        int matchedIndex = findPending(typeUI, indexUI);
        int matchedSeq = matchedIndex >= 0 ? seqs[matchedIndex] : -1;
        long latency = matchedIndex >= 0 ? now - requestTimes[matchedIndex] : -1;
        if (matchedIndex >= 0) {
            removePending(matchedIndex);
        }
        DebugLog2.logTask1011("ITEMINFO_ACK seq=" + matchedSeq
            + " typeUI=" + typeUI
            + " indexUI=" + indexUI
            + " options=" + optionCount
            + " matchedReq=" + (matchedIndex >= 0)
            + " ambiguous=" + ambiguous
            + " latency=" + latency + "ms"
            + " pendingAfter=" + pendingCount);
    }

    /**
     * When the flag is off this returns without taking the class lock.
     */
    public static void tickTimeouts() {
        if (!DebugLog2.logTask1011Enabled) return;
        checkTimeouts();
    }

    private static synchronized void checkTimeouts() {
        long now = System.currentTimeMillis();
        // A scan runs at most once per 5000 ms, and calls in between return at once. An entry is
        // reported on the first scan after it passes the timeout, not at the moment it expires.
        if (now - lastTimeoutCheck < ACK_TIMEOUT_MS) return;
        lastTimeoutCheck = now;
        // The loop walks backwards because removePending shifts later entries down, and a forward
        // walk would skip the entry moved into slot i.
        for (int i = pendingCount - 1; i >= 0; i--) {
            if (now - requestTimes[i] > ACK_TIMEOUT_MS) {
                DebugLog2.logTask1011("ITEMINFO_TIMEOUT seq=" + seqs[i]
                    + " group=" + groups[i]
                    + " typeUI=" + typeUis[i]
                    + " indexUI=" + indexUis[i]
                    + " age=" + (now - requestTimes[i]) + "ms");
                removePending(i);
            }
        }
        // Entries still left after the timeouts are counted as choAck, next to live counts of
        // empty TL and equipment slots.
        int choAck = pendingCount;
        DebugLog2.logTask1011("ITEMINFO_SUMMARY choAck=" + choAck
            + " thieuOptionsTL=" + countTlPending()
            + " thieuOptionsEquipment=" + countEquipmentPending()
            + " panel=" + (GameState.panelOpen ? String.valueOf(GameState.panelValue) : "dong"));
    }

    private static int countMatching(int typeUI, int indexUI) {
        int count = 0;
        for (int i = 0; i < pendingCount; i++) {
            if (typeUis[i] == typeUI && indexUis[i] == indexUI) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the lowest index, which is the oldest request, because entries are appended in order
     * and removal keeps that order.
     */
    private static int findPending(int typeUI, int indexUI) {
        for (int i = 0; i < pendingCount; i++) {
            if (typeUis[i] == typeUI && indexUis[i] == indexUI) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves each later entry down one place to keep arrival order. The last slot keeps its old
     * values but now lies past pendingCount. The caller must pass 0 <= index < pendingCount.
     */
    private static void removePending(int index) {
        for (int i = index; i < pendingCount - 1; i++) {
            seqs[i] = seqs[i + 1];
            groups[i] = groups[i + 1];
            typeUis[i] = typeUis[i + 1];
            indexUis[i] = indexUis[i + 1];
            requestTimes[i] = requestTimes[i + 1];
        }
        pendingCount--;
    }

    /**
     * Counts item slots whose slot index is -1. Any error thrown while reading ends the loop and
     * returns the count reached so far.
     */
    public static int countTlPending() {
        int count = 0;
        try {
            for (int i = 0; i < BotActions.itemSlots.size(); i++) {
                BagSlot slot = (BagSlot) BotActions.itemSlots.elementAt(i);
                if (slot != null && slot.getSlotIndex() == -1) {
                    count++;
                }
            }
        } catch (Throwable e) {
        }
        return count;
    }

    /**
     * Counts entries in the first 16 bag slots and the first 5 equip slots that exist but hold no
     * item. If anything throws, such as a missing current character, the count reached so far is
     * returned.
     */
    public static int countEquipmentPending() {
        int count = 0;
        try {
            GameCharacter ch = GameCharacter.current();
            for (int i = 0; i < 16; i++) {
                if (ch.bagSlots[i] != null && ch.bagSlots[i].item == null) {
                    count++;
                }
            }
            for (int i = 0; i < 5; i++) {
                if (ch.equipSlots[i] != null && ch.equipSlots[i].item == null) {
                    count++;
                }
            }
        } catch (Throwable e) {
        }
        return count;
    }

    /**
     * Logs reuse of an open session; with no open session it starts one, tagged with the given
     * reason, instead.
     */
    public static synchronized void logReloginReuse(String reason) {
        if (!DebugLog2.logTask1011Enabled) return;
        if (sessionActive) {
            DebugLog2.logTask1011("RELOGIN_SESSION_REUSE session=" + sessionId
                + " attempt=" + attemptNo + " reason=" + reason
            );
        } else {
            startSession(reason);
        }
    }

    /**
     * Opens a session first if none is open, so the cooldown line always has a session id to
     * report.
     */
    public static synchronized void logReloginCooldown(int seconds) {
        if (!DebugLog2.logTask1011Enabled) return;
        if (!sessionActive) {
            startSession("COOLDOWN_RESTART_KHONG_CO_SESSION_MO");
        }
        DebugLog2.logTask1011("RELOGIN_COOLDOWN_RESTART session=" + sessionId
            + " attempt=" + attemptNo + " cooldown=" + seconds + "s");
    }

    public static synchronized void logReloginThread() {
        if (!DebugLog2.logTask1011Enabled) return;
        ensureSession();
        DebugLog2.logTask1011("RELOGIN_THREAD_REUSE session=" + sessionId
            + " attempt=" + attemptNo);
    }

    /**
     * Opens a session if needed and then increments attemptNo, so the first attempt of a session
     * returns 1. It returns 0 while logging is off.
     */
    public static synchronized int logReloginAttempt(int waitSeconds) {
        if (!DebugLog2.logTask1011Enabled) return 0;
        ensureSession();
        attemptNo++;
        DebugLog2.logTask1011("RELOGIN_ATTEMPT session=" + sessionId
            + " attempt=" + attemptNo + " delay=" + waitSeconds + "s");
        return attemptNo;
    }

    public static synchronized void logReloginBackoff(int waitSeconds, boolean serverMsg) {
        if (!DebugLog2.logTask1011Enabled) return;
        ensureSession();
        DebugLog2.logTask1011("RELOGIN_BACKOFF session=" + sessionId
            + " attempt=" + attemptNo + " delay=" + waitSeconds + "s noServerText=" + serverMsg);
    }

    public static synchronized void logReloginExit(String reason) {
        if (!DebugLog2.logTask1011Enabled) return;
        ensureSession();
        DebugLog2.logTask1011("RELOGIN_EXIT session=" + sessionId
            + " attempt=" + attemptNo + " reason=" + reason);
        // Only these three reasons close the session; after any other reason the next relogin call
        // reuses the same session id.
        if ("IN_GAME".equals(reason)
            || "ACCOUNT_REJECTED".equals(reason)
            || "USER_CANCEL".equals(reason)) {
            sessionActive = false;
        }
    }

    private static void ensureSession() {
        if (!sessionActive) {
            startSession("SUY_RA_TU_START");
        }
    }

    /**
     * Each new session takes the next id and resets attempts to 0. Callers hold the class lock.
     */
    private static void startSession(String reason) {
        sessionId++;
        attemptNo = 0;
        sessionActive = true;
        DebugLog2.logTask1011("RELOGIN_SESSION_START session=" + sessionId
            + " reason=" + reason);
    }

    /**
     * Not synchronized: it reads only BotActions fields and writes one log line.
     */
    public static void logAutoStart(Object mode) {
        if (!DebugLog2.logTask1011Enabled) return;
        String modeText = String.valueOf(mode);
        DebugLog2.logTask1011("AUTO_START mode=" + modeText
            + " fake_cao=" + BotActions.fakeHeight + "/" + BotActions.fakeHeightMax
            + " fake_ngang=" + BotActions.fakeWidth + "/" + BotActions.fakeWidthMax
            + " tele_quai=" + BotActions.teleportDelayMs + "ms");
    }
}
