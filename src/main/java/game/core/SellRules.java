/*
 * Classifies inventory items into numeric decision codes. getSellDecision, getSkipDecision and
 * getSellMode each run an ordered chain of checks on an Item2 and return the code of the first
 * check that applies, and decisionName turns any code into a text label. The checks read the
 * item's template type, id and level, its upgrade, price, flags, last action time and option list,
 * plus GameState.manualIds and Player.lowEquipEnabled. Because the first match wins, reordering
 * checks changes results.
 */
package game.core;

public final class SellRules {

    public static boolean isFlaggedType(int type) {
        return type == 2 || type == 5 || type == 7 || type == 12 || type == 13 || type == 14 || type == 15 || type == 16 || type == 17 || type == 18
                || type == 19 || type == 20;
    }

    public static boolean isMinorType(int type) {
        return type == 1 || type == 10 || type == 11 || type == 6;
    }

    public static boolean isInProtectedIds(short a) {
        int i;
        for (i = 0; i < GameState.manualIds.length; i++) {
            // Zero and negative entries are skipped and never match; the first positive entry
            // equal to the id returns true.
            if (GameState.manualIds[i] <= 0 || a != GameState.manualIds[i]) {
                continue;
            }
            return true;
        }
        return false;
    }

    public static int getSellDecision(Item2 data, long now) {
        if (data == null || data.template == null)
            return 0;

        int iId = data.template.type;
        byte b3 = (byte) iId;
        short a = data.template.id;

        final byte STONE_ITEM_TYPE = 26;
        final short LOW_STONE_MAX_ID = 3;
        final short PROT_MAX_ID_SELL = 780;

        // Stones are decided before every other check: ids 0 to 3 give 5 (FILTER_LOW_STONE), and
        // any other stone id gives 6.
        if (b3 == STONE_ITEM_TYPE) {
            if (a >= 0 && a <= LOW_STONE_MAX_ID)
                return 5;
            return 6;
        }

        if (data.upgrade > 0 && data.template.level < 100)
            return 1;
        if (isInProtectedIds(a))
            return 2;
        if (data.keepFinal)
            return 3;
        // Returns 4 (WAIT_ACTION_COOLDOWN) when the last action was less than 5000 before now, in
        // the same units as now.
        if (now - data.lastActionTime < 5000L)
            return 4;
        // Types 10 to 28 and above 32 are kept with 6 before item info is needed; only types below
        // 10 and types 29 to 32 go on.
        if (b3 >= 10 && (b3 < 29 || b3 > 32))
            return 6;
        // With low equipment disabled, a type below 10 gives 7 when level is under 50 and id is at
        // most 780 (e.g. level 40, id 500); otherwise it gives 8.
        if (b3 < 10 && !Player.lowEquipEnabled)
            return (data.template.level < 50 && a <= PROT_MAX_ID_SELL) ? 7 : 8;
        if (!data.infoLoaded)
            return 9;

        if (hasOption(data, 85))
            return 10;
        // Types 29 to 32 give 11 when priced and 12 when the price is 0, so the option checks
        // below apply only to types under 10.
        if (b3 >= 29 && b3 <= 32)
            return data.price != 0 ? 11 : 12;
        if (data.price == 5 && a <= PROT_MAX_ID_SELL)
            return 13;
        if (countOptionsOfKind(data, 2) == 0)
            return 14;
        // Type 1 needs options 0 and 1 (else 15), then option 8 or 9 (else 16), then option 10 to
        // be kept with 6 (else 17).
        if (b3 == 1) {
            if (hasOption(data, 0) && hasOption(data, 1)) {
                if (hasOption(data, 8) || hasOption(data, 9)) {
                    return hasOption(data, 10) ? 6 : 17;
                }
                return 16;
            }
            return 15;
        }
        // The remaining types need options 6 and 7, at least two category 0 options and, for type
        // 8, option 16; passing all of these gives 6.
        if (!hasOption(data, 6) || !hasOption(data, 7))
            return 18;
        if (countOptionsOfKind(data, 0) < 2)
            return 19;
        if (b3 == 8 && !hasOption(data, 16))
            return 20;

        return 6;
    }

    /**
     * Types 0 to 9 with template id under 780, so id 780 is not low tier.
     */
    public static boolean isLowTier(Item2 data) {
        return data != null && data.template != null && data.template.type >= 0 && data.template.type <= 9 && data.template.id < 780;
    }

    /**
     * Checks in order: locked gives 26, keepFinal 3, a recent action 4, not low tier 27, info not
     * loaded 9, then 13 for price 5 and 30 otherwise.
     */
    public static int getSkipDecision(Item2 data, long now) {
        if (data == null || data.template == null)
            return 0;
        if (data.locked)
            return 26;
        if (data.keepFinal)
            return 3;
        if (now - data.lastActionTime < 5000L)
            return 4;
        if (!isLowTier(data))
            return 27;
        if (!data.infoLoaded)
            return 9;

        return data.price == 5 ? 13 : 30;
    }

    public static int getSellMode(Item2 data) {
        if (data == null || data.template == null)
            return 0;
        // An item that is not low tier gives 27, an upgraded low-tier item gives 28, and any other
        // gives 29 (SELL_MANY).
        return !isLowTier(data) ? 27 : (data.upgrade > 0 ? 28 : 29);
    }

    /**
     * Any code without a case, such as a negative one, becomes UNKNOWN_ followed by the number.
     */
    public static String decisionName(int decision) {
        switch (decision) {
            case 0:  return "SKIP_NULL";
            case 1:  return "KEEP_UPGRADED";
            case 2:  return "FILTER_MANUAL_LIST";
            case 3:  return "SKIP_KEEP_FINAL";
            case 4:  return "WAIT_ACTION_COOLDOWN";
            case 5:  return "FILTER_LOW_STONE";
            case 6:  return "KEEP_FINAL";
            case 7:  return "FILTER_LOW_EQUIP";
            case 8:  return "KEEP_LOW_EQUIP";
            case 9:  return "NEED_INFO";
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
            default: return "UNKNOWN_" + decision;
        }
    }

    /**
     * Scans the IntPair entries, skipping null entries and null options; a null list counts as
     * having no options.
     */
    private static boolean hasOption(Item2 data, int opt) {
        if (data.options == null) return false;
        for (int i = 0; i < data.options.size(); i++) {
            IntPair t = (IntPair) data.options.elementAt(i);
            if (t != null && t.option != null && t.option.id == opt)
                return true;
        }
        return false;
    }

    /**
     * Counts options whose category equals kind, with the same null handling as hasOption.
     */
    private static int countOptionsOfKind(Item2 data, int kind) {
        if (data.options == null) return 0;
        int n = 0;
        for (int i = 0; i < data.options.size(); i++) {
            IntPair t = (IntPair) data.options.elementAt(i);
            if (t != null && t.option != null && t.option.category == kind)
                n++;
        }
        return n;
    }
}
