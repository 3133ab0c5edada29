/*
 * Draws one row of an image cut into equal horizontal rows of tileHeight pixels, always taking the
 * region that starts at the image's left edge.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TiledImage {
    private Image image;
    private int[] rowOffsets;
    private int tileWidth;
    private int tileHeight;
    private int rowCount;
    private int imageHeight;

    public TiledImage(Image image, int tileWidth, int tileHeight) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.imageHeight = image.getHeight();
        // Integer division drops a partial last row: a 100-pixel image with 32-pixel tiles gives 3
        // rows at offsets 0, 32 and 64, and the bottom 4 pixels are never drawn. A tileHeight of 0
        // throws ArithmeticException here.
        this.rowCount = imageHeight / tileHeight;
        this.rowOffsets = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rowOffsets[i] = i * tileHeight;
        }
    }

    public final void drawTile(int rowIndex, int x, int y, int transform, int anchor, Graphics g) {
        // An out-of-range row draws nothing rather than throwing.
        if (rowIndex < 0 || rowIndex >= rowCount) return;
        g.drawRegion(image, 0, rowOffsets[rowIndex], tileWidth, tileHeight, transform, x, y, anchor);
    }
}
