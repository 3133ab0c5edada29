/*
 * Holds a SlotData array whose length depends on the argument: 0 gives 8, 1 gives 18, 2 gives 10,
 * 3 gives 2. Any other value leaves slots null.
 */
package app.auto;

public final class SlotGroup {
    public SlotData[] slots;

    public SlotGroup(int slotCount) {
        if (slotCount == 0) {
            this.slots = new SlotData[8];
        }

        if (slotCount == 1) {
            this.slots = new SlotData[18];
        }

        if (slotCount == 2) {
            this.slots = new SlotData[10];
        }

        if (slotCount == 3) {
            this.slots = new SlotData[2];
        }
    }
}
