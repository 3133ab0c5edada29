package app.game;

// [ITEM] An item entry with a display name and a quantity
public final class Stack {
    public int id;         // item ID
    public String name;    // display name
    /**
     * Starts at 0; nothing here keeps it non-negative.
     */
    public int count = 0;  // quantity / amount
}
