/*
 * Draws soft-key labels, a bottom bar on low-res screens, tiled button panels and bordered popup
 * frames onto a GameGraphics. Layout depends on Game.highRes: low-res screens get plain text and a
 * black bar, while high-res screens get icon backgrounds and corner images from Game.panelImages.
 * The static color fields are read at draw time, so changing one restyles every frame and fill
 * that uses it. Every helper is static except drawTextLines.
 */
package app.ui;

import javax.microedition.lcdui.Image;

/**
 * High-level drawing helpers for soft-key labels, text panels and popup frames.
 */
public final class UiPainter {

    // Color palette
    public static int colorBgDark   = 0x642200;
    public static int colorBgMid    = 0x923200;
    public static int colorBgLight  = 0x3C1400;
    public static int colorBorder   = 0xE84F00;
    public static int colorWhite    = 0xFFFFFF;

    /**
     * drawTitleBar fills this height plus one pixel, starting this many pixels above the bottom of
     * the screen.
     */
    public static int titleBarHeight = 24;

    public UiPainter() {
        // Extended palette, built but not stored
        int[] extPalette = {15970400, -844109861, 2250052, 16374659, 15906669, 12931125, 3108954};
    }

    // ── Quick slot bar (drawn at bottom of screen) ────────────────────────────

    public static void drawQuickSlots(GameGraphics g, SmsCallback left, SmsCallback center, SmsCallback right) {
        // A null callback leaves its position empty. High-res uses the small font and a 3 px text
        // offset; low-res uses the normal font and a 1 px offset.
        Fonts font = Game.highRes ? Fonts.fontSmall : Fonts.fontNormal;
        int offset = Game.highRes ? 3 : 1;

        // On low-res, the labels sit at x 5, at Game.centerX and at screenWidth - 5, 4 + offset px
        // below the top of the soft-key area. A right key that has an image draws the image
        // instead of its label.
        if (!Game.highRes) {
            // Simple low-res version
            if (left != null) {
                font.drawString(g, left.label, 5, Game.screenHeight - GameScreen.softKeyHeight + 4 + offset, 0);
            }
            if (center != null) {
                font.drawString(g, center.label, Game.centerX, Game.screenHeight - GameScreen.softKeyHeight + 4 + offset, 2);
            }
            if (right != null) {
                if (right.image != null) {
                    g.drawImage(right.image, Game.screenWidth - 5, Game.screenHeight - 11, 10);
                } else {
                    font.drawString(g, right.label, Game.screenWidth - 5, Game.screenHeight - GameScreen.softKeyHeight + 4 + offset, 1);
                }
            }
            return;
        }

        // high-res version with selected/plain icons
        if (left != null && font.textWidth(left.label) > 0) {
            if (left.width > 0 && left.height > 0) {
                left.draw(g);
            } else {
                if (GameScreen.focusedKey == 0) {
                    g.drawImage(GameState.selectedIcon, 1, Game.screenHeight - GameScreen.softKeyHeight + 1, 0);
                } else {
                    g.drawImage(GameState.plainIcon, 1, Game.screenHeight - GameScreen.softKeyHeight + 1, 0);
                }
                font.drawString(g, left.label, 35, Game.screenHeight - GameScreen.softKeyHeight + 4 + offset, 2);
            }
        }

        if (center != null && font.textWidth(center.label) > 0) {
            if (center.width > 0 && center.height > 0) {
                center.draw(g);
            } else {
                if (GameScreen.focusedKey == 1) {
                    g.drawImage(GameState.selectedIcon, Game.centerX - 35, Game.screenHeight - GameScreen.softKeyHeight + 1, 0);
                } else {
                    g.drawImage(GameState.plainIcon, Game.centerX - 35, Game.screenHeight - GameScreen.softKeyHeight + 1, 0);
                }
                font.drawString(g, center.label, Game.centerX, Game.screenHeight - GameScreen.softKeyHeight + 4 + offset, 2);
            }
        }

        if (right != null && font.textWidth(right.label) > 0) {
            if (right.width > 0 && right.height > 0) {
                right.draw(g);
            } else {
                if (GameScreen.focusedKey == 2) {
                    g.drawImage(GameState.selectedIcon, Game.screenWidth - 71, Game.screenHeight - GameScreen.softKeyHeight + 1, 0);
                } else {
                    g.drawImage(GameState.plainIcon, Game.screenWidth - 71, Game.screenHeight - GameScreen.softKeyHeight + 1, 0);
                }
                font.drawString(g, right.label, Game.screenWidth - 35, Game.screenHeight - GameScreen.softKeyHeight + 4 + offset, 2);
            }
        }
    }

    // ── Bottom bar ─────────────────────────────────────────────────────────────

    public static void drawTitleBar(GameGraphics g) {
        // Only on low-res: paints a black strip titleBarHeight + 1 px tall, then a grey 1 px line
        // one pixel below the strip's top. On high-res it draws nothing.
        if (!Game.highRes) {
            g.setColor(0);
            g.fillRect(0, Game.screenHeight - titleBarHeight, Game.screenWidth, titleBarHeight + 1);
            g.setColor(0x888888);
            g.fillRect(0, Game.screenHeight - (titleBarHeight - 1), Game.screenWidth, 1);
        }
    }

    // ── Compact/full text panel ────────────────────────────────────────────────

    public static void drawCompactTextPanel(GameGraphics g, boolean selected, int x, int y,
            int width, int textX, int textY, String text) {
        // Builds the panel from 29x27 tiles of GameState.buttonSprite. The selected state uses
        // source rows 81, 108 and 135 for the left cap, middle and right cap; the plain state uses
        // rows 0, 27 and 54.
        g.setColor(0);
        if (selected) {
            g.drawRegion(GameState.buttonSprite, 0, 81, 29, 27, 0, x, y, 0);
            g.drawRegion(GameState.buttonSprite, 0, 135, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(GameState.buttonSprite, 0, 108, 29, 27, 0, x + width - 58, y, 0);
            // (width - 58) / 29 rounds down, and the middle tile at x + width - 58 covers the gap
            // this leaves. Example: width 130 gives loop tiles at x+29 and x+58, a fixed middle
            // tile at x+72 and the right cap at x+101.
            for (int i = 0; i < (width - 58) / 29; i++) {
                g.drawRegion(GameState.buttonSprite, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        } else {
            g.drawRegion(GameState.buttonSprite, 0, 0, 29, 27, 0, x, y, 0);
            g.drawRegion(GameState.buttonSprite, 0, 54, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(GameState.buttonSprite, 0, 27, 29, 27, 0, x + width - 58, y, 0);
            for (int i = 0; i < (width - 58) / 29; i++) {
                g.drawRegion(GameState.buttonSprite, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        }
        Fonts.fontNormal.drawString(g, text, textX, textY, 0);
    }

    /**
     * Uses the same tiling as drawCompactTextPanel but clips the text to the panel's inside. The
     * clip is still set when this returns, so callers must reset it if later drawing must not be
     * cut off.
     */
    public static void drawTextPanel(GameGraphics g, boolean selected, int x, int y,
            int width, int height, int textX, int textY, String text) {
        g.setColor(0);
        if (selected) {
            g.drawRegion(GameState.buttonSprite, 0, 81, 29, 27, 0, x, y, 0);
            g.drawRegion(GameState.buttonSprite, 0, 135, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(GameState.buttonSprite, 0, 108, 29, 27, 0, x + width - 58, y, 0);
            for (int i = 0; i < (width - 58) / 29; i++) {
                g.drawRegion(GameState.buttonSprite, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        } else {
            g.drawRegion(GameState.buttonSprite, 0, 0, 29, 27, 0, x, y, 0);
            g.drawRegion(GameState.buttonSprite, 0, 54, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(GameState.buttonSprite, 0, 27, 29, 27, 0, x + width - 58, y, 0);
            for (int i = 0; i < (width - 58) / 29; i++) {
                g.drawRegion(GameState.buttonSprite, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        }
        // The clip starts 3 px in from the left and 1 px down, and is 4 px narrower and 4 px
        // shorter than the panel.
        g.setClip(x + 3, y + 1, width - 4, height - 4);
        Fonts.fontNormal.drawString(g, text, textX, textY, 0);
    }

    // ── Popup / dialog frames ──────────────────────────────────────────────────

    /** Draw a text panel for a popup (bordered box background) */
    public void drawTextLines(GameGraphics g, int x, int y, int width, int height, String[] lines, Image icon) {
        // Without an icon, lines are centered on x + width / 2 and begin one line height above y +
        // 20; for example, with y 100 and a 12 px line height, lines fall at 108, 120 and so on.
        if (icon == null) {
            drawFrame(x, y, width, height, g);
            int ty = y + 20 - Fonts.fontNormal.lineHeight();
            for (int i = 0; i < lines.length; i++) {
                Fonts.fontNormal.drawString(g, lines[i], x + width / 2, ty, 2);
                ty += Fonts.fontNormal.lineHeight();
            }
        } else {
            // With an icon, the frame grows upward by the icon's height and each line moves up by
            // the same amount. The icon is placed at the horizontal center, 4 px above the middle
            // of the box given.
            drawFrame(x, y - icon.getHeight(), width, height + icon.getHeight(), g);
            g.drawImage(icon, x + width / 2, y + height / 2 - 4, 33);
            int ty = y + 20 - Fonts.fontNormal.lineHeight();
            for (int i = 0; i < lines.length; i++) {
                Fonts.fontNormal.drawString(g, lines[i], x + width / 2, ty - icon.getHeight(), 2);
                ty += Fonts.fontNormal.lineHeight();
            }
        }
    }

    /** Draw standard popup frame with border and corners */
    public static void drawFrame(int x, int y, int width, int height, GameGraphics g) {
        // Fills with colorBgDark and then draws three nested outlines: black, light grey, and a
        // dark edge on the box's own border.
        g.setColor(colorBgDark);
        g.fillRect(x, y, width, height);

        g.setColor(0);
        // drawRect covers width + 1 pixels, so an outline that starts at x - 2 with width + 3 ends
        // two columns past the box's last column.
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0xD4D4D4);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(0x574949);
        g.drawRect(x, y, width - 1, height - 1);

        if (Game.highRes) {
            // The top-left corner image is reused for the other three corners with transforms 2, 1
            // and 3. The second panel image is centered on the top edge.
            g.drawImage(Game.panelImages[0], x - 4, y - 3, 20);
            g.drawRegion(Game.panelImages[0], 0, 0, Game.cornerWidth, Game.cornerHeight, 2, x + width + 4, y - 3, Palette.topRightColor);
            g.drawRegion(Game.panelImages[0], 0, 0, Game.cornerWidth, Game.cornerHeight, 1, x - 4, y + height + 3, Palette.bottomLeftColor);
            g.drawRegion(Game.panelImages[0], 0, 0, Game.cornerWidth, Game.cornerHeight, 3, x + width + 4, y + height + 3, Palette.bottomRightColor);
            g.drawImage(Game.panelImages[1], x + width / 2, y - 4, Palette.titleColor);
        }
    }

    /** Draw the popup frame border and corners without filling the background */
    public static void drawInsetFrame(int x, int y, int width, int height, GameGraphics g) {
        // Draws the same outlines and corner images as drawFrame but fills nothing, so whatever
        // lies beneath stays visible.
        g.setColor(0);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0xD4D4D4);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(0x574949);
        g.drawRect(x, y, width - 1, height - 1);

        if (Game.highRes) {
            g.drawImage(Game.panelImages[0], x - 4, y - 3, 20);
            g.drawRegion(Game.panelImages[0], 0, 0, Game.cornerWidth, Game.cornerHeight, 2, x + width + 4, y - 3, Palette.topRightColor);
            g.drawRegion(Game.panelImages[0], 0, 0, Game.cornerWidth, Game.cornerHeight, 1, x - 4, y + height + 3, Palette.bottomLeftColor);
            g.drawRegion(Game.panelImages[0], 0, 0, Game.cornerWidth, Game.cornerHeight, 3, x + width + 4, y + height + 3, Palette.bottomRightColor);
            g.drawImage(Game.panelImages[1], x + width / 2, y - 4, Palette.titleColor);
        }
    }

    // ── Solid fills ────────────────────────────────────────────────────────────

    public static void fillRectDark(int x, int y, int width, int height, GameGraphics g) {
        // Reads colorBgDark at call time, so a palette change takes effect on the next draw.
        g.setColor(colorBgDark);
        g.fillRect(x, y, width, height);
    }

    /**
     * Same as fillRectDark, but uses colorBgMid.
     */
    public static void fillRectMid(int x, int y, int width, int height, GameGraphics g) {
        g.setColor(colorBgMid);
        g.fillRect(x, y, width, height);
    }

}
