/*
 * Classifies an inventory slot into a numeric reason code saying whether its item is filtered,
 * kept, skipped or must wait, and maps each code to a readable name with reasonName. classifyItem
 * runs an ordered chain of checks and returns at the first match, so the order sets precedence.
 * classifyLockedItem and classifyNonCandidate are shorter chains that reuse some codes and add 26
 * to 30. The private helpers scan slot.options for option definitions by id or by value, and
 * isListedId checks GameClient.listedIds.
 */
package app.game;

// SellDecision gom cac rule quyet dinh sell/keep cho item va tra ve ma ly do.
// Ten cua tung ma ly do xem reasonName.
public final class SellDecision {

    public static boolean isFilterCategory(int category) {
        return category == 2 || category == 5
                || category == 7 || category == 12 || category == 13
                || category == 14 || category == 15 || category == 16
                || category == 17 || category == 18 || category == 19
                || category == 20;
    }

    public static boolean isKeepCategory(int category) {
        return category == 1 || category == 10 || category == 11 || category == 6;
    }

    /**
     * Entries of 0 or below are skipped, so they never match; listedIds {0, 120} matches only id
     * 120.
     */
    public static boolean isListedId(short itemId) {
        for (int i = 0; i < GameClient.listedIds.length; i++) {
            if (GameClient.listedIds[i] > 0 && itemId == GameClient.listedIds[i]) {
                return true;
            }
        }
        return false;
    }

    // Tra ve ma ly do (0..20), ten xem reasonName
    public static int classifyItem(ActionSlot slot, long now) {
        if (slot == null || slot.item == null) {
            return 0;
        }

        byte category = slot.item.type;
        short itemId = slot.item.id;

        // Category 26 is decided before any other rule, including upgrades and the manual list:
        // ids 0 to 3 give 5, and any other id gives 6.
        if (category == 26) {
            return itemId >= 0 && itemId <= 3 ? 5 : 6;
        }

        // Upgraded items below level 100 are kept with 1; upgraded items at level 100 or above
        // continue down the chain.
        if (slot.upgradeLevel > 0 && slot.item.level < 100) {
            return 1;
        }

        if (isListedId(itemId)) {
            return 2;
        }

        if (slot.keep) {
            return 3;
        }

        // A slot acted on less than 5000 ms ago waits with 4; for example, now 12000 and
        // lastActionTime 8000 differ by 4000 and give 4.
        if (now - slot.lastActionTime < 5000L) {
            return 4;
        }

        // Categories 10 and up are kept with 6 except 29 to 32, which fall through; category 15
        // returns here, 30 continues.
        if (category >= 10 && (category < 29 || category > 32)) {
            return 6;
        }

        // Below category 10 with autoMode off, a level under 50 and id up to 780 gives 7,
        // otherwise 8; with autoMode on these items go on to the option checks.
        if (category < 10 && !PlayerState.autoMode) {
            return slot.item.level < 50 && itemId <= 780
                    ? 7
                    : 8;
        }

        // The rules below read grade or options, so the chain stops at 9 until infoLoaded is set.
        if (!slot.infoLoaded) {
            return 9;
        }

        if (hasOptionId(slot, 85)) {
            return 10;
        }

        // Only categories below 10 with autoMode on, or 29 to 32, can reach this point.
        if (category >= 29 && category <= 32) {
            return slot.grade != 0 ? 11 : 12;
        }

        if (slot.grade == 5 && itemId <= 780) {
            return 13;
        }

        // countOptions matches on definition.value, not id; no option with value 2 gives 14.
        if (countOptions(slot, 2) == 0) {
            return 14;
        }

        // Category 1 needs options 0 and 1, one of 8 or 9, and 10; the first unmet requirement in
        // that order picks 15, 16 or 17.
        if (category == 1) {
            if (!hasOptionId(slot, 0) || !hasOptionId(slot, 1)) {
                return 15;
            }
            if (!hasOptionId(slot, 8) && !hasOptionId(slot, 9)) {
                return 16;
            }
            if (!hasOptionId(slot, 10)) {
                return 17;
            }
            return 6;
        }

        // Other categories reaching here need options 6 and 7, at least two options of value 0,
        // and, for category 8, option 16.
        if (!hasOptionId(slot, 6) || !hasOptionId(slot, 7)) {
            return 18;
        }
        if (countOptions(slot, 0) < 2) {
            return 19;
        }
        if (category == 8 && !hasOptionId(slot, 16)) {
            return 20;
        }
        return 6;
    }

    /**
     * Covers categories 0 to 9 with an id strictly below 780, while classifyItem's id limits use
     * <= 780.
     */
    public static boolean isLowTier(ActionSlot slot) {
        return slot != null && slot.item != null
                && slot.item.type >= 0 && slot.item.type <= 9
                && slot.item.id < 780;
    }

    /**
     * A locked slot returns 26 before keep or cooldown are checked; only low-tier slots with
     * loaded info get a grade verdict, 13 for grade 5 and 30 otherwise.
     */
    public static int classifyLockedItem(ActionSlot slot, long now) {
        if (slot == null || slot.item == null) {
            return 0;
        }
        if (slot.locked) {
            return 26;
        }
        if (slot.keep) {
            return 3;
        }
        if (now - slot.lastActionTime < 5000L) {
            return 4;
        }
        if (!isLowTier(slot)) {
            return 27;
        }
        if (!slot.infoLoaded) {
            return 9;
        }
        return slot.grade == 5 ? 13 : 30;
    }

    public static int classifyNonCandidate(ActionSlot slot) {
        if (slot == null || slot.item == null) {
            return 0;
        }
        if (!isLowTier(slot)) {
            return 27;
        }
        // Low-tier slots give 28 when upgraded and 29 otherwise.
        return slot.upgradeLevel > 0
                ? 28
                : 29;
    }

    public static String reasonName(int reason) {
        switch (reason) {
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
            // An unlisted code keeps its number in the name, for example 40 gives UNKNOWN_40.
            default:
                return "UNKNOWN_" + reason;
        }
    }

    /**
     * A null options list means no option is present, and null entries or entries without a
     * definition are skipped.
     */
    private static boolean hasOptionId(ActionSlot slot, int optionId) {
        if (slot.options == null) {
            return false;
        }
        for (int i = 0; i < slot.options.size(); i++) {
            ItemOption option = (ItemOption) slot.options.elementAt(i);
            if (option != null && option.definition != null && option.definition.id == optionId) {
                return true;
            }
        }
        return false;
    }

    private static int countOptions(ActionSlot slot, int value) {
        if (slot.options == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < slot.options.size(); i++) {
            ItemOption option = (ItemOption) slot.options.elementAt(i);
            if (option != null && option.definition != null
                    && option.definition.value == value) {
                count++;
            }
        }
        return count;
    }
}
