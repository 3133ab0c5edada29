/*
 * Plain mutable rectangle given by left, top, width and height.
 */
package app.auto;

public final class Rect {
   public int left;
   public int top;
   public int width;
   public int height;
}
