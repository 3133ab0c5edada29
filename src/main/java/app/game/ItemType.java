package app.game;

// [ITEM] Item info; name is the display name, "#" in it is replaced by the amount
public final class ItemType {
    /**
     * ids 62, 64 and 70 make ItemEntry show the amount divided by 1000.
     */
    public int id;
    public String name;
}
