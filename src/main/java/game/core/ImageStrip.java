/*
 * Treats one image as a vertical stack of equal-height tiles and draws one tile row on request.
 * The constructor stores the top offset of each row, and drawRow looks that offset up.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class ImageStrip {
   private int tileWidth;
   private int tileHeight;
   private int rowCount;
   private Image image;
   private int[] rowOffsets;
   private int imageHeight;

   public ImageStrip(Image image, int tileWidth, int tileHeight) {
      this.image = image;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.imageHeight = image.getHeight();
      // Integer division drops any partial strip at the bottom. For example, a 50-pixel-tall image
      // with 16-pixel tiles gives 3 rows at offsets 0, 16 and 32.
      this.rowCount = this.imageHeight / tileHeight;
      this.rowOffsets = new int[this.rowCount];

      for (int row = 0; row < this.rowCount; row++) {
         this.rowOffsets[row] = row * tileHeight;
      }
   }

   public final void drawRow(int row, int x, int y, int transform, int anchor, Graphics g) {
      // A row outside 0..rowCount-1 draws nothing instead of throwing.
      if (row >= 0 && row < this.rowCount) {
         g.drawRegion(this.image, 0, this.rowOffsets[row], this.tileWidth, this.tileHeight, transform, x, y, anchor);
      }
   }
}
