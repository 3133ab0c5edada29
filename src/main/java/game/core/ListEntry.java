package game.core;

/**
 * Plain record of an id, a name and a count, with no behaviour.
 */
public final class ListEntry {
    public int id;
    public String name;
    public int count;
}
