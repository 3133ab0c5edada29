package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a javax Graphics (of the screen or of an image). Drawing a null image, or a region that
 * lies outside its image, draws nothing instead of throwing.
 */
public class GraphicsCanvas {
    /** Pixel scale of map images (MapManager sizes its minimap image with it). */
    public static int scale = 1;
    /** Scale of UI elements such as the soft-key buttons. */
    public static int uiScale = 1;

    /**
     * Clip and translation set through this wrapper stay on this Graphics.
     */
    private final Graphics graphics;

    public GraphicsCanvas(Graphics graphics) {
        this.graphics = graphics;
    }

    public final Graphics getGraphics() {
        return this.graphics;
    }

    public static int imageWidth(Image image) {
        // A missing image measures 0 by 0, so layout around it takes no space.
        return image == null ? 0 : image.getWidth();
    }

    public static int imageHeight(Image image) {
        return image == null ? 0 : image.getHeight();
    }

    public final void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    /** Outline of a box in the current colour (the minimap's frame lines). */
    public final void drawBorder(int x, int y, int width, int height) {
        // As drawRect, the outline covers width + 1 by height + 1 pixels.
        this.graphics.drawRect(x, y, width, height);
    }

    /** Fills the inner area of a panel in the current colour. */
    public final void fillInner(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            this.graphics.drawImage(image, x, y, anchor);
        }
    }

    public final void drawRegion(Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        // Skip instead of letting drawRegion throw. For example, a 16-wide image with srcX 10 and
        // width 8 reaches 18 > 16, so nothing is drawn.
        if (image == null || width <= 0 || height <= 0 || srcX < 0 || srcY < 0
                || srcX + width > image.getWidth() || srcY + height > image.getHeight()) {
            return;
        }
        this.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public final void translate(int x, int y) {
        // Translation adds to the current one; undo it with the negated values.
        this.graphics.translate(x, y);
    }

    public final int getTranslateX() {
        return this.graphics.getTranslateX();
    }

    public final int getTranslateY() {
        return this.graphics.getTranslateY();
    }

    public final void setClip(int x, int y, int width, int height) {
        // Replaces the clip, while clipRect only narrows the current one.
        this.graphics.setClip(x, y, width, height);
    }

    public final void clipRect(int x, int y, int width, int height) {
        this.graphics.clipRect(x, y, width, height);
    }
}
