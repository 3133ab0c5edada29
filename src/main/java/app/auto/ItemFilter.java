/*
 * Automates inventory cleanup in four modes: drop in place, sell in a safe zone (road tile or town
 * map), off, and a mode that acts only while the current task is a ResumeHunter. runCycle scans
 * the inventory and classifies each slot through SellRules. When classification returns 9 it asks
 * the server for item details; otherwise it may send drop or sell orders. Each order is recorded
 * in a per-slot ledger of parallel arrays guarded by lock. The ledger blocks a second order on a
 * slot until an ack clears it or the slot's item object changes. For modes 1 and 3, tryStartReturn
 * sends the character to a safe zone when few slots are free, and shouldReturn keeps that state
 * until no work remains or a 30-second limit passes.
 */
package app.auto;

public final class ItemFilter {

    // 4 che do loc do cua ItemFilter:
    // 0 = vut tai cho           (drop ngay, khong di chuyen)
    // 1 = ban o truong/lang     (quay ve vung an toan de ban)
    // 2 = tat loc do            (bo qua inventory)
    // 3 = vut 5 yen / ban nhieu yen (chi chay khi dang tan sat)
    public static final int MODE_TAT_LOC_TAI_CHO = 0;
    public static final int MODE_BAN_O_TRUONG = 1;
    public static final int MODE_TAT_LOC_DO = 2;
    public static final int MODE_VUT_5YEN_BAN_NHIEU_YEN = 3;
    public static final int MODE_MIN = MODE_TAT_LOC_TAI_CHO;
    public static final int MODE_MAX = MODE_VUT_5YEN_BAN_NHIEU_YEN;

    private static final Object lock = new Object();

    /**
     * Starts as off (2) until loadConfig reads the stored value. It is read without holding lock.
     */
    private static volatile int mode = MODE_TAT_LOC_DO;
    /**
     * Set by tryStartReturn and cleared by clearReturn. pendingReturn is raised at the same time
     * but survives clearReturn; shouldReturn drops it once hp is above zero.
     */
    private static volatile boolean active = false;
    private static volatile boolean pendingReturn = false;
    /**
     * activeSince drives the 30 s limit outside the safe zone, safeSince the 30 s limit inside it.
     * lastSafeCheck throttles refreshSafeCheck to once per second.
     */
    private static long activeSince = 0L;
    private static long safeSince = 0L;
    private static long lastSafeCheck = 0L;
    private static boolean safeInfoSent = false;

    /**
     * Ledger indexed by inventory position and sized by ensureLedger. slotAction is 0 for free, 1
     * for a pending drop and 2 for a pending sell. slotSource is 0 for scan-loop orders and 1 for
     * requestDrop orders.
     */
    private static ItemSlot[] slots = null;
    private static short[] slotItemIds = null;
    private static byte[] slotAction = null;
    private static byte[] slotSource = null;
    private static long[] slotSentAt = null;
    private static int[] slotSeq = null;
    private static boolean[] slotAckTimedOut = null;

    /**
     * Last logged reason and item id per slot, -1 meaning none, so logClassify logs only changes.
     */
    private static int[] lastClassified = null;
    private static int[] lastClassifiedSig = null;

    private static int lastSkipReason = -1;
    private static int lastLoggedReason = -1;
    private static long lastSkipTime = 0L;
    /**
     * Per-window counters that logSummary resets every 5 s; errorCount is not reset there.
     */
    private static int scanCount = 0;
    private static int infoCount = 0;
    private static int dropCount = 0;
    private static int sellCount = 0;
    private static int keepCount = 0;
    private static int skipCount = 0;
    private static int errorCount = 0;
    private static long lastSummaryTime = 0L;
    /**
     * Pre-incremented under lock, so the first order gets 1 and a slotSeq of 0 means no order.
     */
    private static int ledgerSeq = 0;

    public static int getMode() {
        return mode;
    }

    public static boolean isValidMode(int value) {
        return value >= MODE_MIN && value <= MODE_MAX;
    }

    /**
     * Unknown values get the off label, matching setMode's fallback.
     */
    public static String modeLabel(int value) {
        switch (value) {
            case MODE_TAT_LOC_TAI_CHO:
                return "Vứt tại chỗ";
            case MODE_BAN_O_TRUONG:
                return "Bán ở trường/làng";
            case MODE_TAT_LOC_DO:
                return "Tắt lọc đồ";
            case MODE_VUT_5YEN_BAN_NHIEU_YEN:
                return "Vứt 5 yên/Bán nhiều yên";
            default:
                return "Tắt lọc đồ";
        }
    }

    public static String currentLabel() {
        return modeLabel(mode);
    }

    // Ten hien thi ngan gon cua mode hien tai.
    public static String modeName() {
        switch (mode) {
            case MODE_TAT_LOC_TAI_CHO:
                return "Vứt tại chỗ";
            case MODE_BAN_O_TRUONG:
                return "Bán ở trường/làng";
            case MODE_TAT_LOC_DO:
                return "Tắt";
            case MODE_VUT_5YEN_BAN_NHIEU_YEN:
                return "Lọc vip";
            default:
                return "Tắt";
        }
    }

    // Neu schema khac 1 hoac mode khong hop le -> reset ve MODE_TAT_LOC_DO
    // va ghi lai schema=1.
    public static void loadConfig() {
        // Any schema other than 1 discards the stored mode even when it is in range. For example,
        // raw=1 with schema=0 still loads as mode 2.
        int raw = Prefs.getInt("filterMode");
        int schema = Prefs.getInt("filterModeSchema");

        if (schema != 1 || !isValidMode(raw)) {
            mode = MODE_TAT_LOC_DO;
            Prefs.putInt("filterMode", MODE_TAT_LOC_DO);
            Prefs.putInt("filterModeSchema", 1);
        } else {
            mode = raw;
        }

        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=CONFIG_LOAD rawMode=" + raw
                    + " rawSchema=" + schema
                    + " mode=" + mode);
        }
    }

    // Doi mode loc do, luu lai va danh dau schema=1; huy trang thai ve neu
    // mode moi khong can ve vung an toan.
    public static void setMode(int newMode) {
        // Out-of-range values become mode 2. Switching to mode 0 or 2 ends an active return, since
        // only modes 1 and 3 use one; in-flight ledger orders are left as they are.
        int oldMode = mode;
        if (!isValidMode(newMode)) {
            newMode = MODE_TAT_LOC_DO;
        }

        mode = newMode;
        if (!isActiveMode(mode)) {
            clearReturn("MODE_CHANGE");
        }

        Prefs.putInt("filterMode", mode);
        Prefs.putInt("filterModeSchema", 1);

        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=CONFIG_CHANGE old=" + oldMode
                    + " new=" + mode
                    + " label=" + modeLabel(mode));
        }
    }

    public static boolean isInSafeZone() {
        return MapInfo.isRoadTile(MapInfo.currentMapId)
                || MapInfo.isTownMap(MapInfo.currentMapId);
    }

    /**
     * Runs one normal scan cycle only in mode 0 or 1. No movement is started here.
     */
    public static void retreatIfSafe() {
        if (mode == MODE_TAT_LOC_TAI_CHO || mode == MODE_BAN_O_TRUONG) {
            runCycle(false);
        }
    }

    /**
     * Runs one mode-3 scan cycle; in other modes it does nothing.
     */
    public static void handleVipMode() {
        if (mode == MODE_VUT_5YEN_BAN_NHIEU_YEN) {
            runCycle(true);
        }
    }

    // Khi dang ve vung an toan: chay loc do tai vung an toan, tra true khi
    // con viec can giu trang thai ve.
    public static boolean shouldReturn() {
        // Pending return chi giu khi hp <= 0.
        if (pendingReturn) {
            // While the character is dead (hp <= 0), returning is reported and zone state is
            // ticked at most once a second. A living character clears pendingReturn.
            PlayerState current = PlayerState.getCurrent();
            if (current != null && current.hp <= 0) {
                refreshSafeCheck();
                return true;
            }
            pendingReturn = false;
        }

        if (!active) return false;

        int currentMode = mode;

        // A mode that needs no return, or a blocking reason (scan task or linked), ends the
        // return.
        if (!isActiveMode(currentMode) || blockingReason() != -1) {
            clearReturn("MODE_OR_GUARD");
            return false;
        }

        if (currentMode == MODE_VUT_5YEN_BAN_NHIEU_YEN
                && !(BotSettings.currentTask instanceof ResumeHunter)) {
            clearReturn("NOT_TANSAT");
            return false;
        }

        // Outside the safe zone the return stays active but false is returned.
        if (!isInSafeZone()) return false;

        long now = System.currentTimeMillis();

        // safeSince marks the first call made inside the safe zone; RETURN_AT_SAFE is logged once
        // per return.
        if (safeSince == 0L) {
            safeSince = now;
            if (!safeInfoSent) {
                safeInfoSent = true;

                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=RETURN_AT_SAFE " + describeContext());
                }
            }
        }

        // The return is abandoned 30 s after first reaching the safe zone, even with orders
        // pending. For example, arriving at t=0 and still busy at t=30001 ms clears it.
        if (now - safeSince > 30000L) {
            clearReturn("TIMEOUT");
            return false;
        }

        boolean vip = currentMode == MODE_VUT_5YEN_BAN_NHIEU_YEN;
        // Sell orders for both modes are sent only inside the safe zone, so this cycle is where
        // they go out.
        runCycle(vip);

        // Giu trang thai ve neu con do can xu ly hoac con lenh dang cho ack.
        PlayerState current = PlayerState.getCurrent();
        // A null inventory falls through and clears the return as DONE.
        ItemSlot[] inv = current != null ? current.inventory : null;
        if (inv != null) {
            synchronized (lock) {
                ensureLedger(inv.length);
                if (hasPendingWork(inv, vip, now) || hasBlockingOrders(vip)) {
                    return true;
                }
            }
        }

        clearReturn("DONE");
        return false;
    }

    // Bat dau ve vung an toan khi tui gan day va con do can xu ly. Chi mode
    // ban do (1) va vut 5Y (3) moi can ve.
    // Tra ve true khi dang o trang thai ve.
    public static boolean tryStartReturn() {
        // An active return counts as ongoing, except when a living character is still outside the
        // safe zone 30 s after the start. For example, started at t=0 and alive on a hunting map
        // at t=31000 ms, this returns false.
        if (active) {
            PlayerState cur = PlayerState.getCurrent();
            if (cur != null && cur.hp > 0 && !isInSafeZone()) {
                if (System.currentTimeMillis() - activeSince > 30000L) {
                    clearReturn("TIMEOUT_OUTSIDE_SAFE");
                    return false;
                }
            }
            return true;
        }

        int currentMode = mode;

        if (!isActiveMode(currentMode)) return false;

        if (blockingReason() != -1) return false;

        if (currentMode == MODE_VUT_5YEN_BAN_NHIEU_YEN
                && !(BotSettings.currentTask instanceof ResumeHunter)) {
            return false;
        }

        PlayerState current = PlayerState.getCurrent();

        if (current == null) return false;

        ItemSlot[] inv = current.inventory;

        if (inv == null || current.hp <= 0) return false;
        // A return never starts from inside a safe zone or on a special map.
        if (isInSafeZone() || MapInfo.isSpecialMap(MapInfo.currentMapId)) return false;
        // Proceeds only with 4 or fewer free slots; 5 free slots return false.
        if (BotSettings.getFreeSlots() > 4) return false;

        long now = System.currentTimeMillis();
        boolean vip = currentMode == MODE_VUT_5YEN_BAN_NHIEU_YEN;
        boolean hasWork;

        synchronized (lock) {
            ensureLedger(inv.length);
            hasWork = hasPendingWork(inv, vip, now);
        }

        if (!hasWork) return false;

        // pendingReturn is raised too, so if hp drops to zero shouldReturn keeps reporting true
        // even after active is cleared.
        active = true;
        activeSince = now;
        safeSince = 0L;
        lastSafeCheck = 0L;
        pendingReturn = true;
        safeInfoSent = false;

        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=RETURN_START mode=" + currentMode
                    + " free=" + BotSettings.getFreeSlots()
                    + " " + describeContext());
        }

        BotTask.returnToSafeZone();
        // This has an effect only when hp is zero or less.
        refreshSafeCheck();
        return true;
    }

    public static boolean isReturning() {
        return active;
    }

    /**
     * Sends a source-1 drop for the slot at index uiType; the reason 2 only changes the log label.
     * Returns false when there is no player or inventory, when the slot object is not at that
     * index, or when an order is already in flight.
     */
    public static boolean requestDrop(int uiType, ItemSlot slot) {
        long now = System.currentTimeMillis();

        synchronized (lock) {
            PlayerState current = PlayerState.getCurrent();

            if (current == null || current.inventory == null) return false;

            ensureLedger(current.inventory.length);
        }

        return issueOrder((byte) 1, (byte) 1, uiType, slot, 2, now);
    }

    public static void logInfoAck(int uiType, int slotIndex, ItemSlot slot) {
        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=INFO_ACK typeUI=" + uiType
                    + " slot=" + slotIndex
                    + " " + describeItem(slot)
                    + " " + describeOptions(slot));
        }
    }

    /**
     * Clears a pending drop for that slot; the result is ignored.
     */
    public static void acknowledgeDrop(int uiType, ItemSlot slot) {
        ackOrder((byte) 1, uiType, slot);
    }

    /**
     * Only acknowledges a pending sell through ackOrder; nothing is sent to the server.
     */
    public static boolean requestSell(int uiType, ItemSlot slot) {
        return ackOrder((byte) 2, uiType, slot);
    }

    // Xoa trang thai ve va toan bo lenh dang cho ack.
    public static void resetSession(String reason) {
        synchronized (lock) {
            clearReturn("SESSION_" + reason);
            // Unlike clearReturn, this also drops pendingReturn, then frees every ledger entry.
            pendingReturn = false;
            lastSafeCheck = 0L;
            if (slotAction != null) {
                for (int i = 0; i < slotAction.length; i++) {
                    clearSlot(i);
                }
            }
        }

        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=RESET_SESSION reason=" + reason);
        }
    }

    // Ma ly do chan loc do, -1 neu khong bi chan.
    static int blockingReason() {
        // A ScanHandler task gives 23 before linking is checked; linked gives 24.
        if (BotSettings.currentTask instanceof ScanHandler) return 23;
        if (BotSettings.isLinked()) return 24;
        return -1;
    }

    /**
     * Only modes 1 and 3 use the return-to-safe-zone flow.
     */
    private static boolean isActiveMode(int value) {
        return value == MODE_BAN_O_TRUONG || value == MODE_VUT_5YEN_BAN_NHIEU_YEN;
    }

    /**
     * Any Throwable is counted in errorCount and logged instead of propagating, which ends only
     * the current pass. The ledger is pruned under lock, while per-slot processing runs outside it
     * and relies on issueOrder re-checking each slot under lock.
     */
    private static void runCycle(boolean vipMode) {
        try {
            int blockReason = blockingReason();

            if (blockReason != -1) {
                logSkip(blockReason);
                return;
            }

            PlayerState current = PlayerState.getCurrent();

            if (current == null) return;

            ItemSlot[] inv = current.inventory;

            if (inv == null) return;

            long now = System.currentTimeMillis();
            boolean inSafeZone = isInSafeZone();

            synchronized (lock) {
                ensureLedger(inv.length);
                checkLedger(inv, now);
            }

            if (vipMode) {
                processVipSlots(inv, inSafeZone, now);
            } else {
                processSlots(inv, inSafeZone, now);
            }

            logSummary(now);
        } catch (Throwable t) {
            errorCount++;

            if (DebugLog2.logLocdo) {
                DebugLog2.logLocdo("event=ERROR " + t.getClass().getName()
                        + ": " + t.getMessage());
            }
        }
    }

    /**
     * Category B is marked keep, 9 requests details, and anything not in category A is skipped.
     * Category A is sold in mode 1, only inside the safe zone (otherwise logged as 21). In other
     * modes it is dropped unless the slot is locked (logged as 22). The mode is read once per
     * pass.
     */
    private static void processSlots(ItemSlot[] inv, boolean inSafeZone, long now) {
        int currentMode = mode;

        for (int i = 0; i < inv.length; i++) {
            ItemSlot slot = inv[i];

            if (slot == null || slot.template == null) continue;

            scanCount++;

            int reason = SellRules.classify(slot, now);
            logClassify(i, slot, reason);

            if (SellRules.isCategoryB(reason)) {
                slot.keep = true;
                keepCount++;
                continue;
            }

            if (reason == 9) {
                requestInfo(slot, now);
                continue;
            }

            if (!SellRules.isCategoryA(reason)) {
                skipCount++;
                continue;
            }

            if (currentMode == MODE_BAN_O_TRUONG) {
                if (!inSafeZone) {
                    logSkip(21);
                    continue;
                }

                issueOrder((byte) 2, (byte) 0, i, slot, reason, now);
            } else if (slot.locked) {
                logActionSkip(i, slot, 22);
            } else {
                issueOrder((byte) 1, (byte) 0, i, slot, reason, now);
            }
        }
    }

    // Luong rieng cho mode vut 5 yen: vut do theo classifyAlt, va khi o vung
    // an toan thi ban do co classifyBasic == 29.
    private static void processVipSlots(ItemSlot[] inv, boolean inSafeZone, long now) {
        // Logged as reason 25 and skipped unless the task is a ResumeHunter.
        if (!(BotSettings.currentTask instanceof ResumeHunter)) {
            logSkip(25);
            return;
        }

        for (int i = 0; i < inv.length; i++) {
            ItemSlot slot = inv[i];

            if (slot == null || slot.template == null) continue;

            scanCount++;

            int reason = SellRules.classifyAlt(slot, now);
            logClassify(i, slot, reason);

            // In this pass 9 requests details and 13 drops; every other result is ignored, and the
            // locked flag is not checked.
            if (reason == 9) {
                requestInfo(slot, now);
            } else if (reason == 13) {
                issueOrder((byte) 1, (byte) 0, i, slot, reason, now);
            }
        }

        if (!inSafeZone) return;

        // Second pass, only in the safe zone: slots that classifyBasic rates 29 are sold. Slots
        // dropped in the first pass are refused by issueOrder as already in flight.
        for (int i = 0; i < inv.length; i++) {
            ItemSlot slot = inv[i];

            if (slot == null || slot.template == null) continue;
            if (SellRules.classifyBasic(slot) != 29) continue;

            issueOrder((byte) 2, (byte) 0, i, slot, 29, now);
        }
    }

    /**
     * Skips slots whose details are loaded and re-asks a slot at most every 5 s. With
     * lastInfoRequest=1000, a call at 6000 is skipped and one at 6001 is sent.
     */
    private static void requestInfo(ItemSlot slot, long now) {
        if (slot == null || slot.infoLoaded) return;

        if (now - slot.lastInfoRequest <= 5000L) return;

        slot.lastInfoRequest = now;
        infoCount++;

        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=INFO_REQ typeUI=" + slot.uiType
                    + " slot=" + slot.uiIndex
                    + " " + describeItem(slot));
        }

        Downloader.getInstance().sendInfoRequest(slot.uiType, slot.uiIndex);
    }

    /**
     * Reallocates every ledger array when the inventory length changes. This drops all pending
     * orders and resets the classify memory to -1; the same length keeps everything. Every caller
     * holds lock.
     */
    private static void ensureLedger(int length) {
        if (slotAction != null && slotAction.length == length) return;

        slots = new ItemSlot[length];
        slotItemIds = new short[length];
        slotAction = new byte[length];
        slotSource = new byte[length];
        slotSentAt = new long[length];
        slotSeq = new int[length];
        slotAckTimedOut = new boolean[length];
        lastClassified = new int[length];
        lastClassifiedSig = new int[length];

        for (int i = 0; i < length; i++) {
            lastClassified[i] = -1;
            lastClassifiedSig[i] = -1;
        }
    }

    /**
     * For each pending slot: if the inventory is shorter or holds a different ItemSlot object at
     * that index, the entry is freed. Otherwise an order older than 10 s (sent at 0, checked at
     * 10001) is flagged once as timed out but kept, so it still blocks new orders.
     */
    private static void checkLedger(ItemSlot[] inv, long now) {
        if (slotAction == null) return;

        for (int i = 0; i < slotAction.length; i++) {
            if (slotAction[i] == 0) continue;

            if (i >= inv.length || inv[i] != slots[i]) {
                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=LEDGER_SLOT_CHANGED slot=" + i
                            + " seq=" + slotSeq[i]
                            + " action=" + slotAction[i]);
                }

                clearSlot(i);
                continue;
            }

            if (now - slotSentAt[i] > 10000L && !slotAckTimedOut[i]) {
                slotAckTimedOut[i] = true;

                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=ACK_TIMEOUT slot=" + i
                            + " seq=" + slotSeq[i]
                            + " action=" + slotAction[i]
                            + " elapsed=" + (now - slotSentAt[i]) + "ms");
                }
            }
        }
    }

    /**
     * uiType is the inventory index and must equal slot.uiIndex. The order is refused unless the
     * same object sits there and nothing is in flight. On success the entry is recorded and
     * slot.lastOrder is stamped under lock. Then a drop (action 1) or sendSell with a second
     * argument of 1 (any other action) goes out via Downloader.
     */
    private static boolean issueOrder(byte action, byte source, int uiType, ItemSlot slot,
            int reason, long now) {
        synchronized (lock) {
            if (slot == null || slotAction == null) return false;

            ItemSlot[] inv;

            try {
                // A null current player makes this throw, which is treated as failure.
                inv = PlayerState.getCurrent().inventory;
            } catch (Throwable t) {
                return false;
            }

            if (inv == null || uiType < 0 || uiType >= inv.length || uiType >= slotAction.length) {
                return false;
            }

            if (inv[uiType] != slot || slot.uiIndex != uiType) {
                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=SLOT_MISMATCH slot=" + uiType
                            + " " + describeItem(slot));
                }

                return false;
            }

            if (slotAction[uiType] != 0) {
                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=IN_FLIGHT slot=" + uiType
                            + " seq=" + slotSeq[uiType]
                            + " " + describeItem(slot));
                }

                return false;
            }

            int seq = ++ledgerSeq;

            slots[uiType] = slot;
            // A slot without a template stores id 0.
            slotItemIds[uiType] = slot.template != null ? slot.template.id : 0;
            slotAction[uiType] = action;
            slotSource[uiType] = source;
            slotSentAt[uiType] = now;
            slotSeq[uiType] = seq;
            slotAckTimedOut[uiType] = false;
            slot.lastOrder = now;

            if (action == 1) {
                dropCount++;
            } else {
                sellCount++;
            }

            if (DebugLog2.logLocdo) {
                String actionLabel = action == 1 ? "DROP_REQ" : "SELL_REQ";

                DebugLog2.logLocdo("event=" + actionLabel + " slot=" + uiType
                        + " seq=" + seq
                        + " src=" + actionName(source)
                        + " d=" + SellRules.reasonName(reason)
                        + " " + describeItem(slot));
            }

            if (action == 1) {
                Downloader.getInstance().sendDrop(uiType);
            } else {
                Downloader.getInstance().sendSell(uiType, 1);
            }

            return true;
        }
    }

    /**
     * Returns false only when no order exists at that index. Otherwise it returns whether the
     * order came from the scan loop (source 0). A different action or a different slot object
     * leaves the entry in flight; a null slot skips the object check.
     */
    private static boolean ackOrder(byte action, int uiType, ItemSlot slot) {
        synchronized (lock) {
            if (slotAction == null || uiType < 0 || uiType >= slotAction.length) return false;
            if (slotAction[uiType] == 0) return false;

            boolean source = slotSource[uiType] == 0;

            if (slotAction[uiType] != action || (slot != null && slots[uiType] != slot)) {
                if (DebugLog2.logLocdo) {
                    String actionLabel = action == 1 ? "DROP" : "SELL";

                    DebugLog2.logLocdo("event=ACK_UNMATCHED action=" + actionLabel
                            + " slot=" + uiType
                            + " seq=" + slotSeq[uiType]
                            + " giu_inflight=true ledger_action=" + slotAction[uiType]);
                }

                return source;
            }

            if (DebugLog2.logLocdo) {
                String actionLabel = action == 1 ? "DROP" : "SELL";

                DebugLog2.logLocdo("event=ACK_OK action=" + actionLabel
                        + " slot=" + uiType
                        + " seq=" + slotSeq[uiType]
                        + " src=" + actionName(slotSource[uiType]));
            }

            clearSlot(uiType);
            return source;
        }
    }

    private static void clearSlot(int uiType) {
        // Out-of-range indexes are ignored.
        if (slotAction == null || uiType < 0 || uiType >= slotAction.length) return;

        slots[uiType] = null;
        slotItemIds[uiType] = 0;
        slotAction[uiType] = 0;
        slotSource[uiType] = 0;
        slotSentAt[uiType] = 0L;
        slotSeq[uiType] = 0;
        slotAckTimedOut[uiType] = false;
    }

    /**
     * Prunes the ledger first, then skips slots with an order in flight. In mode 3 only slots with
     * details loaded count, and the first rated 29 by classifyBasic means work. Otherwise the
     * first category-A classification does. Callers hold lock.
     */
    private static boolean hasPendingWork(ItemSlot[] inv, boolean vipMode, long now) {
        ensureLedger(inv.length);
        checkLedger(inv, now);

        for (int i = 0; i < inv.length; i++) {
            ItemSlot slot = inv[i];

            if (slot == null || slot.template == null) continue;
            if (slotAction != null && i < slotAction.length && slotAction[i] != 0) continue;

            if (vipMode) {
                if (!slot.infoLoaded) continue;
                if (SellRules.classifyBasic(slot) == 29) return true;
            } else if (SellRules.isCategoryA(SellRules.classify(slot, now))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only scan-loop orders (source 0) block: a pending sell always, a pending drop only in mode
     * 3. An order from requestDrop never keeps the return alive.
     */
    private static boolean hasBlockingOrders(boolean vipMode) {
        if (slotAction == null) return false;

        for (int i = 0; i < slotAction.length; i++) {
            if (slotAction[i] == 0 || slotSource[i] != 0) continue;

            if (slotAction[i] == 2) return true;

            if (vipMode && slotAction[i] == 1) return true;
        }

        return false;
    }

    private static void clearReturn(String reason) {
        // Logs only when a return was active but always resets the timing fields; pendingReturn
        // and the ledger are untouched.
        if (active && DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=RETURN_CLEAR reason=" + reason
                    + " " + describeContext());
        }

        active = false;
        activeSince = 0L;
        safeSince = 0L;
        safeInfoSent = false;
    }

    private static void refreshSafeCheck() {
        PlayerState current = PlayerState.getCurrent();

        // Acts only for a dead character and at most once per 1000 ms. After a tick at t, a call
        // at t+999 is skipped and one at t+1000 ticks again.
        if (current == null || current.hp > 0) return;

        long now = System.currentTimeMillis();

        if (now - lastSafeCheck < 1000L) return;

        lastSafeCheck = now;
        BotTask.tickZoneState(false);
    }

    private static void logSkip(int reason) {
        if (!DebugLog2.logLocdo) return;

        long now = System.currentTimeMillis();

        // Repeats of the same reason within 5 s are suppressed; a different reason always logs and
        // restarts the window.
        if (reason == lastSkipReason && now - lastSkipTime < 5000L) return;

        lastSkipReason = reason;
        lastSkipTime = now;
        DebugLog2.logLocdo("event=SKIP reason=" + SellRules.reasonName(reason)
                + " " + describeContext());
    }

    private static void logClassify(int uiType, ItemSlot slot, int reason) {
        if (!DebugLog2.logLocdo) return;
        if (lastClassified == null || uiType < 0 || uiType >= lastClassified.length) return;

        // A missing template uses id -1, and the pair (reason, id) must change for a new log line.
        short itemId = slot != null && slot.template != null ? slot.template.id : -1;

        if (lastClassified[uiType] == reason && lastClassifiedSig[uiType] == itemId) return;

        lastClassified[uiType] = reason;
        lastClassifiedSig[uiType] = itemId;
        DebugLog2.logLocdo("event=CLASSIFY slot=" + uiType
                + " d=" + SellRules.reasonName(reason)
                + " " + describeItem(slot));
    }

    private static void logActionSkip(int uiType, ItemSlot slot, int reason) {
        if (!DebugLog2.logLocdo) return;

        DebugLog2.logLocdo("event=ACTION_SKIP slot=" + uiType
                + " reason=" + SellRules.reasonName(reason)
                + " " + describeItem(slot));
    }

    private static void logSummary(long now) {
        if (!DebugLog2.logLocdo) return;

        // Logs at most every 5 s, then resets the window counters except errorCount.
        if (now - lastSummaryTime < 5000L) return;

        lastSummaryTime = now;
        DebugLog2.logLocdo("event=SUMMARY scan=" + scanCount
                + " info=" + infoCount
                + " drop=" + dropCount
                + " sell=" + sellCount
                + " keep=" + keepCount
                + " skip=" + skipCount
                + " err=" + errorCount
                + " " + describeContext());

        scanCount = 0;
        infoCount = 0;
        dropCount = 0;
        sellCount = 0;
        keepCount = 0;
        skipCount = 0;
    }

    private static String describeItem(ItemSlot slot) {
        if (slot == null) return "item=null";

        StringBuffer sb = new StringBuffer();
        sb.append("id=").append(slot.template != null ? slot.template.id : -1);
        sb.append(" type=").append(slot.template != null ? slot.template.type : -1);
        sb.append(" up=").append(slot.upgrade);
        sb.append(" lock=").append(slot.locked ? 1 : 0);
        sb.append(" price=").append(slot.price);
        sb.append(" info=").append(slot.infoLoaded ? 1 : 0);
        sb.append(" keep=").append(slot.keep ? 1 : 0);
        sb.append(" ui=").append(slot.uiIndex);
        return sb.toString();
    }

    private static String describeOptions(ItemSlot slot) {
        // Each option prints as low/high, or '?' when the option or its pair is null.
        if (slot == null || slot.options == null || slot.options.size() == 0) return "opts=[]";

        StringBuffer sb = new StringBuffer("opts=[");

        for (int i = 0; i < slot.options.size(); i++) {
            if (i > 0) sb.append(',');

            SlotEntry option = (SlotEntry) slot.options.elementAt(i);

            if (option == null || option.pair == null) {
                sb.append('?');
            } else {
                sb.append(option.pair.low).append('/').append(option.pair.high);
            }
        }

        sb.append(']');
        return sb.toString();
    }

    private static String describeContext() {
        // Any failure while reading the context yields ctx_err, so these log calls do not throw
        // from here.
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("map=").append(MapInfo.currentMapId);
            sb.append(" zone=").append(MapInfo.borderStyleA);
            sb.append(" auto=").append(currentAutoClass());
            sb.append(" free=").append(BotSettings.getFreeSlots());
            sb.append(" nhatDa=").append(PlayerState.pickUpSkins ? 1 : 0);
            sb.append(" nhatTbi=").append(PlayerState.pickUpItems ? 1 : 0);
            sb.append(" daLoc=0..3");
            return sb.toString();
        } catch (Throwable t) {
            return "ctx_err";
        }
    }

    private static String currentAutoClass() {
        // Simple class name of the current task, or the text null when there is none.
        BotTask task = BotSettings.currentTask;

        if (task == null) return "null";

        String name = task.getClass().getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : name;
    }

    private static String actionName(byte action) {
        // Source 1 prints as VPSK; any other value, including 0, prints as FILTER.
        return action == 1 ? "VPSK" : "FILTER";
    }
}
