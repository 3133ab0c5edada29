/*
 * Plain holder of an id and a name; ItemKey reads both when it builds its text.
 */
package bot;

public final class MapInfo {
    public int id;
    public String name;
    public MapInfo() {
    }
}
