/*
 * Allocates a slot array whose length depends on a type code: 0 gives 8, 1 gives 18, 2 gives 10
 * and 3 gives 2.
 */
package game.core;

public final class SlotArray {
   public ItemSlot[] slots;

   /**
    * Any other type leaves slots null. The elements also start null and must be filled by the
    * caller.
    */
   public SlotArray(int type) {
      if (type == 0) {
         this.slots = new ItemSlot[8];
      }

      if (type == 1) {
         this.slots = new ItemSlot[18];
      }

      if (type == 2) {
         this.slots = new ItemSlot[10];
      }

      if (type == 3) {
         this.slots = new ItemSlot[2];
      }
   }
}
