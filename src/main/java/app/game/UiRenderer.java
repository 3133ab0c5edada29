/*
 * Draws shared screen chrome onto a GraphicsCanvas: the three-button bar at the bottom, title
 * panels built from 29x27 tiles cut from ActorList.panelSprites, framed message boxes and plain
 * filled rectangles. GameCanvas.advancedUi steers the layout, picking the font, the text drop, the
 * button style and whether frame corners are drawn. Colors live in static fields so callers share
 * them, and the frame and fill methods set their color before each shape instead of relying on
 * what an earlier call left on the canvas.
 */
package app.game;

import javax.microedition.lcdui.Image;

/**
 * Cac ham ve giao dien: thanh nut duoi man hinh, panel, khung va nen.
 */
public final class UiRenderer
{
    // mau nen va chieu cao thanh duoi
    public static int colorBorderDark = 6562304;
    public static int colorBgBlue = 9581056;
    public static int colorBgDark = 3937280;
    public static int colorBgAlt= 15224576;
    public static int colorWhite= 16777215;
    /**
     * Height of the bottom band drawn by drawHeaderBar; button placement uses
     * LayoutMetrics.menuBarHeight instead.
     */
    public static int headerHeight= 24;

    /**
     * An instance is only needed for drawMessageBox, the single non-static method.
     */
    public UiRenderer() {
    }
    // ve ba nut o cuoi man hinh
    public static void drawItemSlots(final GraphicsCanvas g, final MenuItem left, final MenuItem center, final MenuItem right) {
        // Advanced UI pairs the large font with a 3-pixel text drop; the simple UI uses the small
        // font with a 1-pixel drop.
        final TextDrawer font = (GameCanvas.advancedUi ? TextDrawer.fontLarge : TextDrawer.fontSmall);
        final int textDy = (GameCanvas.advancedUi ? 3 : 1);
        if (!GameCanvas.advancedUi) {
            // Simple mode draws text only, the left label at x 5 and the center label at centerX;
            // the text y is the bar top plus 4 plus textDy, e.g. a 320-high screen with a 20-pixel
            // bar gives 320 - 20 + 4 + 1 = 305.
            if (left != null) font.drawText(g, left.textId, 5, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 4 + textDy, 0);
            if (center != null) {
                font.drawText(g, center.textId, GameCanvas.centerX, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 4 + textDy, 2);
            }
            // nut phai: icon neu co, khong thi chu
            if (right != null) {
                // An icon takes the place of the right label and sits 5 pixels in from the right
                // edge and 11 above the bottom.
                if (right.icon != null) {
                    g.drawImage(right.icon, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 11, 10);
                }
                else {
                    font.drawText(g, right.textId, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 4 + textDy, 1);
                }
            }
        }
        else {
            // nut trai
            if (left != null && font.countOf(left.textId) > 0) {
                // A button whose remaining and total are both positive draws itself through
                // drawCooldown instead of background and label; a button is only drawn at all when
                // countOf reports a positive count for its textId.
                if (left.remaining > 0 && left.total > 0) {
                    left.drawCooldown(g);
                }
                else {
                    // LayoutMetrics.focusedButton picks the focused button, 0 left, 1 center, 2
                    // right; it gets iconFocused as background and the others get iconNormal.
                    if (LayoutMetrics.focusedButton == 0) {
                        g.drawImage(ActorList.iconFocused, 1, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 1, 0);
                    }
                    else {
                        g.drawImage(ActorList.iconNormal, 1, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 1, 0);
                    }
                    // Backgrounds start at x 1, centerX - 35 and screenWidth - 71, and each label
                    // is drawn 34 or 35 pixels to the right of its background at x 35, centerX and
                    // screenWidth - 35.
                    font.drawText(g, left.textId, 35, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 4 + textDy, 2);
                }
            }
            // nut giua
            if (center != null && font.countOf(center.textId) > 0) {
                if (center.remaining > 0 && center.total > 0) {
                    center.drawCooldown(g);
                }
                else {
                    if (LayoutMetrics.focusedButton == 1) {
                        g.drawImage(ActorList.iconFocused, GameCanvas.centerX - 35, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 1, 0);
                    }
                    else {
                        g.drawImage(ActorList.iconNormal, GameCanvas.centerX - 35, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 1, 0);
                    }
                    font.drawText(g, center.textId, GameCanvas.centerX, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 4 + textDy, 2);
                }
            }
            // nut phai
            if (right != null && font.countOf(right.textId) > 0) {
                if (right.remaining > 0 && right.total > 0) {
                    right.drawCooldown(g);
                    // While the right button shows its cooldown, its background and label are not
                    // drawn; nothing else follows in the method.
                    return;
                }
                if (LayoutMetrics.focusedButton == 2) {
                    // The right background starts 71 pixels in from the right edge.
                    g.drawImage(ActorList.iconFocused, GameCanvas.screenWidth - 71, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 1, 0);
                }
                else {
                    g.drawImage(ActorList.iconNormal, GameCanvas.screenWidth - 71, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 1, 0);
                }
                font.drawText(g, right.textId, GameCanvas.screenWidth - 35, GameCanvas.screenHeight - LayoutMetrics.menuBarHeight + 4 + textDy, 2);
            }
        }
    }
    // ve thanh nen o cuoi man hinh
    public static void drawHeaderBar(final GraphicsCanvas g) {
        // Only the simple UI gets this band; with advancedUi nothing is drawn.
        if (GameCanvas.advancedUi) {
            return;
        }
        g.setColor(0);
        // Black band over the bottom headerHeight pixels, e.g. with headerHeight 24 on a 320-high
        // screen it starts at y 296.
        g.fillRect(0, GameCanvas.screenHeight - UiRenderer.headerHeight, GameCanvas.screenWidth, UiRenderer.headerHeight + 1);
        g.setColor(8947848);
        // A one-pixel line one row below the band top, at y 297 for the same numbers.
        g.fillRect(0, GameCanvas.screenHeight - (UiRenderer.headerHeight - 1), GameCanvas.screenWidth, 1);
    }
    // ve panel tieu de
    public static void drawSmallPanel(final GraphicsCanvas g, final boolean lat, final int x, final int y, final int w, final int tx, final int ty, final String title) {
        // lat picks the tile set from panelSprites: true takes 29x27 tiles at source y 81, 108 and
        // 135, false at 0, 27 and 54, all from x 0.
        g.setColor(0);
        if (lat) {
            g.drawRegion(ActorList.panelSprites, 0, 81, 29, 27, 0, x, y, 0);
            g.drawRegion(ActorList.panelSprites, 0, 135, 29, 27, 0, x + w - 29, y, 0);
            g.drawRegion(ActorList.panelSprites, 0, 108, 29, 27, 0, x + w - 58, y, 0);
            // The loop lays (w-58)/29 middle tiles from x+29, and the fixed middle tile at x+w-58
            // covers what integer division leaves; e.g. w 150 gives 3 tiles ending at x+116, the
            // fixed tile spans x+92 to x+121 and the right cap starts at x+121.
            for (int i = 0; i < (w - 58) / 29; ++i) {
                g.drawRegion(ActorList.panelSprites, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        }
        else {
            g.drawRegion(ActorList.panelSprites, 0, 0, 29, 27, 0, x, y, 0);
            g.drawRegion(ActorList.panelSprites, 0, 54, 29, 27, 0, x + w - 29, y, 0);
            g.drawRegion(ActorList.panelSprites, 0, 27, 29, 27, 0, x + w - 58, y, 0);
            for (int i = 0; i < (w - 58) / 29; ++i) {
                g.drawRegion(ActorList.panelSprites, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        }
        // The title is drawn after the tiles so it lies on top, at tx, ty given apart from the
        // panel position.
        TextDrawer.fontSmall.drawText(g, title, tx, ty, 0);
    }
    // ve panel tieu de co to phan ben trong
    public static void drawTitledPanel(final GraphicsCanvas g, final boolean lat, final int x, final int y, final int w, final int h, final int tx, final int ty, final String title) {
        // Builds the same tiled header as drawSmallPanel, then fills the body before the title is
        // drawn.
        g.setColor(0);
        if (lat) {
            g.drawRegion(ActorList.panelSprites, 0, 81, 29, 27, 0, x, y, 0);
            g.drawRegion(ActorList.panelSprites, 0, 135, 29, 27, 0, x + w - 29, y, 0);
            g.drawRegion(ActorList.panelSprites, 0, 108, 29, 27, 0, x + w - 58, y, 0);
            for (int i = 0; i < (w - 58) / 29; ++i) {
                g.drawRegion(ActorList.panelSprites, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        }
        else {
            g.drawRegion(ActorList.panelSprites, 0, 0, 29, 27, 0, x, y, 0);
            g.drawRegion(ActorList.panelSprites, 0, 54, 29, 27, 0, x + w - 29, y, 0);
            g.drawRegion(ActorList.panelSprites, 0, 27, 29, 27, 0, x + w - 58, y, 0);
            for (int i = 0; i < (w - 58) / 29; ++i) {
                g.drawRegion(ActorList.panelSprites, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        }
        // The body area starts 3 pixels right of x and 1 below y and is 4 pixels narrower and
        // shorter than w and h.
        g.fillInner(x + 3, y + 1, w - 4, h - 4);
        TextDrawer.fontSmall.drawText(g, title, tx, ty, 0);
    }
    // ve hop thong bao, co the kem icon
    public final void drawMessageBox(final GraphicsCanvas g, final int x, final int y, final int w, final int h, final String[] lines, final Image icon) {
        int nextY;
        int i;
        // Without an icon the frame matches the box; each line is drawn at x + w/2 and stepped
        // down by the small font line height, starting 20 pixels below y less one line height,
        // e.g. line height 12 puts lines at y+8, y+20.
        if (icon == null) {
            drawFrame(x, y, w, h, g);
            nextY = y + 20 - TextDrawer.fontSmall.lineHeight();
            for (i = 0; i < lines.length; ++i) {
                TextDrawer.fontSmall.drawText(g, lines[i], x + w / 2, nextY, 2);
                nextY += TextDrawer.fontSmall.lineHeight();
            }
        }
        else {
            // With an icon the frame grows upward by the icon height while its bottom stays at
            // y+h, and the text moves up by the same amount; e.g. y 100, icon height 16 and line
            // height 12 put the frame top at 84 and the first line at 92.
            drawFrame(x, y - icon.getHeight(), w, h + icon.getHeight(), g);
            // The icon is placed at the box center x, 4 pixels above the middle of the given box.
            g.drawImage(icon, x + w / 2, y + h / 2 - 4, 33);
            nextY = y + 20 - TextDrawer.fontSmall.lineHeight();
            for (i = 0; i < lines.length; ++i) {
                TextDrawer.fontSmall.drawText(g, lines[i], x + w / 2, nextY - icon.getHeight(), 2);
                nextY += TextDrawer.fontSmall.lineHeight();
            }
        }
    }
    // ve khung co to nen
    public static void drawFrame(final int x, final int y, final int w, final int h, final GraphicsCanvas g) {
        // Fills the box first so the three outlines drawn after it stay visible on top.
        g.setColor(UiRenderer.colorBorderDark);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        // drawRect covers width+1 pixels, so the black outline runs from x-2 to x+w+1, a 2-pixel
        // margin; the next two outlines use margins of 1 and 0, the last lying on the box edge.
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(13948116);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(5720393);
        g.drawRect(x, y, w - 1, h - 1);
        // With advancedUi, cornerImages[0] is drawn unchanged at the top left and with transforms
        // 2, 1 and 3 at the other corners, 4 pixels outside horizontally and 3 vertically;
        // cornerImages[1] is centered on the top edge.
        if (GameCanvas.advancedUi) {
            g.drawImage(GameCanvas.cornerImages[0], x - 4, y - 3, 20);
            g.drawRegion(GameCanvas.cornerImages[0], 0, 0, GameCanvas.cornerWidth, GameCanvas.cornerHeight, 2, x + w + 4, y - 3, Palette.anchorTopRight);
            g.drawRegion(GameCanvas.cornerImages[0], 0, 0, GameCanvas.cornerWidth, GameCanvas.cornerHeight, 1, x - 4, y + h + 3, Palette.anchorBottomLeft);
            g.drawRegion(GameCanvas.cornerImages[0], 0, 0, GameCanvas.cornerWidth, GameCanvas.cornerHeight, 3, x + w + 4, y + h + 3, Palette.anchorBottomRight);
            g.drawImage(GameCanvas.cornerImages[1], x + w / 2, y - 4, Palette.anchorTopCenter);
        }
    }
    // ve khung khong to nen
    public static void drawFrameHighlight(final int x, final int y, final int w, final int h, final GraphicsCanvas g) {
        // Same outlines and corners as drawFrame but without the fill, so whatever is already
        // drawn inside stays visible.
        g.setColor(0);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        g.setColor(13948116);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(5720393);
        g.drawRect(x, y, w - 1, h - 1);
        if (GameCanvas.advancedUi) {
            g.drawImage(GameCanvas.cornerImages[0], x - 4, y - 3, 20);
            g.drawRegion(GameCanvas.cornerImages[0], 0, 0, GameCanvas.cornerWidth, GameCanvas.cornerHeight, 2, x + w + 4, y - 3, Palette.anchorTopRight);
            g.drawRegion(GameCanvas.cornerImages[0], 0, 0, GameCanvas.cornerWidth, GameCanvas.cornerHeight, 1, x - 4, y + h + 3, Palette.anchorBottomLeft);
            g.drawRegion(GameCanvas.cornerImages[0], 0, 0, GameCanvas.cornerWidth, GameCanvas.cornerHeight, 3, x + w + 4, y + h + 3, Palette.anchorBottomRight);
            g.drawImage(GameCanvas.cornerImages[1], x + w / 2, y - 4, Palette.anchorTopCenter);
        }
    }
    // to nen hinh chu nhat bang colorBorderDark
    public static void fillDarkRect(final int x, final int y, final int w, final int h, final GraphicsCanvas g) {
        // Sets the color on every call because the canvas keeps whatever color was set last.
        g.setColor(UiRenderer.colorBorderDark);
        g.fillRect(x, y, w, h);
    }
    // to nen hinh chu nhat bang colorBgBlue
    public static void fillBlueRect(final int x, final int y, final int w, final int h, final GraphicsCanvas g) {
        // Same pattern as fillDarkRect with colorBgBlue.
        g.setColor(UiRenderer.colorBgBlue);
        g.fillRect(x, y, w, h);
    }
}
