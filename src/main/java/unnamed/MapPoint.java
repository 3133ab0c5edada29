/*
 * Stores a map position as three shorts plus two byte fields. Coordinates are narrowed by the
 * constructor, so values outside the short range wrap, for example 40000 becomes -25536.
 */
package unnamed;

public final class MapPoint {
    public short xPos, yPos, zPos;
    public byte flags;
    public byte state = 0;

    public MapPoint(int x, int y, int z) {
        this.zPos = (short) z;
        this.xPos = (short) x;
        this.yPos = (short) y;
    }
}
