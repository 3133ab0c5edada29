/*
 * Splits an image into equally tall rows, each tileWidth wide from the left edge, and draws one
 * row per call through the canvas region call.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class TiledImage
{
    private Image image;
    private int tileWidth;
    private int tileHeight;
    private int rowCount;
    private int[] rowOffsets;
    private int imageHeight;

    public TiledImage(final Image image, final int tileWidth, final int tileHeight) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.imageHeight = image.getHeight();
        // Integer division drops a partial bottom row, e.g. a 100-pixel image with 24-pixel tiles
        // gives 4 rows.
        this.rowCount = this.imageHeight / tileHeight;
        this.rowOffsets = new int[this.rowCount];
        int offset = 0;
        for (int i = 0; i < this.rowCount; ++i) {
            this.rowOffsets[i] = offset;
            offset += tileHeight;
        }
    }

    public final void drawRow(final int row, final int x, final int y, final int transform, final int anchor, final GraphicsCanvas graphicsCanvas) {
        // An out-of-range row draws nothing.
        if (row >= 0 && row < this.rowCount) {
            graphicsCanvas.drawRegion(this.image, 0, this.rowOffsets[row], this.tileWidth, this.tileHeight, transform, x, y, anchor);
        }
    }
}
