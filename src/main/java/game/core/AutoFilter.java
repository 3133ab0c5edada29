/*
 * Automatically drops or sells bag items according to a stored mode from 0 to 3, driven by tick
 * calls and by a return-to-safe-area flow. runCycle scans the player's item array, classifies each
 * item through SellRules and sends drop or sell requests through ActionSender. Each request is
 * recorded in a per-slot ledger under one shared lock, so a slot has at most one action in flight
 * until acknowledgeDrop or acknowledgeSell clears it. tryStart begins a return when the bag is
 * nearly full and a candidate exists. runPending then keeps running cycles inside a gate or portal
 * map until nothing sellable or unacknowledged remains, or 30 s pass. All state is static.
 */
package game.core;

public final class AutoFilter {
	
	/**
	 * Guards the ledger arrays and seqCounter; sendRequest, ackAction, resetSession and the
	 * ensureLedger/checkLedger calls all synchronize on it, while the counters and flags are read
	 * without it.
	 */
	private static final Object lock = new Object();
	
	// ── configuration ──
	
	private static volatile int mode = 2;
	/**
	 * True from a successful tryStart until clearSafeReturn; while set, tryStart reports true
	 * without rechecking candidates.
	 */
	private static volatile boolean active;
	/**
	 * Set by tryStart; runPending keeps returning true while it is set and the player is dead, and
	 * drops it once the player is alive.
	 */
	private static volatile boolean returnPending;
	private static long safeStartTime;
	/**
	 * Zero means the safe area has not been reached yet in this return; runPending stamps it on
	 * arrival and abandons the return 30 s later.
	 */
	private static long safeSince;
	/**
	 * Throttles refreshAutomation to one call per second.
	 */
	private static long lastCheck;
	private static boolean infoLogged;
	
	// ── ledger ──
	
	private static Item2[] slotItems;
	private static short[] slotTypes;
	private static byte[] slotActions; // 0 none, 1 drop, 2 sell
	private static byte[] slotSources; // 0 filter, 1 vpsk
	private static long[] slotSentTime;
	/**
	 * Values come from seqCounter, so they rise with each request and are used only to match log
	 * lines.
	 */
	private static int[] slotSeq;
	/**
	 * Set once after 10 s without an acknowledgement so the timeout is logged a single time; the
	 * entry itself stays in flight.
	 */
	private static boolean[] slotTimedOut;
	/**
	 * Start at -1 so the first classification of each slot is logged.
	 */
	private static int[] lastClass; // last logged decision per slot
	private static int[] lastClassType;
	/**
	 * Together with lastSkipLog, suppresses repeats of the same skip reason within 5 s.
	 */
	private static int lastSkipReason = -1;
	private static int lastGuard = -1;
	private static long lastSkipLog;
	
	// ── counters for the periodic summary ──
	
	private static int scanCount;
	private static int infoCount;
	private static int dropCount;
	private static int sellCount;
	private static int keepCount;
	private static int skipCount;
	private static int errorCount;
	private static long lastSummary;
	private static int seqCounter;
	
	// ── accessors ──
	
	public static int getMode() {
		return mode;
	}
	
	/**
	 * Callers replace anything outside 0..3 with 2.
	 */
	public static boolean isValidMode(int m) {
		return m >= 0 && m <= 3;
	}
	
	/**
	 * An unknown mode falls back to mode 2's label by recursion.
	 */
	public static String labelFor(int m) {
		switch (m) {
			case 0:     return "Vứt tại chỗ";
			case 1:     return "Bán ở trường/làng";
			case 2:     return "Tắt lọc đồ";
			case 3:     return "Vứt 5 yên/Bán nhiều yên";
			default:    return labelFor(2);
		}
	}
	
	public static String currentLabel() {
		return labelFor(mode);
	}
	
	/**
	 * Shorter names than labelFor for modes 2 and 3; unknown values get the same text as mode 2.
	 */
	public static String currentModeName() {
		switch (mode) {
			case 0:     return "Vứt tại chỗ";
			case 1:     return "Bán ở trường/làng";
			case 2:     return "Tắt";
			case 3:     return "Lọc vip";
			default:    return "Tắt";
		}
	}
	
	// ── storage ──
	
	public static void loadConfig() {
		int rawMode = RecordStore2.readInt("filterMode");
		int rawSchema = RecordStore2.readInt("filterModeSchema");
		if (rawSchema == 1 && isValidMode(rawMode)) {
			mode = rawMode;
		} else {
			// old or broken setting: fall back to "off"
			mode = 2;
			RecordStore2.writeInt("filterMode", 2);
			RecordStore2.writeInt("filterModeSchema", 1);
		}
		if (Trace.logLocdo) Trace.logLocdoLine("event=CONFIG_LOAD rawMode=" + rawMode + " rawSchema=" + rawSchema + " mode=" + mode);
	}
	
	/**
	 * Switching to a non-selling mode (0 or 2) cancels any return in progress, because only modes
	 * 1 and 3 use the return flow. Writing schema 1 here keeps loadConfig from discarding the
	 * value.
	 */
	public static void setMode(int newMode) {
		if (!isValidMode(newMode)) newMode = 2;
		int oldMode = mode;
		mode = newMode;
		if (!isSellMode(newMode)) clearSafeReturn("MODE_CHANGE");
		RecordStore2.writeInt("filterMode", newMode);
		RecordStore2.writeInt("filterModeSchema", 1);
		if (Trace.logLocdo) Trace.logLocdoLine("event=CONFIG_CHANGE old=" + oldMode + " new=" + newMode + " label=" + labelFor(newMode));
	}
	
	// ── scheduler ──
	
	public static boolean inSafeArea() {
		return MapManager.isGateMap(MapManager.mapId) || MapManager.isPortalMap(MapManager.mapId);
	}
	
	/**
	 * Mode 2 runs no cycle, since neither this method nor tickVipMode accepts it.
	 */
	public static void tickLowModes() {
		int m = mode;
		if (m != 0 && m != 1) return;
		runCycle(false);
	}
	
	public static void tickVipMode() {
		if (mode != 3) return;
		runCycle(true);
	}
	
	/**
	 * Returns true while the caller should stay in the return flow. A dead player holds the flow
	 * and only pokes the automation. Otherwise the mode, guards and bot type are rechecked, cycles
	 * run only inside a safe area, and the flow stays open while candidates or unacknowledged
	 * filter actions remain.
	 */
	public static boolean runPending() {
		if (returnPending) {
			Player p = Player.current();
			if (p != null && p.hp <= 0) {
				refreshAutomation();
				return true;
			}
			returnPending = false;
		}
		
		if (!active) return false;
		
		int m = mode;
		if (!isSellMode(m) || blockReason() != -1) {
			clearSafeReturn("MODE_OR_GUARD");
			return false;
		}
		if (m == 3 && !(BotHelper.bot instanceof ResumeAttack)) {
			clearSafeReturn("NOT_TANSAT");
			return false;
		}
		
		// Outside the safe area the return stays active; tryStart cancels it once the player has
		// been alive outside for 30 s since the start.
		if (!inSafeArea()) return false;
		
		long now = System.currentTimeMillis();
		if (safeSince == 0) {
			safeSince = now;
			if (!infoLogged) {
				infoLogged = true;
				if (Trace.logLocdo) Trace.logLocdoLine("event=RETURN_AT_SAFE " + describeContext());
			}
		}
		
		// For example safeSince 1000 and now 31001 gives 30001 > 30000, so the return is cleared.
		if (now - safeSince > 30000L) {
			clearSafeReturn("TIMEOUT");
			return false;
		}
		
		boolean vip = m == 3;
		runCycle(vip);
		
		// Keep the pending return until the ledger drains.
		Player p = Player.current();
		Item2[] items = p != null ? p.items : null;
		
		if (items != null) {
			synchronized (lock) {
				ensureLedger(items.length);
				// canStart skips in-flight slots, so sells still awaiting acknowledgement are
				// covered by hasUnackedCritical instead.
				if (canStart(items, vip, now) || hasUnackedCritical(vip)) return true;
			}
		}
		
		clearSafeReturn("DONE");
		return false;
	}
	
	/**
	 * While active, returns true unless the player is alive, outside the safe area and 30 s past
	 * the start. Otherwise it starts a return only in a sell mode with no guard, a live player
	 * outside safe and special maps, at most 4 free slots and a candidate found by canStart.
	 */
	public static boolean tryStart() {
		if (active) {
			Player p = Player.current();
			if (p != null && p.hp > 0 && !inSafeArea() && System.currentTimeMillis() - safeStartTime > 30000L) {
				clearSafeReturn("TIMEOUT_OUTSIDE_SAFE");
				return false;
			}
			return true;
		}
		
		int m = mode;
		if (!isSellMode(m)) return false;
		if (blockReason() != -1) return false;
		if (m == 3 && !(BotHelper.bot instanceof ResumeAttack)) return false;
		
		Player p = Player.current();
		if (p == null) return false;
		Item2[] items = p.items;
		if (items == null || p.hp <= 0) return false;
		if (inSafeArea() || MapManager.isSpecialRange(MapManager.mapId)) return false;
		// only start a return once few free bag slots remain
		if (BotHelper.freeSlotCount() > 4) return false;
		
		long now = System.currentTimeMillis();
		boolean vip = m == 3;
		synchronized (lock) {
			ensureLedger(items.length);
			if (!canStart(items, vip, now)) return false;
		}
		
		active = true;
		safeStartTime = now;
		// Zero so runPending stamps the arrival time itself.
		safeSince = 0;
		lastCheck = 0;
		returnPending = true;
		infoLogged = false;
		
		if (Trace.logLocdo) Trace.logLocdoLine("event=RETURN_START mode=" + m + " free=" + BotHelper.freeSlotCount() + " " + describeContext());
		
		CombatBot.waitForZone();
		refreshAutomation();
		return true;
	}
	
	public static boolean isActive() {
		return active;
	}
	
	/**
	 * Marks the request with source 1, which hasUnackedCritical ignores; decision 2 is used only
	 * for the log text. sendRequest takes the lock again and rechecks the slot.
	 */
	public static boolean requestDrop(int slot, Item2 item) {
		long now = System.currentTimeMillis();
		synchronized (lock) {
			Player p = Player.current();
			if (p == null || p.items == null) return false;
			ensureLedger(p.items.length);
		}
		return sendRequest((byte) 1, (byte) 1, slot, item, 2, now);
	}
	
	// ── hooks ──
	
	public static void logInfoAck(int typeUI, int netSlot, Item2 it) {
		if (Trace.logLocdo) Trace.logLocdoLine("event=INFO_ACK typeUI=" + typeUI + " slot=" + netSlot + " " + describeItem(it) + " " + describeOptions(it));
	}
	
	public static void acknowledgeDrop(int slot, Item2 item) {
		ackAction((byte) 1, slot, item);
	}
	
	/**
	 * Returns whether the ledger entry came from the filter (source 0), whether or not the
	 * acknowledgement matched, and false when no entry exists.
	 */
	public static boolean acknowledgeSell(int slot, Item2 item) {
		return ackAction((byte) 2, slot, item);
	}
	
	/**
	 * Empties every ledger slot but keeps the arrays and the classification-log memory.
	 */
	public static void resetSession(String reason) {
		synchronized (lock) {
			clearSafeReturn("SESSION_" + reason);
			returnPending = false;
			lastCheck = 0;
			if (slotActions != null) {
				for (int i = 0; i < slotActions.length; i++) clearSlot(i);
			}
		}
		if (Trace.logLocdo) Trace.logLocdoLine("event=RESET_SESSION reason=" + reason);
	}
	
	// ── guards ──
	
	static int blockReason() {
		if (BotHelper.bot instanceof BotBase) return 23;
		if (BotHelper.isLevelRunning()) return 24;
		return -1;
	}
	
	private static boolean isSellMode(int m) {
		return m == 1 || m == 3;
	}
	
	// ── scan ──
	
	private static void runCycle(boolean vipMode) {
		try {
			int block = blockReason();
			if (block != -1) {
				logSkip(block);
				return;
			}
			Player p = Player.current();
			if (p == null) return;
			Item2[] items = p.items;
			if (items == null) return;
			
			long now = System.currentTimeMillis();
			boolean safe = inSafeArea();
			
			synchronized (lock) {
				ensureLedger(items.length);
				checkLedger(items, now);
			}
			
			if (vipMode) scanVipSlots(items, safe, now);
			else scanSlots(items, safe, now);
			
			logSummary(now);
		} catch (Throwable t) {
			errorCount++;
			if (Trace.logLocdo) Trace.logLocdoLine("event=ERROR " + t.getClass().getName() + ": " + t.getMessage());
		}
	}
	
	/**
	 * The branch order matters. Minor items are marked keep, decision 9 asks the server for item
	 * info, and unflagged items are counted as skipped. Flagged items are sold in mode 1 only
	 * inside a safe area, and in mode 0 are dropped unless locked.
	 */
	private static void scanSlots(Item2[] items, boolean safe, long now) {
		int m = mode;
		
		for (int slot = 0; slot < items.length; slot++) {
			Item2 item = items[slot];
			if (item == null || item.template == null) continue;
			scanCount++;
			int decision = SellRules.getSellDecision(item, now);
			logClassify(slot, item, decision);
			
			if (SellRules.isMinorType(decision)) {
				item.keep = true;
				keepCount++;
			} else if (decision == 9) {
				requestInfo(item, now);
			} else if (!SellRules.isFlaggedType(decision)) {
				skipCount++;
			} else if (m == 1) {
				// selling only happens inside a safe area
				if (!safe) {
					logSkip(21);
				} else {
					sendRequest((byte) 2, (byte) 0, slot, item, decision, now);
				}
			} else if (item.locked) {
				// locked items are never dropped
				logActionSkip(slot, item, 22);
			} else {
				sendRequest((byte) 1, (byte) 0, slot, item, decision, now);
			}
		}
	}
	
	/**
	 * The first pass runs anywhere: it requests info on decision 9 and drops on decision 13. The
	 * second pass sells items whose sell mode is 29, and runs only in a safe area. Slots already
	 * holding an in-flight drop are rejected by sendRequest.
	 */
	private static void scanVipSlots(Item2[] items, boolean safe, long now) {
		boolean tansat = BotHelper.bot instanceof ResumeAttack;
		if (!tansat) {
			logSkip(25);
			return;
		}
		
		for (int slot = 0; slot < items.length; slot++) {
			Item2 item = items[slot];
			if (item == null || item.template == null) continue;
			scanCount++;
			
			int decision = SellRules.getSkipDecision(item, now);
			logClassify(slot, item, decision);
			if (decision == 9) {
				requestInfo(item, now);
			} else if (decision == 13) {
				sendRequest((byte) 1, (byte) 0, slot, item, decision, now);
			}
		}
		
		if (!safe) return;
		
		// second pass, only in a safe area: sell the items marked for selling
		for (int slot = 0; slot < items.length; slot++) {
			Item2 item = items[slot];
			if (item == null || item.template == null) continue;
			if (SellRules.getSellMode(item) != 29) continue;
			sendRequest((byte) 2, (byte) 0, slot, item, 29, now);
		}
	}
	
	/**
	 * Items with known info are skipped. For example lastInfoTime 10000 and now 15000 gives 5000,
	 * which is not over 5000, so nothing is sent; at 15001 the request goes out.
	 */
	private static void requestInfo(Item2 item, long now) {
		if (item == null || item.infoKnown) return;
		// at most one info request per item every 5s
		if (now - item.lastInfoTime <= 5000L) return;
		item.lastInfoTime = now;
		infoCount++;
		if (Trace.logLocdo) Trace.logLocdoLine("event=INFO_REQ typeUI=" + item.typeUI + " slot=" + item.slot + " " + describeItem(item));
		ActionSender.getInstance().sendInfoRequest(item.typeUI, item.slot);
	}
	
	// ── ledger ──
	
	private static void ensureLedger(int size) {
		if (slotActions != null && slotActions.length == size) return;
		slotItems = new Item2[size];
		slotTypes = new short[size];
		slotActions = new byte[size];
		slotSources = new byte[size];
		slotSentTime = new long[size];
		slotSeq = new int[size];
		slotTimedOut = new boolean[size];
		lastClass = new int[size];
		lastClassType = new int[size];
		for (int i = 0; i < size; i++) {
			lastClass[i] = -1;
			lastClassType[i] = -1;
		}
	}
	
	/**
	 * An entry is cleared when its slot now holds a different object by reference, or lies past
	 * the end of the item array. A timeout only flags and logs, so the slot stays blocked until an
	 * acknowledgement or an item change.
	 */
	private static void checkLedger(Item2[] items, long now) {
		if (slotActions == null) return;
		
		for (int i = 0; i < slotActions.length; i++) {
			if (slotActions[i] == 0) continue;
			
			// the slot no longer holds the item the request was sent for
			if (i >= items.length || items[i] != slotItems[i]) {
				if (Trace.logLocdo) Trace.logLocdoLine("event=LEDGER_SLOT_CHANGED slot=" + i + " seq=" + slotSeq[i] + " action=" + slotActions[i]);
				clearSlot(i);
				continue;
			}
			
			if (now - slotSentTime[i] > 10000L && !slotTimedOut[i]) {
				slotTimedOut[i] = true;
				if (Trace.logLocdo) Trace.logLocdoLine("event=ACK_TIMEOUT slot=" + i + " seq=" + slotSeq[i] + " action=" + slotActions[i] + " elapsed=" + (now - slotSentTime[i]) + "ms");
			}
		}
	}
	
	/**
	 * Under the lock it checks the slot range, that the slot still holds this exact object with a
	 * matching item.slot, and that no action is in flight; any failure returns false. The ledger
	 * entry is written before the packet is sent, and sells always request quantity 1.
	 */
	private static boolean sendRequest(byte action, byte source, int slot, Item2 item, int decision, long now) {
		synchronized (lock) {
			if (item == null || slotActions == null) return false;
			
			Item2[] items;
			try {
				// A null current player throws here and is caught, giving false.
				items = Player.current().items;
			} catch (Throwable t) {
				return false;
			}
			
			if (items == null || slot < 0 || slot >= items.length || slot >= slotActions.length) return false;
			
			// verify the slot still holds this item right before sending
			if (items[slot] != item || item.slot != slot) {
				if (Trace.logLocdo) Trace.logLocdoLine("event=SLOT_MISMATCH slot=" + slot + " " + describeItem(item));
				return false;
			}
			
			if (slotActions[slot] != 0) {
				if (Trace.logLocdo) Trace.logLocdoLine("event=IN_FLIGHT slot=" + slot + " seq=" + slotSeq[slot] + " " + describeItem(item));
				return false;
			}
			
			int seq = ++seqCounter;
			slotItems[slot] = item;
			slotTypes[slot] = item.template != null ? item.template.id : 0;
			slotActions[slot] = action;
			slotSources[slot] = source;
			slotSentTime[slot] = now;
			slotSeq[slot] = seq;
			slotTimedOut[slot] = false;
			item.lastActionTime = now;
			
			if (action == 1) dropCount++;
			else sellCount++;
			
			if (Trace.logLocdo) {
				String name = action == 1 ? "DROP_REQ" : "SELL_REQ";
				Trace.logLocdoLine("event=" + name + " slot=" + slot + " seq=" + seq + " src=" + actionName(source) + " d=" + SellRules.decisionName(decision) + " " + describeItem(item));
			}
			
			if (action == 1) ActionSender.getInstance().sendDrop(slot);
			else ActionSender.getInstance().sendSell(slot, 1);
			return true;
		}
	}
	
	/**
	 * A match needs the same action and, when an item is given, the same object. An unmatched
	 * acknowledgement leaves the entry in flight.
	 */
	private static boolean ackAction(byte action, int slot, Item2 item) {
		synchronized (lock) {
			if (slotActions == null || slot < 0 || slot >= slotActions.length) return false;
			if (slotActions[slot] == 0) return false;
			
			boolean durable = slotSources[slot] == 0;
			boolean matched = slotActions[slot] == action && (item == null || slotItems[slot] == item);
			if (matched) {
				if (Trace.logLocdo) {
					String name = action == 1 ? "DROP" : "SELL";
					Trace.logLocdoLine("event=ACK_OK action=" + name + " slot=" + slot + " seq=" + slotSeq[slot] + " src=" + actionName(slotSources[slot]));
				}
				clearSlot(slot);
			} else if (Trace.logLocdo) {
				String name = action == 1 ? "DROP" : "SELL";
				Trace.logLocdoLine("event=ACK_UNMATCHED action=" + name + " slot=" + slot + " seq=" + slotSeq[slot]
						+ " giu_inflight=true ledger_action=" + slotActions[slot]);
			}
			
			return durable;
		}
	}
	
	/**
	 * Leaves lastClass untouched, so classification-log deduplication survives the clear.
	 */
	private static void clearSlot(int slot) {
		if (slotActions == null || slot < 0 || slot >= slotActions.length) return;
		slotItems[slot] = null;
		slotTypes[slot] = 0;
		slotActions[slot] = 0;
		slotSources[slot] = 0;
		slotSentTime[slot] = 0;
		slotSeq[slot] = 0;
		slotTimedOut[slot] = false;
	}
	
	/**
	 * Called with the lock held. It first drops stale entries, then looks for any slot that is not
	 * in flight and holds a candidate. In VIP mode a candidate needs known info and sell mode 29;
	 * otherwise it needs a flagged sell decision.
	 */
	private static boolean canStart(Item2[] items, boolean vip, long now) {
		ensureLedger(items.length);
		checkLedger(items, now);
		for (int i = 0; i < items.length; i++) {
			Item2 item = items[i];
			if (item == null || item.template == null) continue;
			if (slotActions != null && i < slotActions.length && slotActions[i] != 0) continue;
			if (vip) {
				if (item.infoKnown && SellRules.getSellMode(item) == 29) return true;
			} else if (SellRules.isFlaggedType(SellRules.getSellDecision(item, now))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts only filter-sourced entries: pending sells always count, and pending drops count only
	 * in VIP mode.
	 */
	private static boolean hasUnackedCritical(boolean vip) {
		if (slotActions == null) return false;
		for (int i = 0; i < slotActions.length; i++) {
			if (slotActions[i] == 0 || slotSources[i] != 0) continue;
			if (slotActions[i] == 2) return true;
			if (vip && slotActions[i] == 1) return true;
		}
		return false;
	}

	/**
	 * Does not touch returnPending; callers clear it separately where needed.
	 */
	private static void clearSafeReturn(String reason) {
		if (active && Trace.logLocdo) Trace.logLocdoLine("event=RETURN_CLEAR reason=" + reason + " " + describeContext());
		active = false;
		safeStartTime = 0;
		safeSince = 0;
		infoLogged = false;
	}

	private static void refreshAutomation() {
		Player p = Player.current();
		// only while the player is dead, at most once per second
		if (p == null || p.hp > 0) return;

		long now = System.currentTimeMillis();
		// For example lastCheck 5000 and now 5999 gives 999 < 1000, so nothing is called.
		if (now - lastCheck < 1000L) return;
		lastCheck = now;

		CombatBot.updateZoneState(false);
	}

	// ── logging ──
	
	private static void logSkip(int reason) {
		if (!Trace.logLocdo) return;
		long now = System.currentTimeMillis();
		// A different reason is logged at once, while the same reason is held back for 5 s.
		if (reason == lastSkipReason && now - lastSkipLog < 5000) return;
		lastSkipReason = reason;
		lastSkipLog = now;
		Trace.logLocdoLine("event=SKIP reason=" + SellRules.decisionName(reason) + " " + describeContext());
	}
	
	private static void logClassify(int slot, Item2 item, int decision) {
		if (!Trace.logLocdo) return;
		if (lastClass == null || slot < 0 || slot >= lastClass.length) return;
		short typeId = item != null && item.template != null ? item.template.id : -1;
		// Logs only when the decision or template id for the slot changes.
		if (lastClass[slot] == decision && lastClassType[slot] == typeId) return;
		lastClass[slot] = decision;
		lastClassType[slot] = typeId;
		Trace.logLocdoLine("event=CLASSIFY slot=" + slot + " d=" + SellRules.decisionName(decision) + " " + describeItem(item));
	}
	
	private static void logActionSkip(int slot, Item2 item, int reason) {
		if (!Trace.logLocdo) return;
		Trace.logLocdoLine("event=ACTION_SKIP slot=" + slot + " reason=" + SellRules.decisionName(reason) + " " + describeItem(item));
	}
	
	private static void logSummary(long now) {
		if (!Trace.logLocdo) return;
		// Prints at most once per 5 s and then resets the per-period counters.
		if (now - lastSummary < 5000) return;
		lastSummary = now;
		Trace.logLocdoLine("event=SUMMARY scan=" + scanCount + " info=" + infoCount
				+ " drop=" + dropCount + " sell=" + sellCount
				+ " keep=" + keepCount + " skip=" + skipCount + " err=" + errorCount
				+ " " + describeContext());
		scanCount = infoCount = dropCount = sellCount = keepCount = skipCount = 0;
	}
	
	private static String describeItem(Item2 item) {
		if (item == null) return "item=null";
		StringBuffer buf = new StringBuffer();
		buf.append("id=").append(item.template != null ? item.template.id : -1);
		buf.append(" type=").append(item.template != null ? item.template.type : -1);
		buf.append(" up=").append(item.upgrade);
		buf.append(" lock=").append(item.locked ? 1 : 0);
		buf.append(" price=").append(item.price);
		buf.append(" info=").append(item.infoKnown ? 1 : 0);
		buf.append(" keep=").append(item.keep ? 1 : 0);
		buf.append(" ui=").append(item.slot);
		return buf.toString();
	}
	
	private static String describeOptions(Item2 item) {
		// Options hold IntPair elements, and each entry with no inner pair prints as '?'.
		if (item == null || item.options == null || item.options.size() == 0) return "opts=[]";
		StringBuffer buf = new StringBuffer("opts=[");
		for (int i = 0; i < item.options.size(); i++) {
			if (i > 0) buf.append(',');
			IntPair pair = (IntPair) item.options.elementAt(i);
			if (pair != null && pair.pair != null) buf.append(pair.pair.id).append('/').append(pair.pair.value);
			else buf.append('?');
		}
		buf.append(']');
		return buf.toString();
	}
	
	/**
	 * Any failure while reading the context yields "ctx_err", so logging cannot break the caller.
	 */
	private static String describeContext() {
		try {
			StringBuffer buf = new StringBuffer();
			buf.append("map=").append(MapManager.mapId);
			buf.append(" zone=").append(MapManager.alignX);
			buf.append(" auto=").append(currentBotName());
			buf.append(" free=").append(BotHelper.freeSlotCount());
			buf.append(" nhatDa=").append(Player.pickupGems ? 1 : 0);
			buf.append(" nhatTbi=").append(Player.pickupBag ? 1 : 0);
			buf.append(" daLoc=0..3");
			return buf.toString();
		} catch (Throwable t) {
			return "ctx_err";
		}
	}
	
	private static String currentBotName() {
		CombatBot bot = BotHelper.bot;
		if (bot == null) return "null";
		String name = bot.getClass().getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : name;
	}
	
	/**
	 * Source 1 maps to "VPSK" and anything else to "FILTER", matching the source codes on
	 * slotSources.
	 */
	private static String actionName(byte action) {
		return action == 1 ? "VPSK" : "FILTER";
	}
}
