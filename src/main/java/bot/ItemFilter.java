/*
 * Sorts inventory items into numbered reason codes whose labels from describeCode read as keep,
 * filter, skip, wait or sell. classifyItem, classifyMode3 and classifySale each run an ordered
 * chain of tests on an EquipSlot, and the first test that matches decides the code. isPenaltyCode
 * and isKeepCode group those codes for callers. Option tests go through hasOption and countOption
 * over the item's options vector.
 */
package bot;

public final class ItemFilter {

    /**
     * True exactly for the codes labelled FILTER_: 2, 5, 7 and 12 through 20.
     */
    public static boolean isPenaltyCode(int c) {
        return c == 2 || c == 5 || c == 7 || c == 12 || c == 13 || (c >= 14 && c <= 20);
    }

    /**
     * True for 1, 6, 10 and 11; KEEP_LOW_EQUIP (8) and KEEP_NOT_5Y (30) are not included.
     */
    public static boolean isKeepCode(int c) {
        return c == 1 || c == 10 || c == 11 || c == 6;
    }

    public static boolean isListedId(short id) {
        short[] arr = GameData.listedIds;
        // Only positive entries count, so zero or negative slots in GameData.listedIds never
        // match.
        for (int j = 0; j < arr.length; j++) {
            if (arr[j] > 0 && id == arr[j]) return true;
        }
        return false;
    }

    // Returns a reason code; see describeCode for its meaning.
    public static int classifyItem(EquipSlot it, long now) {
        if (it == null || it.info == null) return 0;
        byte type = it.info.type;
        short id = it.info.id;

        // Type 26 is decided before every other test: ids 0 to 3 give 5 and any other id gives 6,
        // whatever the item's upgrades, list membership or cooldown.
        if (type == 26) return (id >= 0 && id <= 3) ? 5 : 6;
        if (it.upgrades > 0 && it.info.level < 100) return 1;
        if (isListedId(id)) return 2;
        if (it.manualKeep) return 3;
        // An item is held back while now is less than 5000 past its lastActionTime, in whatever
        // unit both values use.
        if (now - it.lastActionTime < 5000) return 4;
        // Types 10 and above are kept, except 29 to 32, which go on to the slotType test further
        // down.
        if (type >= 10 && (type < 29 || type > 32)) return 6;
        // Outside town, types below 10 stop here. For example, level 40 with id 500 gives 7, while
        // level 60 or id 781 gives 8.
        if (type < 10 && !Player.inTown) return (it.info.level < 50 && id <= 780) ? 7 : 8;
        if (!it.infoKnown) return 9;

        if (hasOption(it, 85)) return 10;
        // For types 29 to 32, a nonzero slotType gives 11 and a zero slotType gives 12.
        if (type >= 29 && type <= 32) return (it.slotType != 0) ? 11 : 12;
        if (it.slotType == 5 && id <= 780) return 13;
        if (countOption(it, 2) == 0) return 14;

        // For example, a known type-1 item in town with options 0, 1 and 8 and at least one
        // group-2 option gives 17; adding option 10 turns it into 6.
        if (type == 1) {
            if (!hasOption(it, 0) || !hasOption(it, 1)) return 15;
            if (hasOption(it, 8) || hasOption(it, 9)) {
                if (!hasOption(it, 10)) return 17;
                return 6;
            }
            return 16;
        }

        // Only types below 10 other than 1, in town, reach this point.
        if (!hasOption(it, 6) || !hasOption(it, 7)) return 18;
        if (countOption(it, 0) < 2) return 19;
        if (type == 8 && !hasOption(it, 16)) return 20;
        return 6;
    }

    public static boolean isLowTier(EquipSlot it) {
        // The bound here is id < 780 while classifyItem uses id <= 780, so id 780 passes those
        // checks but is not low tier here.
        return it != null && it.info != null && it.info.type >= 0 && it.info.type <= 9 && it.info.id < 780;
    }

    public static int classifyMode3(EquipSlot it, long now) {
        if (it == null || it.info == null) return 0;
        // The lock is tested before manualKeep, so an item that is both locked and manually kept
        // reports 26.
        if (it.locked) return 26;
        if (it.manualKeep) return 3;
        if (now - it.lastActionTime < 5000) return 4;
        if (!isLowTier(it)) return 27;
        if (!it.infoKnown) return 9;
        return (it.slotType == 5) ? 13 : 30;
    }

    public static int classifySale(EquipSlot it) {
        // Locks, manualKeep and the cooldown are not consulted; only tier and upgrades decide.
        if (it == null || it.info == null) return 0;
        if (!isLowTier(it)) return 27;
        if (it.upgrades > 0) return 28;
        return 29;
    }

    public static String describeCode(int c) {
        // Codes 21 to 25, 31 and 32 are not returned by any classify method in this class. Any
        // unlisted value maps to UNKNOWN_ followed by the number.
        switch (c) {
            case 0: return "SKIP_NULL";
            case 1: return "KEEP_UPGRADED";
            case 2: return "FILTER_MANUAL_LIST";
            case 3: return "SKIP_KEEP_FINAL";
            case 4: return "WAIT_ACTION_COOLDOWN";
            case 5: return "FILTER_LOW_STONE";
            case 6: return "KEEP_FINAL";
            case 7: return "FILTER_LOW_EQUIP";
            case 8: return "KEEP_LOW_EQUIP";
            case 9: return "NEED_INFO";
            case 10: return "KEEP_OPTION_85";
            case 11: return "KEEP_DIVINE_PRICED";
            case 12: return "FILTER_DIVINE_ZERO_PRICE";
            case 13: return "FILTER_5Y";
            case 14: return "FILTER_NO_CATEGORY_2";
            case 15: return "FILTER_TYPE1_MISSING_0_1";
            case 16: return "FILTER_TYPE1_MISSING_8_9";
            case 17: return "FILTER_TYPE1_MISSING_10";
            case 18: return "FILTER_MISSING_6_7";
            case 19: return "FILTER_FEWER_TWO_CATEGORY_0";
            case 20: return "FILTER_TYPE8_MISSING_16";
            case 21: return "SKIP_NOT_AT_VILLAGE";
            case 22: return "SKIP_ITEM_LOCKED_DROP";
            case 23: return "SKIP_AUTO_NV10";
            case 24: return "SKIP_PK";
            case 25: return "SKIP_NOT_TANSAT";
            case 26: return "SKIP_LOCKED";
            case 27: return "SKIP_NOT_MODE3_CANDIDATE";
            case 28: return "SKIP_UPGRADED";
            case 29: return "SELL_MANY";
            case 30: return "KEEP_NOT_5Y";
            case 31: return "IN_FLIGHT";
            case 32: return "SLOT_MISMATCH";
            default: return "UNKNOWN_" + c;
        }
    }

    /**
     * A null options vector, a null entry or an entry with a null stat all count as the option
     * being absent.
     */
    private static boolean hasOption(EquipSlot it, int optionId) {
        if (it.options == null) return false;
        for (int j = 0; j < it.options.size(); j++) {
            StatEntry se = (StatEntry) it.options.elementAt(j);
            if (se != null && se.stat != null && se.stat.optionId == optionId) return true;
        }
        return false;
    }

    /**
     * Counts entries by optionGroup, whereas hasOption matches on optionId.
     */
    private static int countOption(EquipSlot it, int group) {
        if (it.options == null) return 0;
        int n = 0;
        for (int j = 0; j < it.options.size(); j++) {
            StatEntry se = (StatEntry) it.options.elementAt(j);
            if (se != null && se.stat != null && se.stat.optionGroup == group) n++;
        }
        return n;
    }
}
