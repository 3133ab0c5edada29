/*
 * Mutable rectangle given by its left and top edges plus width and height, all zero until
 * assigned.
 */
package unnamed;

public final class Rect {
    public int left;
    public int top;
    public int width;
    public int height;

    public Rect() {
    }
}
