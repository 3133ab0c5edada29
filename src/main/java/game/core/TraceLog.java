/*
 * Writes diagnostic trace lines through Trace.logInfo, and every public entry point returns at
 * once unless Trace.logTask is set. Item-info requests go into a fixed 64-slot FIFO table of
 * parallel arrays. Acks remove their match from that table, and a throttled timeout sweep removes
 * stale entries. Relogin events share one session counter and attempt counter, which open lazily
 * on the first event. The synchronized methods guard the shared static state, and the private
 * helpers expect their caller to hold the class lock.
 */
package game.core;

public final class TraceLog {
   /**
    * Counts every logged request across both groups, so the first request gets seq 1.
    */
   private static int seq;
   /**
    * A value of 0 means no request yet in that group, and logRequest then reports the gap as -1.
    */
   private static long lastTlMillis;
   private static long lastEquipMillis;

   /**
    * Slot i of these five arrays describes one pending request, and slots 0 to pendingCount-1 stay
    * packed in arrival order.
    */
   private static final int[] seqs = new int[64];
   private static final java.lang.String[] groups = new java.lang.String[64];
   private static final int[] typesUi = new int[64];
   private static final int[] indexesUi = new int[64];
   private static final long[] requestTimes = new long[64];
   private static int pendingCount;
   /**
    * Starts at 0, so the first sweep always runs.
    */
   private static long lastTimeoutCheck;

   /**
    * sessionId only grows, while attempt is reset whenever a new session starts.
    */
   private static int sessionId;
   private static int attempt;
   private static boolean sessionActive;

   // ===== ItemInfo request/ack =====
   public static synchronized void logRequest(java.lang.String group,
           java.lang.String source, int typeUi, int indexUi) {
      if (!Trace.logTask) return;
      // Counts unresolved items from game state rather than from the pending table.
      int choAck = "TL".equals(group) ? countPendingTL() : countPendingEquipment();
      // Evaluated before the new entry is stored, so true means an earlier request for the same
      // pair is still waiting.
      boolean coLap = countPending(typeUi, indexUi) > 0;
      long now = java.lang.System.currentTimeMillis();
      long prev = "TL".equals(group) ? lastTlMillis : lastEquipMillis;
      // For example, with prev at 1000 and now at 1250, the gap is 250 ms.
      long gap = (prev == 0) ? -1 : (now - prev);
      if ("TL".equals(group)) lastTlMillis = now; else lastEquipMillis = now;
      seq++;
      // When the table is full, the oldest entry at slot 0 is logged and shifted out, so the new
      // request lands at index 63.
      if (pendingCount >= 64) {
         Trace.logInfo("ITEMINFO_DROP seq=" + seqs[0] + " group=" + groups[0]
                 + " typeUI=" + typesUi[0] + " indexUI=" + indexesUi[0]
                 + " lyDo=tran_bo_dem_debug");
         removePending(0);
      }
      seqs[pendingCount] = seq;
      groups[pendingCount] = group;
      typesUi[pendingCount] = typeUi;
      indexesUi[pendingCount] = indexUi;
      requestTimes[pendingCount] = now;
      pendingCount++;
      Trace.logInfo("ITEMINFO_REQ seq=" + seq + " group=" + group
              + " source=" + source + " typeUI=" + typeUi
              + " indexUI=" + indexUi + " pending=" + choAck
              + " duplicatePending=" + coLap + " sinceGroupPrev=" + gap + "ms");
   }

   public static synchronized void logAck(int typeUi, int indexUi,
           ObjectList options) {
      if (!Trace.logTask) return;
      int soOption = (options == null) ? -1 : options.size();
      long now = java.lang.System.currentTimeMillis();
      // Computed before removal, so it flags two or more waiting requests for the same pair.
      boolean ambiguous = countPending(typeUi, indexUi) > 1;
      // findPending returns the lowest index, which means the oldest of several matching requests
      // is the one acknowledged.
      int matched = findPending(typeUi, indexUi);
      int seqReq = (matched >= 0) ? seqs[matched] : -1;
      long latency = (matched >= 0) ? (now - requestTimes[matched]) : -1;
      // An unmatched ack leaves the table unchanged and is logged with seq and latency of -1.
      if (matched >= 0) removePending(matched);
      Trace.logInfo("ITEMINFO_ACK seq=" + seqReq + " typeUI=" + typeUi
              + " indexUI=" + indexUi + " options=" + soOption
              + " matchedReq=" + (matched >= 0) + " ambiguous=" + ambiguous
              + " latency=" + latency + "ms pendingAfter=" + pendingCount);
   }

   public static void tickTimeouts() {
      if (!Trace.logTask) return;
      checkTimeouts();
   }

   /**
    * Runs at most once every 5000 ms, and drops entries older than 5000 ms at the time of the
    * sweep.
    */
   private static synchronized void checkTimeouts() {
      long now = java.lang.System.currentTimeMillis();
      if (now - lastTimeoutCheck < 5000) return;
      lastTimeoutCheck = now;
      // Walks backwards so that the shifting done by removePending never skips an unvisited entry.
      for (int i = pendingCount - 1; i >= 0; i--) {
         if (now - requestTimes[i] > 5000) {
            Trace.logInfo("ITEMINFO_TIMEOUT seq=" + seqs[i]
                    + " group=" + groups[i] + " typeUI=" + typesUi[i]
                    + " indexUI=" + indexesUi[i]
                    + " age=" + (now - requestTimes[i]) + "ms");
            removePending(i);
         }
      }
      // The summary is written on every sweep that runs, even when nothing expired.
      Trace.logInfo("ITEMINFO_SUMMARY choAck=" + pendingCount
              + " thieuOptionsTL=" + countPendingTL()
              + " thieuOptionsEquipment=" + countPendingEquipment()
              + " panel=" + (GameState2.panelOpen ? java.lang.String.valueOf(GameState2.panelValue) : "dong"));
   }

   private static int countPending(int typeUi, int indexUi) {
      int n = 0;
      for (int i = 0; i < pendingCount; i++) {
         if (typesUi[i] == typeUi && indexesUi[i] == indexUi) n++;
      }
      return n;
   }

   private static int findPending(int typeUi, int indexUi) {
      for (int i = 0; i < pendingCount; i++) {
         if (typesUi[i] == typeUi && indexesUi[i] == indexUi) return i;
      }
      return -1;
   }

   /**
    * Shifts the later entries down one place to keep arrival order. The old last slot keeps stale
    * values but falls outside the counted range.
    */
   private static void removePending(int idx) {
      for (int i = idx; i < pendingCount - 1; i++) {
         seqs[i] = seqs[i + 1];
         groups[i] = groups[i + 1];
         typesUi[i] = typesUi[i + 1];
         indexesUi[i] = indexesUi[i + 1];
         requestTimes[i] = requestTimes[i + 1];
      }
      pendingCount--;
   }

   /**
    * Counts Item2 entries in state -1, and any Throwable ends the scan and returns the partial
    * count.
    */
   public static int countPendingTL() {
      int n = 0;
      try {
         for (int i = 0; i < BotHelper.items.size(); i++) {
            Item2 it = (Item2) BotHelper.items.elementAt(i);
            if (it != null && it.getState() == -1) n++;
         }
      } catch (java.lang.Throwable ignored) { }
      return n;
   }

   /**
    * Counts filled slots whose item is still null in the first 16 inventory and 5 equipment slots.
    * A null current player gives 0.
    */
   public static int countPendingEquipment() {
      int n = 0;
      try {
         Player me = Player.current();
         for (int i = 0; i < 16; i++) {
            if (me.inventory[i] != null && me.inventory[i].item == null) n++;
         }
         for (int i = 0; i < 5; i++) {
            if (me.equipment[i] != null && me.equipment[i].item == null) n++;
         }
      } catch (java.lang.Throwable ignored) { }
      return n;
   }

   // ===== Relogin lifecycle =====
   public static synchronized void logReloginReuse(java.lang.String reason) {
      if (!Trace.logTask) return;
      if (sessionActive) {
         Trace.logInfo("RELOGIN_SESSION_REUSE session=" + sessionId
                 + " attempt=" + attempt + " reason=" + reason);
      } else {
         startSession(reason);
      }
   }

   public static synchronized void logCooldownRestart(int delay) {
      if (!Trace.logTask) return;
      if (!sessionActive) startSession("COOLDOWN_RESTART_KHONG_CO_SESSION_MO");
      Trace.logInfo("RELOGIN_COOLDOWN_RESTART session=" + sessionId
              + " attempt=" + attempt + " cooldown=" + delay + "s");
   }

   public static synchronized void logReloginThreadReuse() {
      if (!Trace.logTask) return;
      ensureSession();
      Trace.logInfo("RELOGIN_THREAD_REUSE session=" + sessionId
              + " attempt=" + attempt);
   }

   /**
    * Returns the attempt number within the session, so the first attempt after a start returns 1.
    * It returns 0 when logging is off.
    */
   public static synchronized int logReloginAttempt(int delay) {
      if (!Trace.logTask) return 0;
      ensureSession();
      attempt++;
      Trace.logInfo("RELOGIN_ATTEMPT session=" + sessionId
              + " attempt=" + attempt + " delay=" + delay + "s");
      return attempt;
   }

   public static synchronized void logReloginBackoff(int backoff, boolean khongChu) {
      if (!Trace.logTask) return;
      ensureSession();
      Trace.logInfo("RELOGIN_BACKOFF session=" + sessionId
              + " attempt=" + attempt + " delay=" + backoff
              + "s noServerText=" + khongChu);
   }

   public static synchronized void logReloginExit(java.lang.String reason) {
      if (!Trace.logTask) return;
      ensureSession();
      Trace.logInfo("RELOGIN_EXIT session=" + sessionId
              + " attempt=" + attempt + " reason=" + reason);
      // Only these three reasons close the session, and any other exit lets the next attempt
      // continue the same numbering.
      if ("IN_GAME".equals(reason) || "ACCOUNT_REJECTED".equals(reason)
              || "USER_CANCEL".equals(reason)) {
         sessionActive = false;
      }
   }

   private static void ensureSession() {
      if (!sessionActive) startSession("SUY_RA_TU_START");
   }

   /**
    * Callers must hold the class lock, and every public caller of this method is synchronized.
    */
   private static void startSession(java.lang.String reason) {
      sessionId++;
      attempt = 0;
      sessionActive = true;
      Trace.logInfo("RELOGIN_SESSION_START session=" + sessionId
              + " reason=" + reason);
   }

   // ===== Auto snapshot =====
   public static void logAutoStart(java.lang.Object mode) {
      if (!Trace.logTask) return;
      java.lang.String m = java.lang.String.valueOf(mode);
      Trace.logInfo("AUTO_START mode=" + m
              + " fake_cao=" + BotHelper.fakeVerticalCount + "/" + BotHelper.fakeVerticalMax
              + " fake_ngang=" + BotHelper.fakeHorizontalCount + "/" + BotHelper.fakeHorizontalMax
              + " tele_quai=" + BotHelper.teleportDelayMs + "ms");
   }
}
