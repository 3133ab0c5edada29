/*
 * Decides for each inventory slot whether the current mode should keep, drop, sell or query an
 * item. It sends drop and sell requests through ActionDispatcher and tracks each unconfirmed
 * request in per-slot ledger arrays guarded by one lock. scanInventory and scanInventoryVip go
 * through runScan, which reconciles the ledger with the live slot array before classifying;
 * acknowledgeDrop and acknowledgeSell release entries when confirmations arrive. tryStartReturn
 * and continueReturn run a return-to-safe-zone session for modes 1 and 3 using shared static
 * timestamps. ensureCapacity must run before any ledger array is read, and it wipes every entry
 * whenever the slot count changes.
 */
package bot;

/**
 * Module chọn đồ rác tập trung cho auto mode.
 */
public final class AutoFilter {

    /**
     * Guards the ledger arrays; classifySlots and processVipSlots run outside it, but
     * recordRequest takes it for each request it records.
     */
    private static final Object lock = new Object();

    /**
     * Valid range is 0..3 and the default is 2; volatile so a setMode write is seen by scans on
     * other threads.
     */
    private static volatile int mode      = 2;
    private static volatile boolean returnActive = false;
    /**
     * Set when a return starts so continueReturn keeps returning true, with throttled zone
     * switches, while the player has no HP.
     */
    private static volatile boolean returnPending = false;
    /**
     * Used only by tryStartReturn to time out a session that has not reached a safe zone within
     * 30000 ms.
     */
    private static long returnStartMillis = 0L;
    /**
     * Zero means the safe zone has not been reached yet in this session; the first safe tick
     * stamps it and continueReturn ends the session 30000 ms later.
     */
    private static long safeStartMillis   = 0L;
    /**
     * Throttles refreshPlayerState to at most one zone switch per 1000 ms; resetSession and
     * tryStartReturn zero it so the next call switches at once.
     */
    private static long lastScanMillis    = 0L;
    private static boolean safeLogged     = false;

    // Ledger
    private static EquipSlot[] slotItems;
    /**
     * slotActions holds 0 for a free slot, 1 for a pending drop and 2 for a pending sell;
     * slotSources holds 0 for filter requests and 1 for requestDrop, logged as VPSK or FILTER.
     */
    private static short[] slotCodes;
    private static byte[] slotActions;
    private static byte[] slotSources;
    private static long[] slotSentMillis;
    private static int[] slotSeqs;
    private static boolean[] slotTimedOut;
    /**
     * Last logged reason and item id per slot, with -1 meaning nothing logged, so logClassify only
     * writes when a slot's decision changes.
     */
    private static int[] classifiedDecisions;
    private static int[] classifiedCodes;

    /**
     * logSkip suppresses the same code repeated within 5000 ms.
     */
    private static int  lastSkipReason    = -1;
    private static int  lastSkipSlot      = -1;
    private static long lastSkipLogMillis = 0L;

    // Log summary counters
    private static int  scannedCount = 0;
    private static int  infoRequestCount = 0;
    private static int  dropCount = 0;
    private static int  sellCount = 0;
    private static int  keepCount = 0;
    private static int  skipCount = 0;
    /**
     * Not reset by logSummary, so it keeps a running total while the other counters cover one
     * summary window.
     */
    private static int  errorCount = 0;
    private static long lastSummaryMillis = 0L;
    /**
     * Pre-incremented in recordRequest, so the first sequence is 1 and a 0 in slotSeqs marks a
     * cleared slot.
     */
    private static int ledgerSequence = 0;

    public static int getMode() {
        return mode;
    }

    public static boolean isValidMode(int m) {
        return m >= 0 && m <= 3;
    }

    /**
     * Values outside 0..3 fall back to the mode 2 label.
     */
    public static String modeLabel(int m) {
        switch (m) {
            case 0:  return "Vứt tại chỗ";
            case 1:  return "Bán ở trường/làng";
            case 2:  return "Tắt lọc đồ";
            case 3:  return "Vứt 5 yên/Bán nhiều yên";
            default: return "Tắt lọc đồ";
        }
    }

    public static String currentModeLabel() {
        return modeLabel(mode);
    }

    /**
     * Short label for the current mode; for mode 3 it differs from modeLabel.
     */
    public static String modeName() {
        switch (mode) {
            case 0:  return "Vứt tại chỗ";
            case 1:  return "Bán ở trường/làng";
            case 2:  return "Tắt";
            case 3:  return "Lọc vip";
            default: return "Tắt";
        }
    }

    /**
     * The stored mode is accepted only when the schema marker equals 1 and the value is in range.
     * Otherwise mode becomes 2 and both keys are rewritten, so the next load accepts it. Example:
     * raw 3 with schema 0 gives mode 2, and 2 is stored.
     */
    public static void loadConfig() {
        int raw = Storage.getInt("filterMode");
        int schema = Storage.getInt("filterModeSchema");
        if (schema == 1 && isValidMode(raw)) mode = raw;
        else {
            mode = 2;
            Storage.setInt("filterMode", 2);
            Storage.setInt("filterModeSchema", 1);
        }
        if (DebugLog.locdoLogEnabled) DebugLog.logLocdo(
            "event=CONFIG_LOAD rawMode=" + raw + " rawSchema=" + schema + " mode=" + mode);
    }

    public static void setMode(int m) {
        // Invalid values are coerced to 2.
        if (!isValidMode(m)) m = 2;
        int oldMode = mode;
        mode = m;
        // Switching to mode 0 or 2 ends any active return session before the new mode is
        // persisted.
        if (!isActiveMode(m)) endReturn("MODE_CHANGE");
        Storage.setInt("filterMode", m);
        Storage.setInt("filterModeSchema", 1);
        if (DebugLog.locdoLogEnabled) DebugLog.logLocdo(
            "event=CONFIG_CHANGE old=" + oldMode + " new=" + m + " label=" + modeLabel(m));
    }

    // === Vùng an toàn ===
    public static boolean isInSafeZone() {
        // A map counts as safe when it is either a stair tile or a town node.
        int mapId = TileMap.currentMapId;
        return TileMap.isStairTile(mapId) || TileMap.isTownNode(mapId);
    }

    // === Public API ===
    public static void scanInventory() {
        // Modes 0 and 1 use the normal classifier; mode 3 only scans through scanInventoryVip, and
        // mode 2 scans through neither.
        int m = mode;
        if (m == 0 || m == 1) {
            runScan(false);
        }
    }

    public static void scanInventoryVip() {
        if (mode == 3) {
            runScan(true);
        }
    }

    /**
     * Returns true while the caller should keep the return going. It ends the session, returning
     * false, on a mode change, a blocking handler or popup, a mode 3 session without ResumeHunt, a
     * 30000 ms stay in the safe zone, a missing slot array, or when nothing actionable or
     * unacknowledged remains.
     */
    public static boolean continueReturn() {
        if (returnPending) {
            Player p = Player.current();
            // Pending clears once the player is alive or gone; while dead it keeps the return
            // alive and triggers a throttled zone switch.
            if (p == null || p.hp > 0) returnPending = false;
            else {
                refreshPlayerState();
                return true;
            }
        }
        if (!returnActive) return false;
        int m = mode;
        if (!isActiveMode(m) || blockingCode() != -1) {
            endReturn("MODE_OR_GUARD");
            return false;
        }
        if (m == 3 && !(GameData.activeHandler instanceof ResumeHunt)) {
            endReturn("NOT_TANSAT");
            return false;
        }
        // Outside the safe zone it returns false but leaves the session active; tryStartReturn
        // applies the outside timeout.
        if (!isInSafeZone()) return false;

        long now = System.currentTimeMillis();
        if (safeStartMillis == 0) {
            safeStartMillis = now;
            if (!safeLogged) {
                safeLogged = true;
                if (DebugLog.locdoLogEnabled)
                    DebugLog.logLocdo("event=RETURN_AT_SAFE " + describeContext());
            }
        }
        if (now - safeStartMillis > 30000L) {
            endReturn("TIMEOUT");
            return false;
        }

        boolean vip = (m == 3);
        // Each tick inside the safe zone rescans, so sells are issued there before remaining work
        // is checked.
        runScan(vip);

        Player p = Player.current();
        EquipSlot[] slots = p != null ? p.slots : null;
        if (slots == null) { endReturn("DONE"); return false; }

        synchronized (lock) {
            ensureCapacity(slots.length);
            // Continues while unflagged items remain or filter-sent requests still await
            // acknowledgement.
            if (hasActionableItem(slots, vip, now) || hasUnackedAction(vip)) return true;
        }
        endReturn("DONE");
        return false;
    }

    /**
     * When a session is already active, it returns true while the player is absent, dead or in a
     * safe zone, or within 30000 ms of the start. Example: started at t, still outside at t+31000,
     * the session ends and false is returned. A new session needs mode 1 or 3, no blocker, the
     * player alive outside safe and NPC link tiles, at most 4 free slots and one actionable item.
     */
    public static boolean tryStartReturn() {
        if (returnActive) {
            Player player = Player.current();
            if (player == null || player.hp <= 0 || isInSafeZone()) return true;
            long elapsed = System.currentTimeMillis() - returnStartMillis;
            if (elapsed <= 30000L) return true;
            endReturn("TIMEOUT_OUTSIDE_SAFE");
            return false;
        }
        int m = mode;
        if (!isActiveMode(m)) return false;
        if (blockingCode() != -1) return false;
        if (m == 3 && !(GameData.activeHandler instanceof ResumeHunt)) return false;
        Player p = Player.current();
        if (p == null) return false;
        EquipSlot[] slots = p.slots;
        if (slots == null || p.hp <= 0) return false;
        if (isInSafeZone() || TileMap.isNpcLinkTile(TileMap.currentMapId)) return false;
        // Example: 5 free slots returns false; 4 allows a return if something is actionable.
        if (GameData.countFreeSlots() > 4) return false;

        long now = System.currentTimeMillis();
        boolean vip = (m == 3);
        synchronized (lock) {
            ensureCapacity(slots.length);
            if (!hasActionableItem(slots, vip, now)) return false;
        }

        returnActive      = true;
        returnStartMillis = now;
        safeStartMillis   = 0;
        lastScanMillis    = 0;
        // Marks the session as pending so continueReturn keeps it going while the player has no
        // HP.
        returnPending     = true;
        safeLogged        = false;
        if (DebugLog.locdoLogEnabled)
            DebugLog.logLocdo("event=RETURN_START mode=" + m
                + " free=" + GameData.countFreeSlots() + " " + describeContext());
        CombatBot.escapeDanger();
        refreshPlayerState();
        return true;
    }

    public static boolean isReturnActive() {
        return returnActive;
    }

    /**
     * itemId is used as the slot index. The request is recorded with source 1 and reason 2, so
     * hasUnackedAction ignores it and settleAck returns false for it. ensureCapacity runs first so
     * the ledger exists.
     */
    public static boolean requestDrop(int itemId, EquipSlot item) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            Player p = Player.current();
            if (p == null || p.slots == null) return false;
            ensureCapacity(p.slots.length);
        }
        return recordRequest((byte) 1, (byte) 1, itemId, item, 2, now);
    }

    public static void logInfoAck(int typeUI, int slotUI, EquipSlot item) {
        if (DebugLog.locdoLogEnabled)
            DebugLog.logLocdo("event=INFO_ACK typeUI=" + typeUI + " slot=" + slotUI
                + " " + describeItem(item) + " " + describeOptions(item));
    }

    public static void acknowledgeDrop(int itemId, EquipSlot item) {
        settleAck((byte) 1, itemId, item);
    }

    /**
     * Returns true only when the slot's ledger entry came from the filter (source 0); a mismatched
     * action or item still returns that flag but keeps the entry.
     */
    public static boolean acknowledgeSell(int itemId, EquipSlot item) {
        return settleAck((byte) 2, itemId, item);
    }

    /**
     * Clears return state, the zone-switch throttle and every ledger entry; the classification log
     * cache is kept.
     */
    public static void resetSession(String reason) {
        synchronized (lock) {
            endReturn("SESSION_" + reason);
            returnPending = false;
            lastScanMillis = 0;
            if (slotActions != null)
                for (int i = 0; i < slotActions.length; i++) clearSlot(i);
        }
        if (DebugLog.locdoLogEnabled) DebugLog.logLocdo("event=RESET_SESSION reason=" + reason);
    }

    /**
     * Code 23 means a BaseAutoTask handler is running and 24 means a popup is open; both reach
     * logs through ItemFilter.describeCode.
     */
    static int blockingCode() {
        if (GameData.activeHandler instanceof BaseAutoTask) return 23;
        if (GameData.isOnPopup()) return 24;
        return -1;
    }

    // === Internal ===
    private static boolean isActiveMode(int m) {
        // Only modes 1 and 3 use return sessions.
        return m == 1 || m == 3;
    }

    private static void runScan(boolean vipMode) {
        // Any Throwable is counted and logged rather than propagated, so callers keep looping.
        try {
            int blocking = blockingCode();
            if (blocking != -1) { logSkip(blocking); return; }
            Player p = Player.current();
            if (p == null) return;
            EquipSlot[] slots = p.slots;
            if (slots == null) return;
            long now = System.currentTimeMillis();
            boolean safe = isInSafeZone();

            synchronized (lock) {
                ensureCapacity(slots.length);
                // Reconciling first clears entries whose slot no longer holds the recorded item,
                // which lets recordRequest issue new requests for those slots.
                reconcileLedger(slots, now);
            }
            if (vipMode) processVipSlots(slots, safe, now);
            else classifySlots(slots, safe, now);
            logSummary(now);
        } catch (Throwable t) {
            errorCount++;
            if (DebugLog.locdoLogEnabled)
                DebugLog.logLocdo("event=ERROR " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * Keep codes mark item.keep, reason 9 asks for item info, and other non-penalty codes are
     * counted as skips. A penalty item is sold in mode 1 only inside a safe zone (skip 21
     * otherwise) and dropped in other modes unless locked (skip 22).
     */
    private static void classifySlots(EquipSlot[] slots, boolean safe, long now) {
        int m = mode;
        for (int slot = 0; slot < slots.length; slot++) {
            EquipSlot item = slots[slot];
            if (item == null || item.def == null) continue;
            scannedCount++;
            int reason = ItemFilter.classifyItem(item, now);
            logClassify(slot, item, reason);

            if (ItemFilter.isKeepCode(reason)) { item.keep = true; keepCount++; continue; }
            if (reason == 9) { requestInfo(item, now); continue; }
            if (!ItemFilter.isPenaltyCode(reason)) { skipCount++; continue; }

            if (m == 1) {
                if (!safe) logSkip(21);
                else recordRequest((byte) 2, (byte)0, slot, item, reason, now);
            }
            else if (!item.locked) {
                recordRequest((byte) 1, (byte)0, slot, item, reason, now);
            } else {
                logActionSkip(slot, item, 22);
            }
        }
    }

    /**
     * Requires a ResumeHunt handler (skip 25 otherwise). The first pass requests info for reason 9
     * and drops reason 13 anywhere. The second pass, only in a safe zone, sells items classifySale
     * rates 29. A slot already given a drop is refused by the in-flight check.
     */
    private static void processVipSlots(EquipSlot[] slots, boolean safe, long now) {
        if (!(GameData.activeHandler instanceof ResumeHunt)) {
            logSkip(25);
            return;
        }
        for (int slot = 0; slot < slots.length; slot++) {
            EquipSlot item = slots[slot];
            if (item == null || item.def == null) continue;
            scannedCount++;
            int reason = ItemFilter.classifyMode3(item, now);
            logClassify(slot, item, reason);
            if (reason == 9) requestInfo(item, now);
            else if (reason == 13)
                recordRequest((byte) 1, (byte)0, slot, item, reason, now);
        }
        if (!safe) return;
        for (int slot = 0; slot < slots.length; slot++) {
            EquipSlot item = slots[slot];
            if (item != null && item.def != null
                    && ItemFilter.classifySale(item) == 29)
                recordRequest((byte) 2, (byte) 0, slot, item, 29, now);
        }
    }

    private static void requestInfo(EquipSlot item, long now) {
        // Never repeats once item.infoRequested is set, and sends at most once per 5000 ms per
        // item. Example: lastInfoMillis 1000 skips at now 6000 and sends at 6001.
        if (item == null || item.infoRequested) return;
        if (now - item.lastInfoMillis <= 5000L) return;
        item.lastInfoMillis = now;
        infoRequestCount++;
        if (DebugLog.locdoLogEnabled) DebugLog.logLocdo("event=INFO_REQ typeUI=" + item.typeUi + " slot=" + item.uiSlot + " " + describeItem(item));
        ActionDispatcher.getInstance().sendItemInfo(item.typeUi, item.uiSlot);
    }

    private static void ensureCapacity(int length) {
        // Any size change reallocates all nine arrays, discarding in-flight entries and resetting
        // the classification caches to -1.
        if (slotActions != null && slotActions.length == length) return;
        slotItems = new EquipSlot[length];
        slotCodes = new short[length];
        slotActions = new byte[length];
        slotSources = new byte[length];
        slotSentMillis = new long[length];
        slotSeqs = new int[length];
        slotTimedOut = new boolean[length];
        classifiedDecisions = new int[length];
        classifiedCodes = new int[length];
        for (int i = 0; i < length; i++) { classifiedDecisions[i] = -1; classifiedCodes[i] = -1; }
    }

    private static void reconcileLedger(EquipSlot[] slots, long now) {
        if (slotActions == null) return;
        for (int slot = 0; slot < slotActions.length; slot++) {
            if (slotActions[slot] == 0) continue;
            // A recorded slot now beyond the array, or holding a different object by reference, is
            // treated as finished and cleared.
            if (slot >= slots.length || slots[slot] != slotItems[slot]) {
                if (DebugLog.locdoLogEnabled) DebugLog.logLocdo("event=LEDGER_SLOT_CHANGED slot=" + slot + " seq=" + slotSeqs[slot] + " action=" + slotActions[slot]);
                clearSlot(slot);
            } else if (now - slotSentMillis[slot] > 10000L && !slotTimedOut[slot]) {
                slotTimedOut[slot] = true;
                if (DebugLog.locdoLogEnabled) DebugLog.logLocdo("event=ACK_TIMEOUT slot=" + slot + " seq=" + slotSeqs[slot] + " action=" + slotActions[slot] + " elapsed=" + (now - slotSentMillis[slot]) + "ms");
            }
        }
    }

    /**
     * Records and dispatches a request only when the item is still the same object at that slot,
     * its uiSlot equals the slot, and no request is pending there. The dispatch is sent while the
     * lock is held, so ledger and request stay consistent.
     */
    private static boolean recordRequest(byte action, byte source, int slot, EquipSlot item, int reason, long now) {
        synchronized (lock) {
            if (item == null || slotActions == null) return false;
            // Any failure reading the current player refuses the request.
            EquipSlot[] slots; try { Player p = Player.current(); if (p == null) return false; slots = p.slots; } catch (Throwable t) { return false; }
            if (slots == null || slot < 0 || slot >= slots.length || slot >= slotActions.length) return false;
            if (slots[slot] != item || item.uiSlot != slot) {
                if (DebugLog.locdoLogEnabled) DebugLog.logLocdo("event=SLOT_MISMATCH slot=" + slot + " " + describeItem(item));
                return false;
            }
            // Một slot chỉ được có một yêu cầu đang chờ.
            if (slotActions[slot] != 0) {
                if (DebugLog.locdoLogEnabled) DebugLog.logLocdo("event=IN_FLIGHT slot=" + slot + " seq=" + slotSeqs[slot] + " " + describeItem(item));
                return false;
            }
            int seq = ++ledgerSequence;
            slotItems[slot] = item; slotCodes[slot] = item.def != null ? item.def.id : 0;
            slotActions[slot] = action; slotSources[slot] = source; slotSentMillis[slot] = now; slotSeqs[slot] = seq; slotTimedOut[slot] = false;
            item.lastActionMillis = now;
            // Drop and sell counters rise only for requests that pass every check.
            if (action == 1) dropCount++; else sellCount++;
            if (DebugLog.locdoLogEnabled) DebugLog.logLocdo("event=" + (action == 1 ? "DROP_REQ" : "SELL_REQ") + " slot=" + slot + " seq=" + seq + " src=" + actionName(source) + " d=" + ItemFilter.describeCode(reason) + " " + describeItem(item));
            if (action == 1) ActionDispatcher.getInstance().sendDrop(slot);
            else ActionDispatcher.getInstance().sendSell(slot, 1);
            return true;
        }
    }

    /**
     * Returns false when no entry is pending. A null item matches any recorded item, so only the
     * action type is then checked.
     */
    private static boolean settleAck(byte action, int slot, EquipSlot item) {
        synchronized (lock) {
            if (slotActions == null || slot < 0 || slot >= slotActions.length) return false;
            if (slotActions[slot] == 0) return false;
            boolean reachedGuard = slotSources[slot] == 0;
            // Không dám thả khóa nếu slot hoặc loại hành động không khớp request đã gửi.
            boolean matches = slotActions[slot] == action && (item == null || slotItems[slot] == item);
            if (matches) {
                if (DebugLog.locdoLogEnabled) DebugLog.logLocdo("event=ACK_OK action=" + (action == 1 ? "DROP" : "SELL") + " slot=" + slot + " seq=" + slotSeqs[slot] + " src=" + actionName(slotSources[slot]));
                clearSlot(slot);
            } else if (DebugLog.locdoLogEnabled) {
                DebugLog.logLocdo("event=ACK_UNMATCHED action=" + (action == 1 ? "DROP" : "SELL")
                    + " slot=" + slot + " seq=" + slotSeqs[slot] + " giu_inflight=true ledger_action=" + slotActions[slot]);
            }
            return reachedGuard;
        }
    }

    private static void clearSlot(int slot) {
        if (slotActions == null || slot < 0 || slot >= slotActions.length) return;
        slotItems[slot] = null; slotCodes[slot] = 0; slotActions[slot] = 0; slotSources[slot] = 0;
        slotSentMillis[slot] = 0; slotSeqs[slot] = 0; slotTimedOut[slot] = false;
    }

    /**
     * Reconciles first and skips slots already in flight. In VIP mode only items whose info was
     * requested and whose sale class is 29 count; otherwise any penalty code from classifyItem
     * counts.
     */
    private static boolean hasActionableItem(EquipSlot[] slots, boolean vipMode, long now) {
        ensureCapacity(slots.length); reconcileLedger(slots, now);
        for (int slot = 0; slot < slots.length; slot++) {
            EquipSlot item = slots[slot]; if (item == null || item.def == null || (slotActions != null && slot < slotActions.length && slotActions[slot] != 0)) continue;
            if (vipMode) { if (item.infoRequested && ItemFilter.classifySale(item) == 29) return true; }
            else if (ItemFilter.isPenaltyCode(ItemFilter.classifyItem(item, now))) return true;
        }
        return false;
    }

    private static boolean hasUnackedAction(boolean vipMode) {
        if (slotActions == null) return false;
        for (int slot = 0; slot < slotActions.length; slot++) {
            // Requests from requestDrop (source 1) never keep a return going.
            if (slotActions[slot] == 0 || slotSources[slot] != 0) continue;
            // Chỉ xét yêu cầu do bộ lọc gửi: bán luôn chờ ack, vứt chỉ chờ ở chế độ vip.
            if (slotActions[slot] == 2) return true;
            if (vipMode && slotActions[slot] == 1) return true;
        }
        return false;
    }

    /**
     * Logs only if a session was active; returnPending is left untouched, which resetSession
     * clears separately.
     */
    private static void endReturn(String reason) {
        if (returnActive && DebugLog.locdoLogEnabled) DebugLog.logLocdo("event=RETURN_CLEAR reason=" + reason + " " + describeContext());
        returnActive = false; returnStartMillis = 0; safeStartMillis = 0; safeLogged = false;
    }

    private static void refreshPlayerState() {
        // Acts only when the player exists and has no HP, and at most once per 1000 ms.
        Player p = Player.current(); if (p == null || p.hp > 0) return;
        long now = System.currentTimeMillis(); if (now - lastScanMillis < 1000L) return; lastScanMillis = now;
        CombatBot.handleZoneSwitch(false);
    }

    private static void logSkip(int code) {
        if (!DebugLog.locdoLogEnabled) return; long now = System.currentTimeMillis();
        if (code == lastSkipReason && now - lastSkipLogMillis < 5000L) return;
        lastSkipReason = code; lastSkipLogMillis = now; DebugLog.logLocdo("event=SKIP reason=" + ItemFilter.describeCode(code) + " " + describeContext());
    }

    private static void logClassify(int slot, EquipSlot item, int reason) {
        if (!DebugLog.locdoLogEnabled) return;
        if (classifiedDecisions == null || slot < 0 || slot >= classifiedDecisions.length) return;
        short id = item != null && item.def != null ? item.def.id : -1;
        // Example: slot 3 logged reason 13 for id 50; the same pair again is silent, while a new
        // id or reason logs and replaces the cache.
        if (classifiedDecisions[slot] == reason && classifiedCodes[slot] == id) return;
        classifiedDecisions[slot] = reason; classifiedCodes[slot] = id;
        DebugLog.logLocdo("event=CLASSIFY slot=" + slot + " d=" + ItemFilter.describeCode(reason) + " " + describeItem(item));
    }

    private static void logActionSkip(int slot, EquipSlot item, int code) {
        if (!DebugLog.locdoLogEnabled) return; DebugLog.logLocdo("event=ACTION_SKIP slot=" + slot + " reason=" + ItemFilter.describeCode(code) + " " + describeItem(item));
    }

    private static void logSummary(long now) {
        // Emits at most every 5000 ms, then zeroes every counter except errorCount.
        if (!DebugLog.locdoLogEnabled) return; if (now - lastSummaryMillis < 5000L) return;
        lastSummaryMillis = now;
        DebugLog.logLocdo("event=SUMMARY scan=" + scannedCount + " info=" + infoRequestCount + " drop=" + dropCount + " sell=" + sellCount + " keep=" + keepCount + " skip=" + skipCount + " err=" + errorCount + " " + describeContext());
        scannedCount = infoRequestCount = dropCount = sellCount = keepCount = skipCount = 0;
    }

    private static String describeItem(EquipSlot item) {
        if (item == null) return "item=null";
        StringBuffer sb = new StringBuffer();
        // A missing definition is shown as id and type -1.
        sb.append("id=").append(item.def != null ? item.def.id : -1); sb.append(" type=").append(item.def != null ? item.def.type : -1);
        sb.append(" up=").append(item.upgrade); sb.append(" lock=").append(item.locked ? 1 : 0); sb.append(" price=").append(item.price);
        sb.append(" info=").append(item.infoRequested ? 1 : 0); sb.append(" keep=").append(item.keep ? 1 : 0); sb.append(" ui=").append(item.uiSlot); return sb.toString();
    }

    private static String describeOptions(EquipSlot item) {
        if (item == null || item.options == null || item.options.size() == 0) return "opts=[]";
        StringBuffer sb = new StringBuffer("opts=["); for (int i = 0; i < item.options.size(); i++) { if (i > 0) sb.append(','); StatEntry e = (StatEntry) item.options.elementAt(i); if (e != null && e.option != null) sb.append(e.option.id).append('/').append(e.option.value); else sb.append('?'); }
        sb.append(']'); return sb.toString();
    }

    private static String describeContext() {
        try {
            // Any exception while reading game state yields ctx_err, so building a log line never
            // throws.
            StringBuffer sb = new StringBuffer(); sb.append("map=").append(TileMap.currentMapId); sb.append(" zone=").append(TileMap.spawnType); sb.append(" auto=").append(currentHandlerName());
            sb.append(" free=").append(GameData.countFreeSlots()); sb.append(" nhatDa=").append(Player.pickGems ? 1 : 0); sb.append(" nhatTbi=").append(Player.pickBag ? 1 : 0); sb.append(" daLoc=0..3"); return sb.toString();
        } catch (Throwable t) { return "ctx_err"; }
    }

    /**
     * Returns the handler's simple class name, or "null" when no handler is active.
     */
    private static String currentHandlerName() { CombatBot h = GameData.activeHandler; if (h == null) return "null"; String n = h.getClass().getName(); int dot = n.lastIndexOf('.'); return dot >= 0 ? n.substring(dot + 1) : n; }

    /**
     * Source 1 logs as VPSK; any other value logs as FILTER.
     */
    private static String actionName(byte source) { return source == 1 ? "VPSK" : "FILTER"; }
}
