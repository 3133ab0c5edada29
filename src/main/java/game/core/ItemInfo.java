package game.core;

/**
 * Plain id and name pair that ItemRef uses to build its key.
 */
public final class ItemInfo {
    public int id;
    public String name;
}
