package app.game;

import javax.microedition.lcdui.Image;

/**
 * A vertical strip of equally sized tiles. Row n starts at y = n * tileHeight; for example, a 96
 * px image with tileHeight 32 has rows at 0, 32 and 64.
 */
public final class TiledImage
{
    private Image image;
    private int tileWidth;
    private int tileHeight;
    private int rowCount;
    private int[] rowOffsets;
    private int imageHeight;

    public TiledImage(final Image image, final int n, final int n2) {
        this.image = image;
        this.tileWidth = n;
        this.tileHeight = n2;
        this.imageHeight = image.getHeight();
        // Integer division drops a partial row at the bottom.
        this.rowCount = this.imageHeight / n2;
        this.rowOffsets = new int[this.rowCount];
        int n3 = 0;
        for (int i = 0; i < this.rowCount; ++i) {
            this.rowOffsets[i] = n3;
            n3 += n2;
        }
    }

    public final void drawRow(final int n, final int n2, final int n3, final int n4, final int n5, final GraphicsCanvas graphicsCanvas) {
        // Row numbers out of range draw nothing.
        if (n >= 0 && n < this.rowCount) {
            graphicsCanvas.drawRegion(this.image, 0, this.rowOffsets[n], this.tileWidth, this.tileHeight, n4, n2, n3, n5);
        }
    }
}
