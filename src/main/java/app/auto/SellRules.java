/*
 * Maps an inventory slot to an integer reason code by running it through an ordered chain of
 * checks on its info, upgrade level, lock flags, last action time and option entries, and
 * reasonName turns any code into its label. classify is the full chain, while classifyAlt and
 * classifyBasic are shorter chains that share the isCandidate test. In each chain the first
 * matching check wins, so reordering checks changes which code a slot gets. isInTable reads the
 * shared GameState.table, and hasAttribute and countAttribute scan slot.options as SlotEntry
 * elements.
 */
package app.auto;

public final class SellRules {
    /**
     * True for twelve slot types (2, 5, 7 and 12 through 20), false for every other value.
     */
    public static boolean isCategoryA(int slotType) {
        switch (slotType) {
            case 2:
            case 5:
            case 7:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for slot types 1, 6, 10 and 11.
     */
    public static boolean isCategoryB(int slotType) {
        switch (slotType) {
            case 1:
            case 6:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    /**
     * Linear scan where entries at or below zero never match, so a type of 0 or below always
     * returns false.
     */
    public static boolean isInTable(short type) {
        for (int i = 0; i < GameState.table.length; i++) {
            if (GameState.table[i] > 0 && type == GameState.table[i]) {
                return true;
            }
        }
        return false;
    }

    // Returns a reason code; reasonName gives its label.
    public static int classify(ItemSlot slot, long now) {
        // A null slot or info gives 0 before any field is read.
        if (slot == null || slot.info == null) {
            return 0;
        }

        byte slotName = slot.info.name;
        short itemType = slot.info.type;

        // Name 26 is settled before the upgrade, lock and cooldown checks: types 0 to 3 give 5,
        // anything else gives 6.
        if (slotName == 26) {
            if (itemType >= 0 && itemType <= 3) {
                return 5;
            }
            return 6;
        }

        // Upgraded slots with info.y below 100 return 1 even when they are also locked or inside
        // the cooldown.
        if (slot.upgradeLevel > 0 && slot.info.y < 100) {
            return 1;
        }

        if (isInTable(itemType)) {
            return 2;
        }

        if (slot.locked) {
            return 3;
        }

        // Example: lastTime 10000 and now 14000 give 4000, under 5000, so 4; at now 15000 the gap
        // is exactly 5000 and the slot falls through.
        if (now - slot.lastTime < 5000L) {
            return 4;
        }

        // Names of 10 or more outside 29 to 32 stop here with 6, so only names below 10 and 29 to
        // 32 reach the later checks.
        if (slotName >= 10 && (slotName < 29 || slotName > 32)) {
            return 6;
        }

        // With autoMode off, names below 10 always end here, so the option checks further down
        // only apply to them when PlayerState.autoMode is true.
        if (slotName < 10 && !PlayerState.autoMode) {
            if (slot.info.y < 50 && itemType <= 780) {
                return 7;
            }
            return 8;
        }

        // Everything below reads the slot's kind or options, so a slot without known info returns
        // 9 first.
        if (!slot.infoKnown) {
            return 9;
        }

        if (hasAttribute(slot, 85)) {
            return 10;
        }

        if (slotName >= 29 && slotName <= 32) {
            if (slot.kind != 0) {
                return 11;
            }
            return 12;
        }

        if (slot.kind == 5 && itemType <= 780) {
            return 13;
        }

        // Counts options whose level is exactly 2; a slot with none gets 14.
        if (countAttribute(slot, 2) == 0) {
            return 14;
        }

        // Name 1 needs option ids 0 and 1 (else 15); if it has 8 or 9, a missing 10 gives 17 and a
        // present 10 gives 6; with neither 8 nor 9 it gets 16.
        if (slotName == 1) {
            if (!hasAttribute(slot, 0) || !hasAttribute(slot, 1)) {
                return 15;
            }
            if (hasAttribute(slot, 8) || hasAttribute(slot, 9)) {
                if (!hasAttribute(slot, 10)) {
                    return 17;
                }
                return 6;
            }
            return 16;
        }

        // Other names need ids 6 and 7 both, else 18; then fewer than two level-0 options give 19,
        // and name 8 without id 16 gives 20.
        if (hasAttribute(slot, 6) && hasAttribute(slot, 7)) {
            if (countAttribute(slot, 0) < 2) {
                return 19;
            }
            if (slotName == 8 && !hasAttribute(slot, 16)) {
                return 20;
            }
            return 6;
        }

        return 18;
    }

    /**
     * Note the bound is strictly below 780 here, while classify compares type with <= 780.
     */
    public static boolean isCandidate(ItemSlot slot) {
        if (slot == null || slot.info == null) {
            return false;
        }
        return slot.info.name >= 0 && slot.info.name <= 9 && slot.info.type < 780;
    }

    /**
     * dropLocked is tested before locked and the cooldown, so a slot with both lock flags returns
     * 26, not 3.
     */
    public static int classifyAlt(ItemSlot slot, long now) {
        if (slot == null || slot.info == null) {
            return 0;
        }
        if (slot.dropLocked) {
            return 26;
        }
        if (slot.locked) {
            return 3;
        }
        if (now - slot.lastTime < 5000L) {
            return 4;
        }
        if (!isCandidate(slot)) {
            return 27;
        }
        if (!slot.infoKnown) {
            return 9;
        }
        if (slot.kind == 5) {
            return 13;
        }
        return 30;
    }

    /**
     * No time, lock or info checks: non-candidates give 27, any positive upgrade level gives 28,
     * the rest 29.
     */
    public static int classifyBasic(ItemSlot slot) {
        if (slot == null || slot.info == null) {
            return 0;
        }
        if (!isCandidate(slot)) {
            return 27;
        }
        if (slot.upgradeLevel > 0) {
            return 28;
        }
        return 29;
    }

    /**
     * Codes 0 to 32 have fixed labels; any other value yields the prefix plus the number, e.g. 40
     * gives "UNKNOWN_40".
     */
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
            default:
                return "UNKNOWN_" + reason;
        }
    }

    /**
     * Returns at the first entry whose option id matches; null lists, entries and options are
     * skipped.
     */
    private static boolean hasAttribute(ItemSlot slot, int attributeId) {
        if (slot.options == null) {
            return false;
        }
        for (int i = 0; i < slot.options.size(); i++) {
            SlotEntry value = (SlotEntry) slot.options.elementAt(i);
            if (value != null && value.option != null && value.option.id == attributeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts entries whose option level equals the argument exactly, not levels at or above it.
     */
    private static int countAttribute(ItemSlot slot, int minQuality) {
        if (slot.options == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < slot.options.size(); i++) {
            SlotEntry value = (SlotEntry) slot.options.elementAt(i);
            if (value != null && value.option != null && value.option.level == minQuality) {
                count++;
            }
        }
        return count;
    }

}
