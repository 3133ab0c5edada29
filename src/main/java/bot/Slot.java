/*
 * Plain record of an index, a name and an int value.
 */
package bot;

public final class Slot {
    public int index;
    public String name;
    public int value;
}
