/*
 * Cuts a sprite sheet into rows of equal height, each one frame, and draws a chosen row. The row
 * count is the image height divided by the frame height, rounded down, so any partial strip at the
 * bottom is never drawn.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class ImageStrip {
   private Image image;
   private int[] rowOffsets;
   private int rowCount;
   private int frameWidth;
   private int frameHeight;
   private int imageHeight;

   public ImageStrip(Image img, int fw, int fh) {
      this.image = img;
      this.frameWidth = fw;
      this.frameHeight = fh;
      this.imageHeight = img.getHeight();
      this.rowCount = this.imageHeight / fh;
      this.rowOffsets = new int[this.rowCount];

      for(int i = 0; i < this.rowCount; ++i) {
         this.rowOffsets[i] = i * fh;
      }

   }

   /**
    * A row outside 0 to rowCount - 1 draws nothing. Each frame is read from the left edge of the
    * sheet, frameWidth wide.
    */
   public final void drawRow(int row, int x, int y, int transform, int anchor, GameGraphics g) {
      if (row >= 0 && row < this.rowCount) {
         g.drawRegion(this.image, 0, this.rowOffsets[row], this.frameWidth, this.frameHeight, transform, x, y, anchor);
      }
   }
}
