/*
 * Holds a rectangle as its left and top edges plus its width and height.
 */
package app.ui;

public final class Rect {
   public int left;
   public int top;
   public int width;
   public int height;
}
