package app.game;

// inventory item entry; getLabel() puts the quantity into the displayed name
public final class ItemEntry {
    public int amount;
    public ItemType type;
    private String label; // cached display string

    public final String getLabel() {
        // Built once and cached, so later changes to amount or type do not show. For id 62, an
        // amount of 1500 shows as 1.5.
        if (label == null) {
            // items with ID 62, 64, or 70: amount is shown divided by 1000, as a float
            if (type.id == 62 || type.id == 64 || type.id == 70) {
                float _q = amount / 1000f;
                label = GameUtil.replaceAll(type.name, "#", String.valueOf(_q));
            } else {
                label = GameUtil.replaceAll(type.name, "#", String.valueOf(amount));
            }
        }
        return label;
    }
}
