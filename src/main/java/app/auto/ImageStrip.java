/*
 * Wraps a vertical sheet of equal-height tiles and draws one tile by index. The constructor
 * precomputes each tile's top offset as index × tileHeight, and drawTile does nothing for an index
 * outside 0 to tileCount - 1.
 */
package app.auto;

import javax.microedition.lcdui.Image;

public final class ImageStrip {
   private Image sheet;
   private int tileWidth;
   private int tileHeight;
   private int imageHeight;
   private int[] tileOffsets;
   private int tileCount;

   public ImageStrip(Image sheet, int tileWidth, int tileHeight) {
      this.sheet = sheet;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.imageHeight = sheet.getHeight();
      // Integer division drops a partial tile at the bottom: a 100-pixel sheet with 32-pixel tiles
      // gives 3 tiles.
      this.tileCount = this.imageHeight / tileHeight;
      this.tileOffsets = new int[this.tileCount];

      for (int i = 0; i < this.tileCount; i++) {
         this.tileOffsets[i] = i * tileHeight;
      }
   }

   public final void drawTile(int tile, int x, int y, int transform, int anchor, Graphics g) {
      if (tile >= 0 && tile < this.tileCount) {
         g.drawRegion(this.sheet, 0, this.tileOffsets[tile], this.tileWidth, this.tileHeight, transform, x, y, anchor);
      }
   }
}
