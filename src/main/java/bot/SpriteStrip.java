/*
 * Draws one band at a time from an image split vertically into equal-height rows of a fixed width.
 */
package bot;

import javax.microedition.lcdui.Image;

public final class SpriteStrip {
    private int width;
    private int rowHeight;
    private int rowCount;
    private Image image;
    private int[] rowOffsets;
    private int imageHeight;

    /**
     * Row count is the image height divided by rowHeight, rounded down, so a partial band at the
     * bottom is never drawable. For example, height 100 with rowHeight 30 gives rows at offsets 0,
     * 30 and 60.
     */
    public SpriteStrip(Image image, int width, int rowHeight) {
        this.image = image;
        this.width = width;
        this.rowHeight = rowHeight;
        this.imageHeight = image.getHeight();
        this.rowCount = this.imageHeight / rowHeight;
        this.rowOffsets = new int[this.rowCount];
        for (int i = 0; i < this.rowCount; i++) {
            this.rowOffsets[i] = i * rowHeight;
        }
    }

    /**
     * Row numbers outside 0 to rowCount-1 are ignored, and nothing is drawn.
     */
    public final void drawRow(int row, int x, int y, int transform, int anchor, Graphics g) {
        if (row >= 0 && row < this.rowCount) {
            g.drawRegion(this.image, 0, this.rowOffsets[row], this.width, this.rowHeight, transform, x, y, anchor);
        }
    }
}
