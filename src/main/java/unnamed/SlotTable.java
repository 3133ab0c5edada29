/*
 * Allocates an entry array sized by type: 8, 18, 10 or 2 slots for types 0 to 3. Any other type
 * leaves entries null, and allocated slots start null.
 */
package unnamed;

public final class SlotTable {
    public SlotEntry[] entries;

    public SlotTable(int type) {
        if (type == 0) this.entries = new SlotEntry[8];
        if (type == 1) this.entries = new SlotEntry[18];
        if (type == 2) this.entries = new SlotEntry[10];
        if (type == 3) this.entries = new SlotEntry[2];
    }
}
