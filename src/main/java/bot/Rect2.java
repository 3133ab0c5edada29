/*
 * Holds the four edges of a rectangle as shorts, stored as given with no ordering or range check.
 */
package bot;

public final class Rect2 {
    public short left;
    public short top;
    public short right;
    public short bottom;
    
    public Rect2(short left, short top, short right, short bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
