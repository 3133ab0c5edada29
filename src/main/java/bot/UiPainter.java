/*
 * Draws shared UI pieces onto a Graphics context: three bottom button labels, a bottom bar,
 * headers tiled from 29x27 cells of GameCanvas.buttonSheet, bordered boxes with optional corner
 * images, and plain colour fills. Much of the output branches on GameState.compactLayout. Normal
 * layout draws plain numbers and a black bar, while compact layout draws icons and corner
 * decorations. The colour fields are public and mutable, so fills use whatever value they hold at
 * draw time.
 */
package bot;

import javax.microedition.lcdui.Image;

public final class UiPainter {
    /**
     * colorFrame fills drawBorderBox and fillFrame, and colorPanel fills fillPanel.
     */
    public static int colorFrame = 0x642200;
    public static int colorPanel = 0x923200;
    public static int colorShadow = 0x3C1400;
    public static int colorHighlight = 0xE84F00;
    public static int colorWhite = 0xFFFFFF;
    /**
     * Height of the bottom band drawn by drawTitleBar.
     */
    public static int titleBarHeight = 24;

    public UiPainter() {
        // Palette is built but never used.
        int[] palette = new int[7];

        palette[0] = 0xF3B060;
        palette[1] = (int) 0xCDAFE7DB;
        palette[2] = 0x225544;
        palette[3] = (int) 0xF9DB83;
        palette[4] = 0xF2B76D;
        palette[5] = 0xC55035;
        palette[6] = 0x2F705A;
    }
    /**
     * Draws the left, centre and right bottom buttons, and skips any button that is null.
     */
    public static void drawEquipSlots(Graphics g, Button first, Button second, Button third) {
        Font font = GameState.compactLayout ? Font.compactFont : Font.normalFont;
        // Number text sits at the button row top plus 4 plus this offset, so it is 2 pixels lower
        // in compact layout.
        int offset = GameState.compactLayout ? 3 : 1;
        if (!GameState.compactLayout) {
            if (first != null) font.drawNumber(g, first.count, 5, GameState.screenHeight - Screen.buttonHeight + 4 + offset, 0);
            if (second != null) font.drawNumber(g, second.count, GameState.centerX, GameState.screenHeight - Screen.buttonHeight + 4 + offset, 2);
            if (third != null) {
                // In normal layout, a right button with an image shows that image 5 pixels from
                // the right edge and 11 above the bottom instead of its number.
                if (third.image != null) {
                    g.drawImage(third.image, GameState.screenWidth - 5, GameState.screenHeight - 11, 10);
                } else {
                    font.drawNumber(g, third.count, GameState.screenWidth - 5, GameState.screenHeight - Screen.buttonHeight + 4 + offset, 1);
                }
            }
        } else {
            // In compact layout a button is drawn only when font.countOf of its count is positive.
            // A button with a positive sprite size draws itself; otherwise Screen.focusedButton
            // (0, 1 or 2) picks the focus or normal icon behind its number.
            if (first != null && font.countOf(first.count) > 0) {
                if (first.spriteWidth > 0 && first.spriteHeight > 0) {
                    first.draw(g);
                } else {
                    if (Screen.focusedButton == 0) {
                        g.drawImage(GameCanvas.focusIcon, 1, GameState.screenHeight - Screen.buttonHeight + 1, 0);
                    } else {
                        g.drawImage(GameCanvas.normalIcon, 1, GameState.screenHeight - Screen.buttonHeight + 1, 0);
                    }
                    // Each number sits right of its icon: the left icon is at x=1 with its number
                    // at 35, the centre icon at centerX-35 with its number at centerX, and the
                    // right icon at screenWidth-71 with its number at screenWidth-35.
                    font.drawNumber(g, first.count, 35, GameState.screenHeight - Screen.buttonHeight + 4 + offset, 2);
                }
            }
            if (second != null && font.countOf(second.count) > 0) {
                if (second.spriteWidth > 0 && second.spriteHeight > 0) {
                    second.draw(g);
                } else {
                    if (Screen.focusedButton == 1) {
                        g.drawImage(GameCanvas.focusIcon, GameState.centerX - 35, GameState.screenHeight - Screen.buttonHeight + 1, 0);
                    } else {
                        g.drawImage(GameCanvas.normalIcon, GameState.centerX - 35, GameState.screenHeight - Screen.buttonHeight + 1, 0);
                    }
                    font.drawNumber(g, second.count, GameState.centerX, GameState.screenHeight - Screen.buttonHeight + 4 + offset, 2);
                }
            }
            if (third != null && font.countOf(third.count) > 0) {
                if (third.spriteWidth > 0 && third.spriteHeight > 0) {
                    third.draw(g);
                } else {
                    if (Screen.focusedButton == 2) {
                        g.drawImage(GameCanvas.focusIcon, GameState.screenWidth - 71, GameState.screenHeight - Screen.buttonHeight + 1, 0);
                    } else {
                        g.drawImage(GameCanvas.normalIcon, GameState.screenWidth - 71, GameState.screenHeight - Screen.buttonHeight + 1, 0);
                    }
                    font.drawNumber(g, third.count, GameState.screenWidth - 35, GameState.screenHeight - Screen.buttonHeight + 4 + offset, 2);
                }
            }
        }
    }

    /**
     * Only in normal layout. With titleBarHeight 24, the black band starts at screenHeight-24 and
     * is 25 tall, and the grey line is drawn at screenHeight-23, one pixel below the band's top.
     */
    public static void drawTitleBar(Graphics g) {
        if (!GameState.compactLayout) {
            g.setColor(0);
            g.fillRect(0, GameState.screenHeight - titleBarHeight, GameState.screenWidth, titleBarHeight + 1);
            g.setColor(0x888888);
            g.fillRect(0, GameState.screenHeight - (titleBarHeight - 1), GameState.screenWidth, 1);
        }
    }

    /**
     * Builds a header from 29x27 cells: a left cap at x, a right cap at x+width-29, one middle
     * cell at x+width-58, and (width-58)/29 middle cells from x+29. With alt set, cells come from
     * rows 81, 108 and 135 instead of 0, 27 and 54. For width 150 the loop covers x+29 to x+116,
     * and the fixed cell at x+92 fills the gap up to the right cap.
     */
    public static void drawFramedPanel(Graphics g, boolean alt, int x, int y, int width, int height, int textX, int textY, String text) {
        g.setColor(0);
        if (alt) {
            g.drawRegion(GameCanvas.buttonSheet, 0,  81, 29, 27, 0, x, y, 0);
            g.drawRegion(GameCanvas.buttonSheet, 0, 135, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(GameCanvas.buttonSheet, 0, 108, 29, 27, 0, x + width - 58, y, 0);
            for (int tile = 0; tile < (width - 58) / 29; tile++) {
                g.drawRegion(GameCanvas.buttonSheet, 0, 108, 29, 27, 0, x + 29 + tile * 29, y, 0);
            }
        } else {
            g.drawRegion(GameCanvas.buttonSheet, 0,  0, 29, 27, 0, x, y, 0);
            g.drawRegion(GameCanvas.buttonSheet, 0, 54, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(GameCanvas.buttonSheet, 0, 27, 29, 27, 0, x + width - 58, y, 0);
            for (int tile = 0; tile < (width - 58) / 29; tile++) {
                g.drawRegion(GameCanvas.buttonSheet, 0, 27, 29, 27, 0, x + 29 + tile * 29, y, 0);
            }
        }
        // The clip set here is not restored before returning, so the caller's later drawing stays
        // under it.
        g.clipRect(x + 3, y + 1, width - 4, height - 4);
        Font.normalFont.drawString(g, text, textX, textY, 0);
    }

    /**
     * Same header as drawFramedPanel, but with no height and no clip, so the text can run past the
     * frame.
     */
    public static void drawFramedLabel(Graphics g, boolean alt, int x, int y, int width, int textX, int textY, String text) {
        g.setColor(0);
        if (alt) {
            g.drawRegion(GameCanvas.buttonSheet, 0,  81, 29, 27, 0, x, y, 0);
            g.drawRegion(GameCanvas.buttonSheet, 0, 135, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(GameCanvas.buttonSheet, 0, 108, 29, 27, 0, x + width - 58, y, 0);
            for (int tile = 0; tile < (width - 58) / 29; tile++) {
                g.drawRegion(GameCanvas.buttonSheet, 0, 108, 29, 27, 0, x + 29 + tile * 29, y, 0);
            }
        } else {
            g.drawRegion(GameCanvas.buttonSheet, 0,  0, 29, 27, 0, x, y, 0);
            g.drawRegion(GameCanvas.buttonSheet, 0, 54, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(GameCanvas.buttonSheet, 0, 27, 29, 27, 0, x + width - 58, y, 0);
            for (int tile = 0; tile < (width - 58) / 29; tile++) {
                g.drawRegion(GameCanvas.buttonSheet, 0, 27, 29, 27, 0, x + 29 + tile * 29, y, 0);
            }
        }
        Font.normalFont.drawString(g, text, textX, textY, 0);
    }

    /**
     * Lines are drawn at x+width/2, starting 20 minus one line height below y and stepping one
     * line height apart; with a line height of 12 they fall at y+8, y+20 and so on. An image grows
     * the box upward by its height, shifts the text up by the same amount, and sits near the
     * middle of the original box.
     */
    public final void drawTextBox(Graphics g, int x, int y, int width, int height, String[] lines, Image image) {
        if (image == null) {
            drawBorderBox(x, y, width, height, g);
            int startY = y + 20 - Font.normalFont.lineHeight();
            for (int index = 0; index < lines.length; index++) {
                Font.normalFont.drawString(g, lines[index], x + width / 2, startY, 2);
                startY += Font.normalFont.lineHeight();
            }
        } else {
            drawBorderBox(x, y - image.getHeight(), width, height + image.getHeight(), g);
            g.drawImage(image, x + width / 2, y + height / 2 - 4, 33);
            int startY = y + 20 - Font.normalFont.lineHeight();
            for (int index = 0; index < lines.length; index++) {
                Font.normalFont.drawString(g, lines[index], x + width / 2, startY - image.getHeight(), 2);
                startY += Font.normalFont.lineHeight();
            }
        }
    }

    /**
     * Fills with colorFrame and then draws three nested outlines: black two pixels outside, light
     * grey one pixel outside, and a dark edge just inside. Compact layout adds four corners from
     * frameImages[0] (using transforms 2, 1 and 3 for three of them) and frameImages[1] centred
     * above the top.
     */
    public static void drawBorderBox(int x, int y, int width, int height, Graphics g) {
        g.setColor(colorFrame);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0xD4D4D4);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(0x574949);
        g.drawRect(x, y, width - 1, height - 1);
        if (GameState.compactLayout) {
            g.drawImage(GameState.frameImages[0], x - 4, y - 3, 20);
            g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 2, x + width + 4, y - 3, ImageSet.cornerTopRight);
            g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 1, x - 4, y + height + 3, ImageSet.cornerBottomLeft);
            g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 3, x + width + 4, y + height + 3, ImageSet.cornerBottomRight);
            g.drawImage(GameState.frameImages[1], x + width / 2, y - 4, ImageSet.titleAnchor);
        }
    }

    /**
     * Same outlines and corner images as drawBorderBox but without the background fill, so the
     * inside keeps whatever was drawn before.
     */
    public static void drawBorderBoxAccent(int x, int y, int width, int height, Graphics g) {
        g.setColor(0);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0xD4D4D4);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(0x574949);
        g.drawRect(x, y, width - 1, height - 1);
        if (GameState.compactLayout) {
            g.drawImage(GameState.frameImages[0], x - 4, y - 3, 20);
            g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 2, x + width + 4, y - 3, ImageSet.cornerTopRight);
            g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 1, x - 4, y + height + 3, ImageSet.cornerBottomLeft);
            g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 3, x + width + 4, y + height + 3, ImageSet.cornerBottomRight);
            g.drawImage(GameState.frameImages[1], x + width / 2, y - 4, ImageSet.titleAnchor);
        }
    }

    /**
     * Reads colorFrame at call time, so changing that field also changes drawBorderBox
     * backgrounds.
     */
    public static void fillFrame(int x, int y, int width, int height, Graphics g) {
        g.setColor(colorFrame);
        g.fillRect(x, y, width, height);
    }

    public static void fillPanel(int x, int y, int width, int height, Graphics g) {
        g.setColor(colorPanel);
        g.fillRect(x, y, width, height);
    }
}
