/*
 * Allocates a SlotInfo array sized by kind: 0 gives 8, 1 gives 18, 2 gives 10, 3 gives 2; other
 * kinds leave slots null.
 */
package app.game;

public final class SlotArray
{
    public SlotInfo[] slots;

    public SlotArray(final int kind) {
        if (kind == 0) {
            this.slots = new SlotInfo[8];
        }
        if (kind == 1) {
            this.slots = new SlotInfo[18];
        }
        if (kind == 2) {
            this.slots = new SlotInfo[10];
        }
        if (kind == 3) {
            this.slots = new SlotInfo[2];
        }
    }
}
