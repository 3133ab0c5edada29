/*
 * Sorts inventory slots into numeric decision codes and gives each code a readable label.
 * classifyItem runs an ordered chain of tests over the slot's data, flags, timing and option list
 * and returns at the first match. classifyLockedItem and classifyUpgradeState are shorter chains
 * of the same kind. isSpecialCode and isExtraCode group returned codes, and codeName labels them.
 * The tests also read shared static state in AppUtil.knownIds and Actor.legacyMode.
 */
package unnamed;

public final class ItemClassifier {
   /**
    * True for 2, 5, 7 and 12 through 20, exactly the codes codeName labels FILTER_.
    */
   public static boolean isSpecialCode(int code) {
      return code == 2 || code == 5 || code == 7 || code == 12 || code == 13 || code == 14 || code == 15 || code == 16 || code == 17 || code == 18 || code == 19 || code == 20;
   }

   public static boolean isExtraCode(int code) {
      // True for 1, 6, 10 and 11, labeled KEEP_ by codeName; the other KEEP_ codes, 8 and 30, give
      // false.
      return code == 1 || code == 10 || code == 11 || code == 6;
   }

   public static boolean isKnownId(short id) {
      short[] ids = AppUtil.knownIds;

      for(int i = 0; i < ids.length; ++i) {
         // Entries of zero or below are skipped, so they act as empty slots and an id of 0 never
         // matches.
         if (ids[i] > 0 && id == ids[i]) {
            return true;
         }
      }

      return false;
   }

   // Returns a decision code for the slot; see codeName for the meaning of each code.
   public static int classifyItem(ItemSlot slot, long now) {
      if (slot != null && slot.data != null) {
         byte type = slot.data.type;
         short id = slot.data.id;
         // Type 26 is decided by id alone before any other test: ids 0 to 3 give 5, others 6.
         if (type == 26) {
            return id >= 0 && id <= 3 ? 5 : 6;
         } else if (slot.upgradeLevel > 0 && slot.data.level < 100) {
            return 1;
         } else if (isKnownId(id)) {
            return 2;
         } else if (slot.locked) {
            return 3;
         } else if (now - slot.lastChangeTime < 5000L) {
            return 4;
         } else if (type >= 10 && (type < 29 || type > 32)) {
            return 6;
         } else if (type < 10 && !Actor.legacyMode) {
            // Example: level 40 with id 700 gives 7; level 60 or id 781 gives 8.
            return slot.data.level < 50 && id <= 780 ? 7 : 8;
         } else if (!slot.infoLoaded) {
            return 9;
         } else if (hasAttribute(slot, 85)) {
            return 10;
         } else if (type >= 29 && type <= 32) {
            // Types 29 to 32: nonzero stage gives 11, stage 0 gives 12.
            return slot.stage != 0 ? 11 : 12;
         } else if (slot.stage == 5 && id <= 780) {
            return 13;
         } else if (countAttribute(slot, 2) == 0) {
            return 14;
         } else {
            // The first missing option decides: a type 1 slot with options 0, 1 and 8 but not 10
            // gives 17, and one with all of them gives 6, before the level-0 count below is
            // reached.
            if (type == 1) {
               if (!hasAttribute(slot, 0) || !hasAttribute(slot, 1)) {
                  return 15;
               }

               if (!hasAttribute(slot, 8) && !hasAttribute(slot, 9)) {
                  return 16;
               }

               if (!hasAttribute(slot, 10)) {
                  return 17;
               }

               return 6;
            } else if (!hasAttribute(slot, 6) || !hasAttribute(slot, 7)) {
               return 18;
            }

            if (countAttribute(slot, 0) < 2) {
               return 19;
            } else {
               return type == 8 && !hasAttribute(slot, 16) ? 20 : 6;
            }
         }
      } else {
         return 0;
      }
   }

   public static boolean isLowLevelItem(ItemSlot slot) {
      // True only for types 0 to 9 with id below 780; null slot or data gives false.
      return slot != null && slot.data != null && slot.data.type >= 0 && slot.data.type <= 9 && slot.data.id < 780;
   }

   public static int classifyLockedItem(ItemSlot slot, long now) {
      if (slot != null && slot.data != null) {
         // Bound is checked first, so a slot both bound and locked gives 26.
         if (slot.bound) {
            return 26;
         } else if (slot.locked) {
            return 3;
         } else if (now - slot.lastChangeTime < 5000L) {
            return 4;
         } else if (!isLowLevelItem(slot)) {
            return 27;
         } else if (!slot.infoLoaded) {
            return 9;
         } else {
            // Reached only for low-level slots with info loaded.
            return slot.stage == 5 ? 13 : 30;
         }
      } else {
         return 0;
      }
   }

   public static int classifyUpgradeState(ItemSlot slot) {
      if (slot != null && slot.data != null) {
         if (!isLowLevelItem(slot)) {
            return 27;
         } else {
            // Low-level slots give 28 when upgraded and 29 otherwise.
            return slot.upgradeLevel > 0 ? 28 : 29;
         }
      } else {
         return 0;
      }
   }

   public static String codeName(int code) {
      switch(code) {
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
         // Codes outside 0 to 32 give "UNKNOWN_" plus the number, e.g. "UNKNOWN_40".
         return "UNKNOWN_" + code;
      }
   }

   private static boolean hasAttribute(ItemSlot slot, int attributeId) {
      // Matches on the option value's id, while countAttribute matches its level field; both skip
      // null entries and null values.
      if (slot.options == null) {
         return false;
      } else {
         for(int i = 0; i < slot.options.size(); ++i) {
            IntPair option = (IntPair)slot.options.elementAt(i);
            if (option != null && option.value != null && option.value.id == attributeId) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Counts options whose value's level equals the argument; a null option list counts as 0.
    */
   private static int countAttribute(ItemSlot slot, int level) {
      if (slot.options == null) {
         return 0;
      } else {
         int count = 0;

         for(int i = 0; i < slot.options.size(); ++i) {
            IntPair option = (IntPair)slot.options.elementAt(i);
            if (option != null && option.value != null && option.value.level == level) {
               ++count;
            }
         }

         return count;
      }
   }
}
