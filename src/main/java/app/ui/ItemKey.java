/*
 * Builds a display key by putting the item id into the # placeholders of the type's name.
 */
package app.ui;

public final class ItemKey {

    public ItemType itemType;

    public int itemId;

    private String cachedKey;

    public final String getKey() {
        // The key is worked out on the first call and never recomputed, so changing itemType or
        // itemId afterwards leaves it unchanged.
        if (this.cachedKey == null) {
            // For type ids 62, 64 and 70 the id is shown divided by 1000, so 1500 becomes "1.5".
            if (this.itemType.id == 62 || this.itemType.id == 64 || this.itemType.id == 70) {
                float id = ((float) this.itemId) / 1000.0F;
                this.cachedKey = GameUtil.replaceAll(this.itemType.name, "#", String.valueOf(id));
            } else {
                this.cachedKey = GameUtil.replaceAll(this.itemType.name, "#", String.valueOf(this.itemId));
            }
        }
        return this.cachedKey;
    }
}
