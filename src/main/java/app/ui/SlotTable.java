/*
 * Sizes the slot array by type: 8, 18, 10 or 2 entries for types 0 to 3. Any other type leaves
 * slots null, and each entry starts null.
 */
package app.ui;

public final class SlotTable {
   public ItemSlot[] slots;

   public SlotTable(int slotType) {
      if (slotType == 0) {
         this.slots = new ItemSlot[8];
      }

      if (slotType == 1) {
         this.slots = new ItemSlot[18];
      }

      if (slotType == 2) {
         this.slots = new ItemSlot[10];
      }

      if (slotType == 3) {
         this.slots = new ItemSlot[2];
      }

   }
}
