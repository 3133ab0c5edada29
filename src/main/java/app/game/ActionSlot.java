package app.game;

/**
 * An item a character holds (bag, box, equipment, mount slots, trade). index is its slot in the
 * list it belongs to; type says which list (0 bag, 1 box, 2 equipment, 51 mount).
 */
public class ActionSlot {
    public BuffRef item;
    public int index;
    public int type;
    /**
     * One by default, so a slot built without a count is a single item.
     */
    public int count = 1;
    /** Upgrade level (+N). */
    public int upgradeLevel;
    /** Quality grade (5 = the best). */
    public int grade;
    /** Byte the mount packet sends after the template id. */
    public byte stack;
    /**
     * Set for locked items.
     */
    public boolean locked;
    public long expiresAt;
    /** ItemOption entries; null until the server sent them. */
    public SyncVector options;
    /** Price and level of the item detail (ITEM_INFO) have arrived. */
    public boolean infoLoaded;
    /**
     * Time the detail was last asked for.
     */
    public long infoRequestAt;
    public int price;
    /** Time of the last drop/sell request for this item. */
    public long lastActionTime;
    /** The item filter decided to keep it. */
    public boolean keep;
    /** Already used up, waiting for the server to remove it. */
    public boolean consumed;

    public ActionSlot() {
    }

    public ActionSlot(BuffRef item, int index, int count) {
        this.item = item;
        this.index = index;
        this.count = count;
    }

    /** -1 while the options are missing, 1 when the detail is loaded, 0 otherwise. */
    public int getState() {
        // The options come first. A slot with infoLoaded but no options still reports -1.
        if (options == null) {
            return -1;
        }
        return infoLoaded ? 1 : 0;
    }

    /** Clothes: hat, shirt, gloves, pants, shoes (types 0, 2, 4, 6, 8). */
    public boolean isSmall() {
        // Even types from 0 to 8 only. The weapon (1) and all odd types fall outside.
        return item != null && item.type >= 0 && item.type <= 8 && item.type % 2 == 0;
    }

    /** Jewellery: necklace, ring, jade, amulet (types 3, 5, 7, 9). */
    public boolean isMedium() {
        // Odd types from 3 to 9. Type 1 is odd but excluded, since it is the weapon.
        return item != null && item.type >= 3 && item.type <= 9 && item.type % 2 == 1;
    }

    /** The weapon (type 1). */
    public boolean isLarge() {
        return item != null && item.type == 1;
    }
}
