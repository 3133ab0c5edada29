/*
 * Runs an inventory filter that classifies each inventory slot and sends drop or sell requests. It
 * records every in-flight request in a per-slot ledger until an acknowledgement arrives. runCycle
 * checks getBlockingCode, sizes the ledger under the shared lock, expires stale entries, and then
 * hands off to classifySlots (modes 0 and 1) or processVipSlots (mode 3). A return flow is started
 * by tryStartReturn when four or fewer slots are free outside a safe map, and processReturnState
 * drives it. Once a safe or town map is reached, that flow keeps filtering until nothing
 * actionable or blocking remains or 30 seconds pass. handleAck clears ledger entries as
 * acknowledgements arrive, and resetSession wipes both the ledger and the return state.
 */
package unnamed;

public final class ItemFilterController {

    /**
     * Guards the per-slot ledger arrays. The mode and return flags are volatile instead, and the
     * counters and timestamps are updated outside this lock.
     */
    private static final Object lock = new Object();
    // 0 = drop in place, 1 = sell in town, 2 = off, 3 = VIP filter
    private static volatile int mode = 2;
    /**
     * Set only by tryStartReturn and cleared only by clearReturn.
     */
    private static volatile boolean returnActive = false;
    /**
     * Set when a return starts, so processReturnState first waits out a dead actor before checking
     * anything else.
     */
    private static volatile boolean returnPending = false;
    /**
     * Start of the current return, used for the 30 second timeout outside safe maps in
     * tryStartReturn.
     */
    private static long returnStartMillis;
    /**
     * Zero means the current return has not reached a safe or town map yet. Otherwise it marks the
     * first safe tick, and the 30 second safe-map limit counts from it.
     */
    private static long safeSinceMillis;
    /**
     * Throttles throttledRefresh to one revive call per second.
     */
    private static long lastCheckMillis;
    /**
     * Ensures RETURN_AT_SAFE is logged only once per return.
     */
    private static boolean infoSent;
    /**
     * Parallel arrays indexed by inventory slot that resizeSlots always reallocates together.
     * slotItems keeps the exact item reference an action was sent for, and later checks compare
     * against it by identity.
     */
    private static ItemSlot[] slotItems;
    private static short[] slotItemTypes;
    // per-slot in-flight action: 0 = none, 1 = drop, 2 = sell
    private static byte[] slotActions;
    // per-slot action source: 0 = filter, 1 = VPSK
    private static byte[] slotSources;
    private static long[] slotSentMillis;
    private static int[] slotSeqs;
    /**
     * Marks that ACK_TIMEOUT was already logged for the slot. The entry itself stays in flight.
     */
    private static boolean[] slotTimedOut;
    /**
     * Last decision and template id logged for each slot. A value of -1 means nothing has been
     * logged yet.
     */
    private static int[] classifiedDecision;
    private static int[] classifiedType;
    private static int lastSkipReason = -1;
    private static int lastAckReason = -1;
    private static long lastSkipLogMillis;
    /**
     * Counters for the periodic summary. logSummary resets all of them except errorCount, which
     * keeps accumulating.
     */
    private static int scanCount;
    private static int infoRequestCount;
    private static int dropCount;
    private static int sellCount;
    private static int keepCount;
    private static int skipCount;
    private static int errorCount;
    private static long lastSummaryMillis;
    /**
     * Pre-incremented on each dispatch, so the first sequence number is 1 and 0 can mean an empty
     * entry.
     */
    private static int sequenceCounter;

    public static int getMode() {
        return mode;
    }

    public static boolean isValidMode(int value) {
        return value >= 0 && value <= 3;
    }

    /**
     * Any value outside 0..3 gets the same label as mode 2.
     */
    public static String describeMode(int value) {
        switch(value) {
        case 0: return "Vứt tại chỗ";
        case 1: return "Bán ở trường/làng";
        case 2: return "Tắt lọc đồ";
        case 3: return "Vứt 5 yên/Bán nhiều yên";
        default: return "Tắt lọc đồ";
        }
    }

    public static String describeCurrentMode() {
        return describeMode(mode);
    }

    /**
     * Uses shorter labels than describeMode for modes 2 and 3.
     */
    public static String getCurrentModeName() {
        switch(mode) {
        case 0: return "Vứt tại chỗ";
        case 1: return "Bán ở trường/làng";
        case 2: return "Tắt";
        case 3: return "Lọc vip";
        default: return "Tắt";
        }
    }

    /**
     * The stored mode is accepted only if the schema key reads 1 and the value is in 0..3.
     * Otherwise mode falls back to 2 and both keys are rewritten, so the next load accepts them.
     * Example: schema 0 with value 1 yields mode 2.
     */
    public static void loadConfig() {
        int value = ResourceLocator.getInt("filterMode");
        int schema = ResourceLocator.getInt("filterModeSchema");
        if (schema == 1 && isValidMode(value)) {
            mode = value;
        } else {
            mode = 2;
            ResourceLocator.putInt("filterMode", 2);
            ResourceLocator.putInt("filterModeSchema", 1);
        }
        if (TraceLog.enabled) {
            TraceLog.log("event=CONFIG_LOAD rawMode=" + value + " rawSchema=" + schema
                    + " mode=" + mode);
        }
    }

    /**
     * Invalid values are coerced to 2, and the coerced value is what gets persisted. Only modes 1
     * and 3 use the return flow, so switching to 0 or 2 ends any return in progress.
     */
    public static void setMode(int value) {
        if (!isValidMode(value)) {
            value = 2;
        }
        int old = mode;
        mode = value;
        if (!isActiveMode(value)) {
            clearReturn("MODE_CHANGE");
        }
        ResourceLocator.putInt("filterMode", value);
        ResourceLocator.putInt("filterModeSchema", 1);
        if (TraceLog.enabled) {
            TraceLog.log("event=CONFIG_CHANGE old=" + old + " new=" + value
                    + " label=" + describeMode(value));
        }
    }

    public static boolean isSafeContext() {
        return Location.isSafeMap(Location.mapId) || Location.isTownMap(Location.mapId);
    }

    /**
     * Handles modes 0 and 1 only, always with non-VIP classification.
     */
    public static void onTick() {
        int current = mode;
        if (current != 0 && current != 1) return;
        runCycle(false);
    }

    public static void runVipPass() {
        if (mode != 3) return;
        runCycle(true);
    }

    /**
     * Returns true while the return must keep holding the caller. That covers the wait while the
     * actor is dead, and the case where actionable items or blocking in-flight actions remain at a
     * safe map. Every other path returns false, and most of them also clear the return.
     */
    public static boolean processReturnState() {
        if (returnPending) {
            Actor me = Actor.current();
            // While dead it only retries the revive handling. returnPending clears on the first
            // call that finds the actor alive or missing.
            if (me != null && me.hp <= 0) {
                throttledRefresh();
                return true;
            }
            returnPending = false;
        }
        if (!returnActive) return false;

        int current = mode;
        if (!isActiveMode(current) || getBlockingCode() != -1) {
            clearReturn("MODE_OR_GUARD");
            return false;
        }
        if (current == 3
                && !(AppUtil.currentTask instanceof HuntTask)) {
            clearReturn("NOT_TANSAT");
            return false;
        }
        // Outside a safe map this returns false but leaves the return active. The timeout for that
        // case is enforced in tryStartReturn.
        if (!isSafeContext()) return false;

        long now = System.currentTimeMillis();
        if (safeSinceMillis == 0L) {
            safeSinceMillis = now;
            if (!infoSent) {
                infoSent = true;
                if (TraceLog.enabled) {
                    TraceLog.log("event=RETURN_AT_SAFE " + describeContext());
                }
            }
        }
        // The 30 seconds count from the first safe tick, not from the start of the return.
        if (now - safeSinceMillis > 30000L) {
            clearReturn("TIMEOUT");
            return false;
        }

        boolean vip = current == 3;
        // Filters first, then re-checks the inventory to decide whether to keep holding.
        runCycle(vip);

        Actor me = Actor.current();
        ItemSlot[] items = me != null ? me.items : null;
        if (items == null) {
            clearReturn("DONE");
            return false;
        }
        // hasActionableItems resizes and checks acks on the ledger itself, so it must run under
        // the lock.
        synchronized (lock) {
            resizeSlots(items.length);
            if (hasActionableItems(items, vip, now)
                    || hasBlockingInFlight(vip)) {
                return true;
            }
        }
        clearReturn("DONE");
        return false;
    }

    /**
     * Returns true if a return is already active, unless the actor is alive, outside a safe map
     * and more than 30 seconds past the start, which clears it. A new return starts only in an
     * active mode with no block, an alive actor outside safe and special maps, and at least one
     * actionable item. Mode 3 also requires a HuntTask. Example: 5 free slots returns false, while
     * 4 continues on to the item check.
     */
    public static boolean tryStartReturn() {
        if (returnActive) {
            Actor me = Actor.current();
            if (me != null && me.hp > 0 && !isSafeContext()
                    && System.currentTimeMillis() - returnStartMillis > 30000L) {
                clearReturn("TIMEOUT_OUTSIDE_SAFE");
                return false;
            }
            return true;
        }

        int current = mode;
        if (!isActiveMode(current) || getBlockingCode() != -1) return false;
        if (current == 3
                && !(AppUtil.currentTask instanceof HuntTask)) return false;

        Actor me = Actor.current();
        if (me == null) return false;
        ItemSlot[] items = me.items;
        if (items == null || me.hp <= 0) return false;
        if (isSafeContext() || Location.isSpecialMap(Location.mapId)) return false;
        if (AppUtil.freeSlots() > 4) return false;

        long now = System.currentTimeMillis();
        boolean vip = current == 3;
        synchronized (lock) {
            resizeSlots(items.length);
            if (!hasActionableItems(items, vip, now)) return false;
        }
        // Resetting safeSinceMillis and lastCheckMillis makes processReturnState start its safe
        // timer and revive throttle fresh.
        returnActive = true;
        returnStartMillis = now;
        safeSinceMillis = 0L;
        lastCheckMillis = 0L;
        returnPending = true;
        infoSent = false;
        if (TraceLog.enabled) {
            TraceLog.log("event=RETURN_START mode=" + current
                    + " free=" + AppUtil.freeSlots() + " " + describeContext());
        }
        // throttledRefresh does nothing here unless the actor is already dead.
        AutoCombat.relocate();
        throttledRefresh();
        return true;
    }

    public static boolean isReturnActive() {
        return returnActive;
    }

    /**
     * Sends a drop on the external source (1). Decision 2 is passed only so it appears in the log.
     * The lock is released between resizing and dispatch, so dispatchAction re-validates the slot.
     */
    public static boolean requestDrop(int invIndex, ItemSlot item) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            Actor me = Actor.current();
            if (me == null || me.items == null) return false;
            resizeSlots(me.items.length);
        }
        return dispatchAction((byte) 1, (byte) 1,
                invIndex, item, 2, now);
    }

    /**
     * Only writes a trace line and does not touch the ledger.
     */
    public static void logInfoAck(int ui, int slot, ItemSlot item) {
        if (TraceLog.enabled) {
            TraceLog.log("event=INFO_ACK typeUI=" + ui + " slot=" + slot
                    + " " + describeItem(item) + " " + describeOptions(item));
        }
    }

    public static void acknowledgeDrop(int invIndex, ItemSlot item) {
        handleAck((byte) 1, invIndex, item);
    }

    /**
     * Returns true when the slot's in-flight entry came from the filter, even if the
     * acknowledgement did not match it.
     */
    public static boolean acknowledgeSell(int invIndex, ItemSlot item) {
        return handleAck((byte) 2, invIndex, item);
    }

    /**
     * Clears the return, the pending flag, the revive throttle and every ledger entry. The ledger
     * arrays themselves keep their size.
     */
    public static void resetSession(String reason) {
        synchronized (lock) {
            clearReturn("SESSION_" + reason);
            returnPending = false;
            lastCheckMillis = 0L;
            if (slotActions != null) {
                for (int i = 0; i < slotActions.length; i++) clearSlot(i);
            }
        }
        if (TraceLog.enabled) {
            TraceLog.log("event=RESET_SESSION reason=" + reason);
        }
    }

    /**
     * 23 means a ScanTask is current, 24 means the app is busy, and -1 means nothing blocks. The
     * codes reach logSkip.
     */
    static int getBlockingCode() {
        if (AppUtil.currentTask instanceof ScanTask) {
            return 23;
        }
        if (AppUtil.isBusy()) return 24;
        return -1;
    }

    private static boolean isActiveMode(int m) {
        return m == 1 || m == 3;
    }

    /**
     * Catches every Throwable and only counts and logs it, so a failing pass never propagates to
     * the tick caller.
     */
    private static void runCycle(boolean vip) {
        try {
            int block = getBlockingCode();
            if (block != -1) {
                logSkip(block);
                return;
            }
            Actor me = Actor.current();
            if (me == null) return;
            ItemSlot[] items = me.items;
            if (items == null) return;
            long now = System.currentTimeMillis();
            boolean safe = isSafeContext();
            synchronized (lock) {
                resizeSlots(items.length);
                // Acks are checked before classifying, so slots whose item has changed are freed
                // before new dispatches.
                checkSlotAcks(items, now);
            }
            if (vip) {
                processVipSlots(items, safe, now);
            } else {
                classifySlots(items, safe, now);
            }
            logSummary(now);
        } catch (Throwable e) {
            errorCount++;
            if (TraceLog.enabled) {
                TraceLog.log("event=ERROR " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }

    private static void classifySlots(ItemSlot[] items, boolean safe, long now) {
        // The mode is read once, so one pass acts under a single mode even if it changes mid-scan.
        int current = mode;
        for (int i = 0; i < items.length; i++) {
            ItemSlot item = items[i];
            if (item == null || item.template == null) continue;
            scanCount++;
            int decision = ItemClassifier.classifyItem(item, now);
            logClassification(i, item, decision);
            // Extra codes mark the item to keep and end its handling for this pass.
            if (ItemClassifier.isExtraCode(decision)) {
                item.keep = true;
                keepCount++;
                continue;
            }
            // Decision 9 means details are needed first, so the item is only queried this pass.
            if (decision == 9) {
                requestInfo(item, now);
                continue;
            }
            if (!ItemClassifier.isSpecialCode(decision)) {
                skipCount++;
                continue;
            }
            // Mode 1 sells only in a safe or town context and otherwise logs skip reason 21. Any
            // other mode drops, except for locked items, which are logged with reason 22.
            if (current == 1) {
                if (!safe) logSkip(21);
                else dispatchAction((byte) 2, (byte) 0, i, item, decision, now);
            } else if (!item.locked) {
                dispatchAction((byte) 1, (byte) 0, i, item, decision, now);
            } else {
                logActionSkip(i, item, 22);
            }
        }
    }

    /**
     * Needs a HuntTask or logs skip reason 25. The first pass queries items with decision 9 and
     * drops those with decision 13 on any map. The second pass runs only in a safe context and
     * sells items in upgrade state 29. An item dropped in the first pass is not sold in the
     * second, because dispatchAction refuses a slot already in flight.
     */
    private static void processVipSlots(ItemSlot[] items, boolean safe, long now) {
        if (!(AppUtil.currentTask instanceof HuntTask)) {
            logSkip(25);
            return;
        }
        for (int i = 0; i < items.length; i++) {
            ItemSlot item = items[i];
            if (item == null || item.template == null) continue;
            scanCount++;
            int decision = ItemClassifier.classifyLockedItem(item, now);
            logClassification(i, item, decision);
            if (decision == 9) {
                requestInfo(item, now);
            } else if (decision == 13) {
                dispatchAction((byte) 1, (byte) 0, i, item, decision, now);
            }
        }
        if (!safe) return;
        for (int i = 0; i < items.length; i++) {
            ItemSlot item = items[i];
            if (item == null || item.template == null) continue;
            if (ItemClassifier.classifyUpgradeState(item) == 29) {
                dispatchAction((byte) 2, (byte) 0, i, item,
                        29, now);
            }
        }
    }

    /**
     * Skips items that already have info and allows at most one request per item every 5000 ms.
     * Example: last sent at 10000, a call at 14000 is skipped and one at 15001 sends. infoSent is
     * not set here.
     */
    private static void requestInfo(ItemSlot item, long now) {
        if (item == null || item.infoSent) return;
        if (now - item.lastInfoMillis <= 5000L) return;
        item.lastInfoMillis = now;
        infoRequestCount++;
        if (TraceLog.enabled) {
            TraceLog.log("event=INFO_REQ typeUI=" + item.uiType + " slot=" + item.uiSlot
                    + " " + describeItem(item));
        }
        ActionSender.instance().sendInfoRequest(item.uiType, item.uiSlot);
    }

    /**
     * Reallocates every ledger array only when the inventory length differs, which discards all
     * in-flight entries. Classification slots start at -1, so the first decision for each slot is
     * always logged.
     */
    private static void resizeSlots(int length) {
        if (slotActions != null && slotActions.length == length) return;
        slotItems = new ItemSlot[length];
        slotItemTypes = new short[length];
        slotActions = new byte[length];
        slotSources = new byte[length];
        slotSentMillis = new long[length];
        slotSeqs = new int[length];
        slotTimedOut = new boolean[length];
        classifiedDecision = new int[length];
        classifiedType = new int[length];
        for (int i = 0; i < length; i++) {
            classifiedDecision[i] = -1;
            classifiedType[i] = -1;
        }
    }

    /**
     * An entry is cleared as finished when its slot is past the inventory end or now holds a
     * different item reference. After 10 seconds it is flagged as timed out once but stays in
     * flight. The slot is then blocked until the item changes or an ack arrives.
     */
    private static void checkSlotAcks(ItemSlot[] items, long now) {
        if (slotActions == null) return;
        for (int i = 0; i < slotActions.length; i++) {
            if (slotActions[i] == 0) continue;
            if (i >= items.length || items[i] != slotItems[i]) {
                if (TraceLog.enabled) {
                    TraceLog.log("event=LEDGER_SLOT_CHANGED slot=" + i
                            + " seq=" + slotSeqs[i] + " action=" + slotActions[i]);
                }
                clearSlot(i);
            } else if (now - slotSentMillis[i] > 10000L && !slotTimedOut[i]) {
                slotTimedOut[i] = true;
                if (TraceLog.enabled) {
                    TraceLog.log("event=ACK_TIMEOUT slot=" + i
                            + " seq=" + slotSeqs[i] + " action=" + slotActions[i]
                            + " elapsed=" + (now - slotSentMillis[i]) + "ms");
                }
            }
        }
    }

    /**
     * Under the lock it checks that the slot index fits both the current inventory and the ledger.
     * It also checks that the slot still holds this exact item, that item.uiSlot agrees, and that
     * nothing is in flight there. Only then does it record the entry and send. A missing actor
     * throws inside the try and yields false. The send happens while the lock is held.
     */
    private static boolean dispatchAction(byte action, byte source, int invIndex,
                                          ItemSlot item, int decision, long now) {
        synchronized (lock) {
            if (item == null || slotActions == null) return false;
            ItemSlot[] myItems;
            try {
                myItems = Actor.current().items;
            } catch (Throwable t) {
                return false;
            }
            if (myItems == null || invIndex < 0
                    || invIndex >= myItems.length || invIndex >= slotActions.length) {
                return false;
            }
            if (myItems[invIndex] != item || item.uiSlot != invIndex) {
                if (TraceLog.enabled) {
                    TraceLog.log("event=SLOT_MISMATCH slot=" + invIndex
                            + " " + describeItem(item));
                }
                return false;
            }
            if (slotActions[invIndex] != 0) {
                if (TraceLog.enabled) {
                    TraceLog.log("event=IN_FLIGHT slot=" + invIndex
                            + " seq=" + slotSeqs[invIndex] + " " + describeItem(item));
                }
                return false;
            }

            int seq = ++sequenceCounter;
            slotItems[invIndex] = item;
            slotItemTypes[invIndex] = item.template != null ? item.template.id : 0;
            slotActions[invIndex] = action;
            slotSources[invIndex] = source;
            slotSentMillis[invIndex] = now;
            slotSeqs[invIndex] = seq;
            slotTimedOut[invIndex] = false;
            item.lastActionMillis = now;
            // These count requests, not acknowledgements. Any action other than 1 counts as a
            // sell.
            if (action == 1) dropCount++;
            else sellCount++;

            if (TraceLog.enabled) {
                String name = action == 1 ? "DROP_REQ" : "SELL_REQ";
                TraceLog.log("event=" + name + " slot=" + invIndex + " seq=" + seq
                        + " src=" + describeAction(source) + " d=" + ItemClassifier.codeName(decision)
                        + " " + describeItem(item));
            }
            if (action == 1) {
                ActionSender.instance().sendDrop(invIndex);
            } else {
                ActionSender.instance().sendSell(invIndex, 1);
            }
            return true;
        }
    }

    /**
     * A match needs the same action and the same item reference. A null item matches whatever is
     * recorded. An unmatched ack is logged and leaves the entry in flight. Returns false when
     * nothing is in flight at the index.
     */
    private static boolean handleAck(byte action, int invIndex, ItemSlot item) {
        synchronized (lock) {
            if (slotActions == null || invIndex < 0
                    || invIndex >= slotActions.length) return false;
            if (slotActions[invIndex] == 0) return false;
            boolean fromFilter = slotSources[invIndex] == 0;
            boolean matched = slotActions[invIndex] == action
                    && (item == null || slotItems[invIndex] == item);
            if (matched) {
                if (TraceLog.enabled) {
                    String name = action == 1 ? "DROP" : "SELL";
                    TraceLog.log("event=ACK_OK action=" + name + " slot=" + invIndex
                            + " seq=" + slotSeqs[invIndex]
                            + " src=" + describeAction(slotSources[invIndex]));
                }
                clearSlot(invIndex);
            } else if (TraceLog.enabled) {
                String name = action == 1 ? "DROP" : "SELL";
                TraceLog.log("event=ACK_UNMATCHED action=" + name + " slot=" + invIndex
                        + " seq=" + slotSeqs[invIndex] + " giu_inflight=true ledger_action="
                        + slotActions[invIndex]);
            }
            return fromFilter;
        }
    }

    /**
     * Action 0 marks the slot free. Classification log state is left alone, so duplicate CLASSIFY
     * lines stay suppressed.
     */
    private static void clearSlot(int index) {
        if (slotActions == null || index < 0 || index >= slotActions.length) return;
        slotItems[index] = null;
        slotItemTypes[index] = 0;
        slotActions[index] = 0;
        slotSources[index] = 0;
        slotSentMillis[index] = 0L;
        slotSeqs[index] = 0;
        slotTimedOut[index] = false;
    }

    /**
     * Slots with an in-flight entry are skipped. In VIP mode only items with info that are in
     * upgrade state 29 count, so pending drops never count. Non-VIP mode counts any special
     * classification. The caller must hold the lock.
     */
    private static boolean hasActionableItems(ItemSlot[] items, boolean vip, long now) {
        resizeSlots(items.length);
        checkSlotAcks(items, now);
        for (int i = 0; i < items.length; i++) {
            ItemSlot item = items[i];
            if (item == null || item.template == null) continue;
            if (slotActions != null && i < slotActions.length
                    && slotActions[i] != 0) continue;
            if (vip) {
                if (item.infoSent && ItemClassifier.classifyUpgradeState(item)
                        == 29) return true;
                continue;
            }
            if (ItemClassifier.isSpecialCode(ItemClassifier.classifyItem(item, now))) return true;
        }
        return false;
    }

    /**
     * Only filter-sourced entries are considered. An in-flight sell always blocks, and a drop
     * blocks only in VIP mode. A non-VIP return can therefore finish with drops still
     * unacknowledged.
     */
    private static boolean hasBlockingInFlight(boolean vip) {
        if (slotActions == null) return false;
        for (int i = 0; i < slotActions.length; i++) {
            if (slotActions[i] == 0
                    || slotSources[i] != 0) continue;
            if (slotActions[i] == 2) return true;
            if (vip && slotActions[i] == 1) return true;
        }
        return false;
    }

    /**
     * Logs only when a return was active, so repeated clears are silent. returnPending and
     * lastCheckMillis are left for resetSession to reset.
     */
    private static void clearReturn(String reason) {
        if (returnActive && TraceLog.enabled) {
            TraceLog.log("event=RETURN_CLEAR reason=" + reason + " " + describeContext());
        }
        returnActive = false;
        returnStartMillis = 0L;
        safeSinceMillis = 0L;
        infoSent = false;
    }

    /**
     * Acts only while the actor exists with hp at or below 0, at most once per 1000 ms.
     */
    private static void throttledRefresh() {
        Actor me = Actor.current();
        if (me == null || me.hp > 0) return;
        long now = System.currentTimeMillis();
        if (now - lastCheckMillis < 1000L) return;
        lastCheckMillis = now;
        AutoCombat.handleReviveWait(false);
    }

    private static void logSkip(int reason) {
        if (!TraceLog.enabled) return;
        long now = System.currentTimeMillis();
        // A repeated reason is suppressed for 5 seconds, while a different reason logs at once and
        // restarts the window. Example: 23 at 0 is logged, 23 at 3000 is suppressed, 24 at 3500 is
        // logged, and 23 at 4000 is logged.
        if (reason == lastSkipReason && now - lastSkipLogMillis < 5000L) return;
        lastSkipReason = reason;
        lastSkipLogMillis = now;
        TraceLog.log("event=SKIP reason=" + ItemClassifier.codeName(reason)
                + " " + describeContext());
    }

    private static void logClassification(int index, ItemSlot item, int decision) {
        if (!TraceLog.enabled) return;
        if (classifiedDecision == null || index < 0 || index >= classifiedDecision.length) return;
        int id = item != null && item.template != null ? item.template.id : -1;
        // Logs only when the decision or template id for a slot changes. A missing template is
        // recorded as -1.
        if (classifiedDecision[index] == decision && classifiedType[index] == id) return;
        classifiedDecision[index] = decision;
        classifiedType[index] = id;
        TraceLog.log("event=CLASSIFY slot=" + index + " d=" + ItemClassifier.codeName(decision)
                + " " + describeItem(item));
    }

    private static void logActionSkip(int index, ItemSlot item, int reason) {
        if (!TraceLog.enabled) return;
        TraceLog.log("event=ACTION_SKIP slot=" + index
                + " reason=" + ItemClassifier.codeName(reason)
                + " " + describeItem(item));
    }

    private static void logSummary(long now) {
        // With tracing off this returns early, so the counters are never reset and keep growing.
        if (!TraceLog.enabled) return;
        if (now - lastSummaryMillis < 5000L) return;
        lastSummaryMillis = now;
        TraceLog.log("event=SUMMARY scan=" + scanCount + " info=" + infoRequestCount
                + " drop=" + dropCount + " sell=" + sellCount
                + " keep=" + keepCount + " skip=" + skipCount
                + " err=" + errorCount + " " + describeContext());
        scanCount = 0;
        infoRequestCount = 0;
        dropCount = 0;
        sellCount = 0;
        keepCount = 0;
        skipCount = 0;
    }

    private static String describeItem(ItemSlot item) {
        // Missing template fields print as -1.
        if (item == null) return "item=null";
        StringBuffer sb = new StringBuffer();
        sb.append("id=").append(item.template != null ? item.template.id : -1);
        sb.append(" type=").append(item.template != null ? item.template.type : -1);
        sb.append(" up=").append(item.upgrade);
        sb.append(" lock=").append(item.locked ? 1 : 0);
        sb.append(" price=").append(item.price);
        sb.append(" info=").append(item.infoSent ? 1 : 0);
        sb.append(" keep=").append(item.keep ? 1 : 0);
        sb.append(" ui=").append(item.uiSlot);
        return sb.toString();
    }

    private static String describeOptions(ItemSlot item) {
        // Entries that are null or have a null value print as '?'.
        if (item == null || item.options == null || item.options.size() == 0) return "opts=[]";
        StringBuffer sb = new StringBuffer("opts=[");
        for (int i = 0; i < item.options.size(); i++) {
            if (i > 0) sb.append(',');
            IntPair pair = (IntPair) item.options.elementAt(i);
            if (pair != null && pair.value != null) sb.append(pair.value.first).append('/').append(pair.value.second);
            else sb.append('?');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Any exception becomes "ctx_err", so building the log context never throws into the caller.
     */
    private static String describeContext() {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("map=").append(Location.mapId);
            sb.append(" zone=").append(Location.zone);
            sb.append(" auto=").append(currentScreenName());
            sb.append(" free=").append(AppUtil.freeSlots());
            sb.append(" nhatDa=").append(Actor.autoPickUp ? 1 : 0);
            sb.append(" nhatTbi=").append(Actor.autoPickUpEquip ? 1 : 0);
            sb.append(" daLoc=0..3");
            return sb.toString();
        } catch (Throwable t) {
            return "ctx_err";
        }
    }

    /**
     * Returns the simple class name of the current task, or "null" when there is no task.
     */
    private static String currentScreenName() {
        AutoCombat task = AppUtil.currentTask;
        if (task == null) return "null";
        String name = task.getClass().getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : name;
    }

    /**
     * Any value other than 1 is labelled FILTER.
     */
    private static String describeAction(byte source) {
        return source == 1 ? "VPSK" : "FILTER";
    }
}
