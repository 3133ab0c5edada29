package app.ui;

/**
 * Static coordinator for bag filtering. It classifies each bag slot, sends drop or sell requests,
 * and tracks each request in a per-slot ledger until it is acked. It also runs a return session
 * that holds control until the bag is handled in a safe area. Modes run 0..3, and 2 means off.
 */
public final class FilterManager {
    private static final Object lock = new Object();

    private static volatile int mode = 2;
    private static volatile boolean active;
    private static volatile boolean returnPending;

    private static long safeStartTime;
    private static long safeReachedTime;
    private static long lastCheckTime;
    private static boolean safeLogged;

    /**
     * Parallel arrays indexed by bag slot, read and written under lock. slotActions 0 means no
     * request in flight, 1 means drop and 2 means sell. slotSources 0 marks a request from the
     * filter scan, and 1 marks one from requestDrop. resizeLedger reallocates all of them
     * together.
     */
    private static BagSlot[] slotItems;
    private static short[] slotItemIds;
    private static byte[] slotActions;
    private static byte[] slotSources;
    private static long[] slotSentTimes;
    private static int[] slotSeqs;
    private static boolean[] slotTimedOut;
    private static int[] slotLoggedClass;
    private static int[] slotLoggedItemType;

    /**
     * Remembers the last skip code logged so the same code is not logged again within 5s.
     */
    private static int lastSkipCode = -1;
    private static int lastSkipCodeUnused = -1;
    private static long lastSkipLogTime;
    private static int scanCount;
    private static int infoCount;
    private static long lastSummaryTime;
    private static int dropCount;
    private static int sellCount;
    private static int keepCount;
    private static int skipCount;
    private static int errorCount;
    /**
     * Increments once per sent request and is never reset; it only ties request, ack and timeout
     * log lines together.
     */
    private static int ledgerSeq;

    public static int getMode() {
        return mode;
    }

    public static boolean isValidMode(int value) {
        return value >= 0 && value <= 3;
    }

    public static String modeLabel(int value) {
        switch (value) {
            case 0:
                return "Vứt tại chỗ";
            case 1:
                return "Bán ở trường/làng";
            case 2:
                return "Tắt lọc đồ";
            case 3:
                return "Vứt 5 yên/Bán nhiều yên";
            default:
                return "Tắt lọc đồ";
        }
    }

    public static String currentModeLabel() {
        return modeLabel(mode);
    }

    public static String getModeLabel() {
        switch (mode) {
            case 0:
                return "Vứt tại chỗ";
            case 1:
                return "Bán ở trường/làng";
            case 2:
                return "Tắt";
            case 3:
                return "Lọc vip";
            default:
                return "Tắt";
        }
    }

    /**
     * A stored mode is accepted only when the schema marker is 1 and the value is 0..3. Otherwise
     * the mode falls back to 2 (off) and both keys are rewritten, so the next load accepts them.
     */
    public static void loadConfig() {
        int rawMode = SettingsStore.getInt("filterMode");
        int rawSchema = SettingsStore.getInt("filterModeSchema");
        if (rawSchema != 1 || !isValidMode(rawMode)) {
            mode = 2;
            SettingsStore.put("filterMode", 2);
            SettingsStore.put("filterModeSchema", 1);
        } else {
            mode = rawMode;
        }
        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=CONFIG_LOAD rawMode="
                    + rawMode + " rawSchema=" + rawSchema + " mode=" + mode);
        }
    }

    /**
     * Out-of-range values become 2. Modes 0 and 2 are not run modes, so switching to them ends any
     * return session.
     */
    public static void setMode(int newMode) {
        if (!isValidMode(newMode)) {
            newMode = 2;
        }
        int oldMode = mode;
        mode = newMode;
        if (!isRunMode(newMode)) {
            clearReturnState("MODE_CHANGE");
        }
        SettingsStore.put("filterMode", newMode);
        SettingsStore.put("filterModeSchema", 1);
        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=CONFIG_CHANGE old=" + oldMode
                    + " new=" + newMode + " label=" + modeLabel(newMode));
        }
    }

    public static boolean isInSafeArea() {
        return WorldMap.isGateNode(WorldMap.currentMapId)
                || WorldMap.isCityNode(WorldMap.currentMapId);
    }

    /**
     * Only modes 0 and 1 scan here; mode 3 scans only through runVipFilter.
     */
    public static void runAutoFilter() {
        int currentMode = mode;
        if (currentMode == 0
                || currentMode == 1) {
            runSlots(false);
        }
    }

    public static void runVipFilter() {
        if (mode == 3) {
            runSlots(true);
        }
    }

    /**
     * Returns true while the filter still wants control of the bot. A dead player during a fresh
     * session keeps control and gets a throttled zone reload. returnPending is cleared on the
     * first tick with a living player, so that wait happens once per session.
     */
    public static boolean runTick() {
        // Bot có thể ngồi chết bên ngoài lúc filter vẫn còn sở hữu recover state.
        if (returnPending) {
            GameCharacter player = GameCharacter.current();
            if (player != null && player.hp <= 0) {
                requestRefresh();
                return true;
            }
            returnPending = false;
        }

        if (!active) {
            return false;
        }

        int currentMode = mode;
        // The session ends as soon as the mode leaves 1 or 3, or a blocking task or busy state
        // appears.
        if (!isRunMode(currentMode) || getBlockReason() != -1) {
            clearReturnState("MODE_OR_GUARD");
            return false;
        }

        if (currentMode == 3
                && !(BotActions.currentTask instanceof AssistBot2)) {
            clearReturnState("NOT_TANSAT");
            return false;
        }

        if (!isInSafeArea()) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Zero means the safe area has not been reached yet. The first tick inside it starts the
        // 30s window.
        if (safeReachedTime == 0) {
            safeReachedTime = now;
            if (!safeLogged) {
                safeLogged = true;
                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=RETURN_AT_SAFE " + describeContext());
                }
            }
        }

        // Gives up 30s after arriving, even if ledger entries are still open.
        if (now - safeReachedTime > 30000L) {
            clearReturnState("TIMEOUT");
            return false;
        }

        boolean vip = currentMode == 3;
        runSlots(vip);

        GameCharacter player = GameCharacter.current();
        BagSlot[] bag = player != null ? player.bag : null;
        if (bag != null) {
            // The session stays open while any slot still needs an action, or while a filter
            // request that holds the session is unacked.
            synchronized (lock) {
                resizeLedger(bag.length);
                if (hasPendingAction(bag, vip, now) || hasUnackedAction(vip)) {
                    // Ledger chưa đóng thì vẫn phải filter chạy để xử lý ACK timeout/changed.
                    return true;
                }
            }
        }

        clearReturnState("DONE");
        return false;
    }

    /**
     * While active, this returns true unless a living player has stayed outside the safe area for
     * more than 30s since the start. A dead player never times out here. A new session needs a run
     * mode, no block, AssistBot2 for mode 3, a living player with a bag, a map that is neither
     * safe nor travel, at most 4 free slots, and at least one slot needing action.
     */
    public static boolean tryStartSession() {
        if (active) {
            GameCharacter player = GameCharacter.current();
            if (player != null && player.hp > 0 && !isInSafeArea()) {
                if (System.currentTimeMillis() - safeStartTime > 30000L) {
                    clearReturnState("TIMEOUT_OUTSIDE_SAFE");
                    return false;
                }
            }
            return true;
        }

        int currentMode = mode;
        if (!isRunMode(currentMode) || getBlockReason() != -1) {
            return false;
        }
        if (currentMode == 3
                && !(BotActions.currentTask instanceof AssistBot2)) {
            return false;
        }

        GameCharacter player = GameCharacter.current();
        if (player == null) {
            return false;
        }
        BagSlot[] bag = player.bag;
        if (bag == null || player.hp <= 0) {
            return false;
        }
        // Starting inside a safe area or on a travel node is refused, because the session exists
        // to walk back to one.
        if (isInSafeArea() || WorldMap.isTravelNode(WorldMap.currentMapId)) {
            return false;
        }
        if (BotActions.countFreeSlots() > 4) {
            return false;
        }

        long now = System.currentTimeMillis();
        boolean vip = currentMode == 3;
        synchronized (lock) {
            resizeLedger(bag.length);
            if (!hasPendingAction(bag, vip, now)) {
                return false;
            }
        }

        // returnPending lets runTick handle a death before the active checks run.
        active = true;
        safeStartTime = now;
        safeReachedTime = 0;
        lastCheckTime = 0;
        returnPending = true;
        safeLogged = false;
        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=RETURN_START mode=" + currentMode
                    + " free=" + BotActions.countFreeSlots() + " " + describeContext());
        }
        CombatController.recoverPosition();
        requestRefresh();
        return true;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Drops requested from outside carry source 1 and code 2. The ledger is sized first, and
     * sendSlotRequest rechecks the slot under lock.
     */
    public static boolean requestDrop(int slot, BagSlot item) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            GameCharacter player = GameCharacter.current();
            if (player == null || player.bag == null) {
                return false;
            }
            resizeLedger(player.bag.length);
        }
        return sendSlotRequest((byte) 1, (byte) 1,
                slot, item, 2, now);
    }

    public static void logInfoAck(int typeUi, int slot, BagSlot item) {
        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=INFO_ACK typeUI=" + typeUi
                    + " slot=" + slot + " " + describeItem(item) + " " + describeOptions(item));
        }
    }

    /**
     * ackDrop and ackSell return whether the in-flight entry came from the filter (source 0). They
     * return false when no entry exists.
     */
    public static void ackDrop(int slot, BagSlot item) {
        ackSlot((byte) 1, slot, item);
    }

    public static boolean ackSell(int slot, BagSlot item) {
        return ackSlot((byte) 2, slot, item);
    }

    /**
     * Ends the session and empties every ledger entry, including unacked ones. Later acks for them
     * then return false.
     */
    public static void resetSession(String reason) {
        synchronized (lock) {
            clearReturnState("SESSION_" + reason);
            returnPending = false;
            lastCheckTime = 0;
            if (slotActions != null) {
                for (int i = 0; i < slotActions.length; i++) {
                    clearSlot(i);
                }
            }
        }
        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=RESET_SESSION reason=" + reason);
        }
    }

    /**
     * Returns -1 when nothing blocks. Otherwise it returns a code that ItemFilter.getCodeName can
     * name.
     */
    static int getBlockReason() {
        if (BotActions.currentTask instanceof ScanHandler) {
            return 23;
        }
        if (BotActions.isBusyState()) {
            return 24;
        }
        return -1;
    }

    private static boolean isRunMode(int value) {
        return value == 1
                || value == 3;
    }

    /**
     * Any Throwable from a scan is counted in errorCount and logged, so a failed pass never
     * reaches the caller. reconcileLedger runs first so entries for changed slots are freed before
     * scanning.
     */
    private static void runSlots(boolean vip) {
        try {
            int blockReason = getBlockReason();
            if (blockReason != -1) {
                logSkip(blockReason);
                return;
            }
            GameCharacter player = GameCharacter.current();
            if (player == null) {
                return;
            }
            BagSlot[] bag = player.bag;
            if (bag == null) {
                return;
            }

            long now = System.currentTimeMillis();
            boolean inSafe = isInSafeArea();
            synchronized (lock) {
                resizeLedger(bag.length);
                reconcileLedger(bag, now);
            }

            if (vip) {
                scanVipSlots(bag, inSafe, now);
            } else {
                scanSlots(bag, inSafe, now);
            }
            logSummary(now);
        } catch (Throwable e) {
            errorCount++;
            if (DebugLog2.logLocdo) {
                DebugLog2.logLocdo("event=ERROR " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Check order matters. Skip statuses are marked keep, status 9 asks for item info, and
     * statuses failing isKeptStatus are counted and ignored. The remaining items are sold in mode
     * 1, but only in a safe area. In other modes they are dropped unless locked.
     */
    private static void scanSlots(BagSlot[] bag, boolean inSafe, long now) {
        int currentMode = mode;
        for (int i = 0; i < bag.length; i++) {
            BagSlot item = bag[i];
            if (item == null || item.info == null) {
                continue;
            }
            scanCount++;

            int status = ItemFilter.classifyItem(item, now);
            logClassify(i, item, status);
            if (ItemFilter.isSkipStatus(status)) {
                item.keep = true;
                keepCount++;
                continue;
            }
            // Status 9: item details have not arrived yet
            if (status == 9) {
                requestInfo(item, now);
                continue;
            }
            if (!ItemFilter.isKeptStatus(status)) {
                skipCount++;
                continue;
            }
            if (currentMode == 1) {
                if (!inSafe) {
                    logSkip(21);
                } else {
                    sendSlotRequest((byte) 2, (byte) 0,
                            i, item, status, now);
                }
            } else {
                if (item.locked) {
                    logActionSkip(i, item, 22);
                    continue;
                }
                sendSlotRequest((byte) 1, (byte) 0,
                        i, item, status, now);
            }
        }
    }

    /**
     * The first pass drops code 13 anywhere. The second pass sells upgrade status 29, and only in
     * a safe area. Nothing runs unless the current task is AssistBot2.
     */
    private static void scanVipSlots(BagSlot[] bag, boolean inSafe, long now) {
        if (!(BotActions.currentTask instanceof AssistBot2)) {
            logSkip(25);
            return;
        }

        for (int i = 0; i < bag.length; i++) {
            BagSlot item = bag[i];
            if (item == null || item.info == null) {
                continue;
            }
            scanCount++;
            int code = ItemFilter.classifyForMode(item, now);
            logClassify(i, item, code);
            if (code == 9) {
                requestInfo(item, now);
            } else if (code == 13) {
                sendSlotRequest((byte) 1, (byte) 0,
                        i, item, code, now);
            }
        }

        if (!inSafe) {
            return;
        }
        for (int i = 0; i < bag.length; i++) {
            BagSlot item = bag[i];
            if (item == null || item.info == null) {
                continue;
            }
            if (ItemFilter.classifyUpgradeStatus(item) == 29) {
                sendSlotRequest((byte) 2, (byte) 0,
                        i, item, 29, now);
            }
        }
    }

    /**
     * Asks at most once every 5s per item, and never once the item is classified.
     */
    private static void requestInfo(BagSlot item, long now) {
        if (item == null || item.classified) {
            return;
        }
        if (now - item.infoReqTime <= 5000L) {
            return;
        }
        item.infoReqTime = now;
        infoCount++;
        if (DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=INFO_REQ typeUI=" + item.typeUi
                    + " slot=" + item.uiSlot + " " + describeItem(item));
        }
        PacketSender.getInstance().sendInfoRequest(item.typeUi, item.uiSlot);
    }

    /**
     * Any size change discards every entry, including in-flight ones. Log caches restart at -1 so
     * the first classification of each slot is logged.
     */
    private static void resizeLedger(int size) {
        if (slotActions != null && slotActions.length == size) {
            return;
        }
        slotItems = new BagSlot[size];
        slotItemIds = new short[size];
        slotActions = new byte[size];
        slotSources = new byte[size];
        slotSentTimes = new long[size];
        slotSeqs = new int[size];
        slotTimedOut = new boolean[size];
        slotLoggedClass = new int[size];
        slotLoggedItemType = new int[size];
        for (int idx = 0; idx < size; idx++) {
            slotLoggedClass[idx] = -1;
            slotLoggedItemType[idx] = -1;
        }
    }

    /**
     * An entry is freed when its slot is past the bag end or now holds a different object; the
     * check is by identity. A timeout is only flagged and logged once after 10s. The entry stays
     * in flight until an ack or a slot change.
     */
    private static void reconcileLedger(BagSlot[] bag, long now) {
        if (slotActions == null) {
            return;
        }
        for (int i = 0; i < slotActions.length; i++) {
            if (slotActions[i] == 0) {
                continue;
            }
            if (i >= bag.length || bag[i] != slotItems[i]) {
                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=LEDGER_SLOT_CHANGED slot=" + i
                            + " seq=" + slotSeqs[i] + " action=" + slotActions[i]);
                }
                clearSlot(i);
                continue;
            }
            if (now - slotSentTimes[i] > 10000L
                    && !slotTimedOut[i]) {
                slotTimedOut[i] = true;
                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=ACK_TIMEOUT slot=" + i
                            + " seq=" + slotSeqs[i] + " action=" + slotActions[i]
                            + " elapsed=" + (now - slotSentTimes[i]) + "ms");
                }
            }
        }
    }

    /**
     * At most one request per slot can be in flight. The call is refused when the slot holds a
     * different object, the item's uiSlot differs, or an entry already exists. A missing player
     * makes the bag lookup throw, which is caught and returns false.
     */
    private static boolean sendSlotRequest(byte action, byte source, int slot, BagSlot item,
                                           int code, long now) {
        synchronized (lock) {
            if (item == null || slotActions == null) {
                return false;
            }
            BagSlot[] bag;
            try {
                bag = GameCharacter.current().bag;
            } catch (Throwable e) {
                return false;
            }
            if (bag == null || slot < 0 || slot >= bag.length || slot >= slotActions.length) {
                return false;
            }
            if (bag[slot] != item || item.uiSlot != slot) {
                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=SLOT_MISMATCH slot=" + slot + " " + describeItem(item));
                }
                return false;
            }
            if (slotActions[slot] != 0) {
                if (DebugLog2.logLocdo) {
                    DebugLog2.logLocdo("event=IN_FLIGHT slot=" + slot
                            + " seq=" + slotSeqs[slot] + " " + describeItem(item));
                }
                return false;
            }

            int seq = ++ledgerSeq;
            slotItems[slot] = item;
            // An item without info is recorded with id 0.
            slotItemIds[slot] = item.info != null ? item.info.id : 0;
            slotActions[slot] = action;
            slotSources[slot] = source;
            slotSentTimes[slot] = now;
            slotSeqs[slot] = seq;
            slotTimedOut[slot] = false;
            item.actionTime = now;

            if (action == 1) {
                dropCount++;
            } else {
                sellCount++;
            }
            if (DebugLog2.logLocdo) {
                String label = action == 1 ? "DROP_REQ" : "SELL_REQ";
                DebugLog2.logLocdo("event=" + label + " slot=" + slot + " seq=" + seq
                        + " src=" + describeAction(source) + " d=" + ItemFilter.getCodeName(code)
                        + " " + describeItem(item));
            }

            if (action == 1) {
                PacketSender.getInstance().sendDrop(slot);
            } else {
                // Sells one unit per request.
                PacketSender.getInstance().sendSell(slot, 1);
            }
            return true;
        }
    }

    /**
     * A null item matches whatever the slot holds. On a mismatch the entry stays in flight, and
     * the source flag is still returned.
     */
    private static boolean ackSlot(byte action, int slot, BagSlot item) {
        synchronized (lock) {
            if (slotActions == null || slot < 0 || slot >= slotActions.length) {
                return false;
            }
            if (slotActions[slot] == 0) {
                return false;
            }

            boolean fromFilter = slotSources[slot] == 0;
            boolean matched = slotActions[slot] == action && (item == null || slotItems[slot] == item);
            if (matched) {
                if (DebugLog2.logLocdo) {
                    String label = action == 1 ? "DROP" : "SELL";
                    DebugLog2.logLocdo("event=ACK_OK action=" + label + " slot=" + slot
                            + " seq=" + slotSeqs[slot] + " src=" + describeAction(slotSources[slot]));
                }
                clearSlot(slot);
            } else if (DebugLog2.logLocdo) {
                String label = action == 1 ? "DROP" : "SELL";
                DebugLog2.logLocdo("event=ACK_UNMATCHED action=" + label + " slot=" + slot
                        + " seq=" + slotSeqs[slot] + " giu_inflight=true ledger_action="
                        + slotActions[slot]);
            }
            return fromFilter;
        }
    }

    private static void clearSlot(int slot) {
        if (slotActions == null || slot < 0 || slot >= slotActions.length) {
            return;
        }
        slotItems[slot] = null;
        slotItemIds[slot] = 0;
        slotActions[slot] = 0;
        slotSources[slot] = 0;
        slotSentTimes[slot] = 0;
        slotSeqs[slot] = 0;
        slotTimedOut[slot] = false;
    }

    /**
     * Callers hold lock. Slots with an entry in flight are not counted again. In vip mode only
     * classified items with upgrade status 29 count, so code 13 drops never hold or start a
     * session.
     */
    private static boolean hasPendingAction(BagSlot[] bag, boolean vip, long now) {
        resizeLedger(bag.length);
        reconcileLedger(bag, now);
        for (int i = 0; i < bag.length; i++) {
            BagSlot item = bag[i];
            if (item == null || item.info == null
                    || slotActions != null && i < slotActions.length
                    && slotActions[i] != 0) {
                continue;
            }
            if (vip) {
                if (item.classified
                        && ItemFilter.classifyUpgradeStatus(item) == 29) {
                    return true;
                }
                continue;
            }
            if (ItemFilter.isKeptStatus(ItemFilter.classifyItem(item, now))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only filter-sourced entries count. Sells always count, but drops count only in vip mode.
     */
    private static boolean hasUnackedAction(boolean vip) {
        if (slotActions == null) {
            return false;
        }
        for (int i = 0; i < slotActions.length; i++) {
            if (slotActions[i] == 0
                    || slotSources[i] != 0) {
                continue;
            }
            if (slotActions[i] == 2) {
                return true;
            }
            if (vip && slotActions[i] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves returnPending and the ledger untouched.
     */
    private static void clearReturnState(String reason) {
        if (active && DebugLog2.logLocdo) {
            DebugLog2.logLocdo("event=RETURN_CLEAR reason=" + reason
                    + " " + describeContext());
        }
        active = false;
        safeStartTime = 0;
        safeReachedTime = 0;
        safeLogged = false;
    }

    /**
     * Acts only for a dead player, and at most once per 1000ms.
     */
    private static void requestRefresh() {
        GameCharacter player = GameCharacter.current();
        if (player == null || player.hp > 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < 1000L) {
            return;
        }
        lastCheckTime = now;
        CombatController.handleZoneLoad(false);
    }

    /**
     * A repeat of the same code within 5s is dropped, but a different code logs at once.
     */
    private static void logSkip(int code) {
        if (!DebugLog2.logLocdo) {
            return;
        }
        long now = System.currentTimeMillis();
        if (code == lastSkipCode
                && now - lastSkipLogTime < 5000L) {
            return;
        }
        lastSkipCode = code;
        lastSkipLogTime = now;
        DebugLog2.logLocdo("event=SKIP reason=" + ItemFilter.getCodeName(code)
                + " " + describeContext());
    }

    /**
     * Logs only when the code or item id recorded for the slot changes, so steady slots stay quiet
     * each scan.
     */
    private static void logClassify(int slot, BagSlot item, int code) {
        if (!DebugLog2.logLocdo) {
            return;
        }
        if (slotLoggedClass == null || slot < 0 || slot >= slotLoggedClass.length) {
            return;
        }
        short itemId = item != null && item.info != null ? item.info.id : -1;
        if (slotLoggedClass[slot] == code && slotLoggedItemType[slot] == itemId) {
            return;
        }
        slotLoggedClass[slot] = code;
        slotLoggedItemType[slot] = itemId;
        DebugLog2.logLocdo("event=CLASSIFY slot=" + slot + " d=" + ItemFilter.getCodeName(code)
                + " " + describeItem(item));
    }

    private static void logActionSkip(int slot, BagSlot item, int code) {
        if (!DebugLog2.logLocdo) {
            return;
        }
        DebugLog2.logLocdo("event=ACTION_SKIP slot=" + slot
                + " reason=" + ItemFilter.getCodeName(code) + " " + describeItem(item));
    }

    /**
     * Counters cover the last 5s window and reset after each summary. errorCount is not reset, so
     * it is cumulative.
     */
    private static void logSummary(long now) {
        if (!DebugLog2.logLocdo) {
            return;
        }
        if (now - lastSummaryTime < 5000L) {
            return;
        }
        lastSummaryTime = now;
        DebugLog2.logLocdo("event=SUMMARY scan=" + scanCount + " info=" + infoCount
                + " drop=" + dropCount + " sell=" + sellCount + " keep=" + keepCount
                + " skip=" + skipCount + " err=" + errorCount + " " + describeContext());
        scanCount = 0;
        infoCount = 0;
        dropCount = 0;
        sellCount = 0;
        keepCount = 0;
        skipCount = 0;
    }

    private static String describeItem(BagSlot item) {
        if (item == null) {
            return "item=null";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("id=").append(item.info != null ? item.info.id : -1);
        buffer.append(" type=").append(item.info != null ? item.info.type : -1);
        buffer.append(" up=").append(item.upgrade);
        buffer.append(" lock=").append(item.locked ? 1 : 0);
        buffer.append(" price=").append(item.price);
        buffer.append(" info=").append(item.classified ? 1 : 0);
        buffer.append(" keep=").append(item.keep ? 1 : 0);
        buffer.append(" ui=").append(item.uiSlot);
        return buffer.toString();
    }

    private static String describeOptions(BagSlot item) {
        if (item == null || item.options == null || item.options.size() == 0) {
            return "opts=[]";
        }
        StringBuffer buffer = new StringBuffer("opts=[");
        for (int i = 0; i < item.options.size(); i++) {
            if (i > 0) {
                buffer.append(',');
            }
            ItemOption option = (ItemOption) item.options.elementAt(i);
            if (option != null && option.pair != null) {
                buffer.append(option.pair.first).append('/').append(option.pair.second);
            } else {
                buffer.append('?');
            }
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Catches everything so building a log line never throws into the caller.
     */
    private static String describeContext() {
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append("map=").append(WorldMap.currentMapId);
            buffer.append(" zone=").append(WorldMap.mapRegion);
            buffer.append(" auto=").append(describeCurrentMode());
            buffer.append(" free=").append(BotActions.countFreeSlots());
            buffer.append(" nhatDa=").append(GameCharacter.pickupMisc ? 1 : 0);
            buffer.append(" nhatTbi=").append(GameCharacter.pickupEquip ? 1 : 0);
            buffer.append(" daLoc=0..3");
            return buffer.toString();
        } catch (Throwable e) {
            return "ctx_err";
        }
    }

    private static String describeCurrentMode() {
        CombatController task = BotActions.currentTask;
        if (task == null) {
            return "null";
        }
        String name = task.getClass().getName();
        int lastIndexOf = name.lastIndexOf('.');
        return lastIndexOf >= 0 ? name.substring(lastIndexOf + 1) : name;
    }

    private static String describeAction(byte action) {
        return action == 1 ? "VPSK" : "FILTER";
    }
}
