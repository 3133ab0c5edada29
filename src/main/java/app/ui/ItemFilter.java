/*
 * Maps an inventory slot to an integer status code through ordered checks on its type, id, level,
 * upgrade, lock and keep flags, recent use and option attributes, where the first matching check
 * decides. classifyItem is the full rule chain. classifyForMode and classifyUpgradeStatus are
 * shorter chains in the same code space that share isCandidateItem. isKeptStatus and isSkipStatus
 * group codes into sets, and getCodeName turns any code into a readable label.
 */
package app.ui;

public final class ItemFilter {
	/**
	 * Of the codes classifyForMode returns only 13 is in this set, and none from
	 * classifyUpgradeStatus.
	 */
	public static boolean isKeptStatus(int status) {
		return status == 2 || status == 5 || status == 7 || status == 12 || status == 13 || status == 14 || status == 15
				|| status == 16 || status == 17 || status == 18 || status == 19 || status == 20;
	}

	/**
	 * Disjoint from isKeptStatus; the classifyItem codes 0, 3, 4, 8 and 9 fall in neither set.
	 */
	public static boolean isSkipStatus(int status) {
		return status == 1 || status == 10 || status == 11 || status == 6;
	}

	/**
	 * Entries of zero or below are ignored, so zero slots in BotActions.listedIds never match item
	 * id 0.
	 */
	public static boolean isListedId(short id) {
		short[] ids = BotActions.listedIds;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] > 0 && id == ids[i]) {
				return true;
			}
		}
		return false;
	}

	// Returns a status code; getCodeName gives its name.
	public static int classifyItem(BagSlot slot, long now) {
		if (slot == null || slot.info == null) {
			return 0;
		}
		// Each check returns, so later checks only see slots the earlier ones let through. Type 26
		// returns 5 for ids 0 to 3 and 6 otherwise, before any other test.
		byte type = slot.info.type;
		short id = slot.info.id;
		if (type == 26) {
			if (id >= 0 && id <= 3) {
				return 5;
			}
			return 6;
		}
		// An upgraded slot with item level under 100 returns 1 even when its id is in the manual
		// list checked next.
		if (slot.upgradeLevel > 0 && slot.info.level < 100) {
			return 1;
		}
		if (isListedId(id)) {
			return 2;
		}
		if (slot.kept) {
			return 3;
		}
		// A slot used 3000 ms before now returns 4; one used 6000 ms before moves on.
		if (now - slot.lastUsedTime < 5000L) {
			return 4;
		}
		// Past this check, type is either below 10 or in 29 to 32.
		if (type >= 10
				&& (type < 29 || type > 32)) {
			return 6;
		}
		// Outside town, items with level under 50 and id up to 780 give 7 and the rest give 8,
		// before the infoKnown test.
		if (type < 10 && !GameCharacter.inTown) {
			if (slot.info.level < 50 && id <= 780) {
				return 7;
			}
			return 8;
		}
		// Only types below 10 in town and types 29 to 32 reach this test.
		if (!slot.infoKnown) {
			return 9;
		}
		if (hasAttribute(slot, 85)) {
			return 10;
		}
		if (type >= 29 && type <= 32) {
			if (slot.category != 0) {
				return 11;
			}
			return 12;
		}
		if (slot.category == 5 && id <= 780) {
			return 13;
		}
		// countAttribute counts options by attribute group, while hasAttribute matches one
		// attribute id; 14 means no option belongs to group 2.
		if (countAttribute(slot, 2) == 0) {
			return 14;
		}
		// A type 1 item reaches 6 only with ids 0 and 1, at least one of 8 or 9, and 10; the first
		// missing requirement gives 15, 16 or 17.
		if (type == 1) {
			if (!hasAttribute(slot, 0)
					|| !hasAttribute(slot, 1)) {
				return 15;
			}
			if (!hasAttribute(slot, 8)
					&& !hasAttribute(slot, 9)) {
				return 16;
			}
			if (!hasAttribute(slot, 10)) {
				return 17;
			}
			return 6;
		}
		if (!hasAttribute(slot, 6)
				|| !hasAttribute(slot, 7)) {
			return 18;
		}
		if (countAttribute(slot, 0) < 2) {
			return 19;
		}
		if (type == 8 && !hasAttribute(slot, 16)) {
			return 20;
		}
		return 6;
	}

	/**
	 * Requires type 0 to 9 and an id strictly below 780.
	 */
	public static boolean isCandidateItem(BagSlot slot) {
		if (slot == null || slot.info == null) {
			return false;
		}
		return slot.info.type >= 0 && slot.info.type <= 9
				&& slot.info.id < 780;
	}

	/**
	 * Locked is tested first and returns 26 even for kept or recently used slots. A candidate with
	 * known info ends as 13 for category 5, or 30 otherwise.
	 */
	public static int classifyForMode(BagSlot slot, long now) {
		if (slot == null || slot.info == null) {
			return 0;
		}
		if (slot.locked) {
			return 26;
		}
		if (slot.kept) {
			return 3;
		}
		if (now - slot.lastUsedTime < 5000L) {
			return 4;
		}
		if (!isCandidateItem(slot)) {
			return 27;
		}
		if (!slot.infoKnown) {
			return 9;
		}
		if (slot.category == 5) {
			return 13;
		}
		return 30;
	}

	/**
	 * Ignores lock, keep and cooldown: a candidate returns 28 when upgraded and 29 otherwise.
	 */
	public static int classifyUpgradeStatus(BagSlot slot) {
		if (slot == null || slot.info == null) {
			return 0;
		}
		if (!isCandidateItem(slot)) {
			return 27;
		}
		if (slot.upgradeLevel > 0) {
			return 28;
		}
		return 29;
	}

	/**
	 * Codes without a case come back as UNKNOWN_ followed by the number, such as UNKNOWN_33.
	 */
	public static String getCodeName(int status) {
		switch (status) {
		case 0:
			return "SKIP_NULL";
		case 1:
			return "KEEP_UPGRADED";
		case 2:
			return "FILTER_MANUAL_LIST";
		case 3:
			return "SKIP_KEEP_FINAL";
		case 4:
			return "WAIT_ACTION_COOLDOWN";
		case 5:
			return "FILTER_LOW_STONE";
		case 6:
			return "KEEP_FINAL";
		case 7:
			return "FILTER_LOW_EQUIP";
		case 8:
			return "KEEP_LOW_EQUIP";
		case 9:
			return "NEED_INFO";
		case 10:
			return "KEEP_OPTION_85";
		case 11:
			return "KEEP_DIVINE_PRICED";
		case 12:
			return "FILTER_DIVINE_ZERO_PRICE";
		case 13:
			return "FILTER_5Y";
		case 14:
			return "FILTER_NO_CATEGORY_2";
		case 15:
			return "FILTER_TYPE1_MISSING_0_1";
		case 16:
			return "FILTER_TYPE1_MISSING_8_9";
		case 17:
			return "FILTER_TYPE1_MISSING_10";
		case 18:
			return "FILTER_MISSING_6_7";
		case 19:
			return "FILTER_FEWER_TWO_CATEGORY_0";
		case 20:
			return "FILTER_TYPE8_MISSING_16";
		case 21:
			return "SKIP_NOT_AT_VILLAGE";
		case 22:
			return "SKIP_ITEM_LOCKED_DROP";
		case 23:
			return "SKIP_AUTO_NV10";
		case 24:
			return "SKIP_PK";
		case 25:
			return "SKIP_NOT_TANSAT";
		case 26:
			return "SKIP_LOCKED";
		case 27:
			return "SKIP_NOT_MODE3_CANDIDATE";
		case 28:
			return "SKIP_UPGRADED";
		case 29:
			return "SELL_MANY";
		case 30:
			return "KEEP_NOT_5Y";
		case 31:
			return "IN_FLIGHT";
		case 32:
			return "SLOT_MISMATCH";
		default:
			return "UNKNOWN_" + status;
		}
	}

	/**
	 * A null options Vector, a null entry or an entry with a null attribute counts as not having
	 * the attribute.
	 */
	private static boolean hasAttribute(BagSlot slot, int attributeId) {
		if (slot.options == null) {
			return false;
		}
		for (int i = 0; i < slot.options.size(); i++) {
			ItemOption option = (ItemOption) slot.options.elementAt(i);
			if (option != null && option.attribute != null && option.attribute.id == attributeId) {
				return true;
			}
		}
		return false;
	}

	private static int countAttribute(BagSlot slot, int group) {
		if (slot.options == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < slot.options.size(); i++) {
			ItemOption option = (ItemOption) slot.options.elementAt(i);
			if (option != null && option.attribute != null && option.attribute.group == group) {
				count++;
			}
		}
		return count;
	}
}
