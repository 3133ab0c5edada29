/*
 * Holds the four edges of a rectangle as shorts; they are set once by the constructor and then
 * read or changed directly.
 */
package app.game;

public final class Bounds {

    // axis-aligned bounding box
    public short left;
    public short top;
    public short right;
    public short bottom;

    public Bounds(short left, short top, short right, short bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
