/*
 * Static helpers that draw the bottom bar labels, tabbed panels and framed boxes onto the
 * package's Graphics. Game.touchLayout picks between two looks: without it, slot labels are plain
 * text over a black bar, and with it, slots get button graphics and boxes get corner ornaments.
 * Panels are stitched from 29x27 tiles of AnimationTable.tabImage, and box fills read the static
 * color fields, so changing colorDark or colorMid recolors later boxes.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class UiDraw {
    public static int colorDark = 0x642200;
    public static int colorMid = 0x923200;
    public static int colorDeep = 0x3C1400;
    public static int colorLight = 0xE84F00;
    public static int colorWhite = 0xFFFFFF;
    public static int barHeight = 24;

    public UiDraw() {
        int[] iconColors = new int[]{0xF3B060, 0xCDAFE7DB, 0x225544, 0xF9DB83, 0xF2B76D, 0xC50035, 0x2F005A};
    }

    /**
     * Vertical positions here come from BaseScreen.barHeight, not from this class's barHeight
     * field, and yOffset is 1 or 3 depending on the layout.
     */
    public static void drawSlotIcons(Graphics g, Button slot1, Button slot2, Button slot3) {
        Fonts font = Game.touchLayout ? Fonts.fontLarge : Fonts.fontSmall;
        int yOffset = Game.touchLayout ? 3 : 1;

        if (!Game.touchLayout) {
            if (slot1 != null) font.drawText(g, slot1.id, 5, Game.screenHeight - BaseScreen.barHeight + 4 + yOffset, 0);
            if (slot2 != null) font.drawText(g, slot2.id, Game.centerX, Game.screenHeight - BaseScreen.barHeight + 4 + yOffset, 2);
            // The right slot shows its image when it has one and falls back to its text label only
            // when image is null.
            if (slot3 != null) {
                if (slot3.image != null)
                    g.drawImage(slot3.image, Game.screenWidth - 5, Game.screenHeight - 11, 10);
                else
                    font.drawText(g, slot3.id, Game.screenWidth - 5, Game.screenHeight - BaseScreen.barHeight + 4 + yOffset, 1);
            }
        } else {
            // In touch layout a slot is drawn only when font.countItem reports at least one item
            // for its id; a button with positive width and height draws itself, otherwise a
            // selected or normal icon plus a centered label is used.
            if (slot1 != null && font.countItem(slot1.id) > 0) {
                if (slot1.width > 0 && slot1.height > 0) {
                    slot1.draw(g);
                } else {
                    // BaseScreen.selectedSlot 0, 1 and 2 map to the left, center and right slot;
                    // that slot gets selectedIcon and the others get normalIcon.
                    if (BaseScreen.selectedSlot == 0)
                        g.drawImage(AnimationTable.selectedIcon, 1, Game.screenHeight - BaseScreen.barHeight + 1, 0);
                    else
                        g.drawImage(AnimationTable.normalIcon, 1, Game.screenHeight - BaseScreen.barHeight + 1, 0);
                    font.drawText(g, slot1.id, 35, Game.screenHeight - BaseScreen.barHeight + 4 + yOffset, 2);
                }
            }
            if (slot2 != null && font.countItem(slot2.id) > 0) {
                if (slot2.width > 0 && slot2.height > 0) {
                    slot2.draw(g);
                } else {
                    if (BaseScreen.selectedSlot == 1)
                        g.drawImage(AnimationTable.selectedIcon, Game.centerX - 35, Game.screenHeight - BaseScreen.barHeight + 1, 0);
                    else
                        g.drawImage(AnimationTable.normalIcon, Game.centerX - 35, Game.screenHeight - BaseScreen.barHeight + 1, 0);
                    font.drawText(g, slot2.id, Game.centerX, Game.screenHeight - BaseScreen.barHeight + 4 + yOffset, 2);
                }
            }
            // The right icon starts 71 pixels from the screen's right edge and its label is
            // centered 35 pixels in, mirroring the left slot at 1 and 35.
            if (slot3 != null && font.countItem(slot3.id) > 0) {
                if (slot3.width > 0 && slot3.height > 0) {
                    slot3.draw(g);
                } else {
                    if (BaseScreen.selectedSlot == 2)
                        g.drawImage(AnimationTable.selectedIcon, Game.screenWidth - 71, Game.screenHeight - BaseScreen.barHeight + 1, 0);
                    else
                        g.drawImage(AnimationTable.normalIcon, Game.screenWidth - 71, Game.screenHeight - BaseScreen.barHeight + 1, 0);
                    font.drawText(g, slot3.id, Game.screenWidth - 35, Game.screenHeight - BaseScreen.barHeight + 4 + yOffset, 2);
                }
            }
        }
    }

    public static void drawTitleBar(Graphics g) {
        // Only the non-touch layout gets a bar: with barHeight 24 on a 320-pixel screen, black
        // fills y 296 to 320 and a grey line sits at y 297.
        if (!Game.touchLayout) {
            g.setColor(0);
            g.fillRect(0, Game.screenHeight - barHeight, Game.screenWidth, barHeight + 1);
            g.setColor(0x888888);
            g.fillRect(0, Game.screenHeight - (barHeight - 1), Game.screenWidth, 1);
        }
    }

    /**
     * Unselected tabs use tile rows 0, 27 and 54 for the left cap, middle and right cap; visible
     * tabs use 81, 108 and 135.
     */
    public static void drawTitledPanel(Graphics g, boolean visible, int x, int y, int width, int height, int textX, int textY, String text) {
        g.setColor(0);
        if (visible) {
            g.drawRegion(AnimationTable.tabImage, 0, 81, 29, 27, 0, x, y, 0);
            g.drawRegion(AnimationTable.tabImage, 0, 135, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(AnimationTable.tabImage, 0, 108, 29, 27, 0, x + width - 58, y, 0);
            // (width-58)/29 middle tiles follow the left cap, and the extra middle tile placed at
            // width-58 closes any gap. With width 130 the middles land at 29, 58 and 72 and the
            // right cap at 101, covering all 130 pixels.
            for (int i = 0; i < (width - 58) / 29; i++) {
                g.drawRegion(AnimationTable.tabImage, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        } else {
            g.drawRegion(AnimationTable.tabImage, 0, 0, 29, 27, 0, x, y, 0);
            g.drawRegion(AnimationTable.tabImage, 0, 54, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(AnimationTable.tabImage, 0, 27, 29, 27, 0, x + width - 58, y, 0);
            for (int i = 0; i < (width - 58) / 29; i++) {
                g.drawRegion(AnimationTable.tabImage, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        }
        // Text is drawn after the clip so it is cut to the panel interior, inset 3 pixels on the
        // left and 1 at the top.
        g.clipRect(x + 3, y + 1, width - 4, height - 4);
        Fonts.fontSmall.drawText(g, text, textX, textY, 0);
    }

    /**
     * Same tab strip as drawTitledPanel but without a height or clip, so the text is not cut to
     * the panel.
     */
    public static void drawPanel(Graphics g, boolean visible, int x, int y, int width, int textX, int textY, String text) {
        g.setColor(0);
        if (visible) {
            g.drawRegion(AnimationTable.tabImage, 0, 81, 29, 27, 0, x, y, 0);
            g.drawRegion(AnimationTable.tabImage, 0, 135, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(AnimationTable.tabImage, 0, 108, 29, 27, 0, x + width - 58, y, 0);
            for (int i = 0; i < (width - 58) / 29; i++) {
                g.drawRegion(AnimationTable.tabImage, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        } else {
            g.drawRegion(AnimationTable.tabImage, 0, 0, 29, 27, 0, x, y, 0);
            g.drawRegion(AnimationTable.tabImage, 0, 54, 29, 27, 0, x + width - 29, y, 0);
            g.drawRegion(AnimationTable.tabImage, 0, 27, 29, 27, 0, x + width - 58, y, 0);
            for (int i = 0; i < (width - 58) / 29; i++) {
                g.drawRegion(AnimationTable.tabImage, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
            }
        }
        Fonts.fontSmall.drawText(g, text, textX, textY, 0);
    }

    public final void drawMessageBox(Graphics g, int x, int y, int width, int height, String[] lines, Image icon) {
        if (icon == null) {
            drawBorderBox(x, y, width, height, g);
            // The first line sits at y+20 minus one line height and each following line one
            // lineHeight lower, all centered on the box. With lineHeight 12 and y 100, lines go at
            // 108, 120 and so on; lines must not be null.
            int textY = y + 20 - Fonts.fontSmall.lineHeight();
            for (int i = 0; i < lines.length; i++) {
                Fonts.fontSmall.drawText(g, lines[i], x + width / 2, textY, 2);
                textY += Fonts.fontSmall.lineHeight();
            }
        } else {
            // With an icon the box grows upward by the icon's height and every text line moves up
            // by the same amount, so the box keeps its bottom edge at y+height.
            drawBorderBox(x, y - icon.getHeight(), width, height + icon.getHeight(), g);
            g.drawImage(icon, x + width / 2, y + height / 2 - 4, 33);
            int textY = y + 20 - Fonts.fontSmall.lineHeight();
            for (int i = 0; i < lines.length; i++) {
                Fonts.fontSmall.drawText(g, lines[i], x + width / 2, textY - icon.getHeight(), 2);
                textY += Fonts.fontSmall.lineHeight();
            }
        }
    }

    /**
     * Fills with colorDark, then draws three nested one-pixel frames: black two pixels outside,
     * light grey one pixel outside, and dark grey on the box edge.
     */
    public static void drawBorderBox(int x, int y, int width, int height, Graphics g) {
        g.setColor(colorDark);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0xD4D4D4);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(0x574949);
        g.drawRect(x, y, width - 1, height - 1);
        // Touch layout adds Game.icons[0] at all four corners, using transforms 2, 1 and 3 for the
        // other corners, and centers Game.icons[1] over the top edge.
        if (Game.touchLayout) {
            g.drawImage(Game.icons[0], x - 4, y - 3, 20);
            g.drawRegion(Game.icons[0], 0, 0, Game.iconWidth, Game.iconHeight, 2, x + width + 4, y - 3, Colors.anchorTopRight);
            g.drawRegion(Game.icons[0], 0, 0, Game.iconWidth, Game.iconHeight, 1, x - 4, y + height + 3, Colors.anchorBottomLeft);
            g.drawRegion(Game.icons[0], 0, 0, Game.iconWidth, Game.iconHeight, 3, x + width + 4, y + height + 3, Colors.anchorBottomRight);
            g.drawImage(Game.icons[1], x + width / 2, y - 4, Colors.anchorTitle);
        }
    }

    /**
     * Same frame and ornaments as drawBorderBox without the fill, so whatever is already drawn
     * inside stays visible.
     */
    public static void drawIconBorderBox(int x, int y, int width, int height, Graphics g) {
        g.setColor(0);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0xD4D4D4);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(0x574949);
        g.drawRect(x, y, width - 1, height - 1);
        if (Game.touchLayout) {
            g.drawImage(Game.icons[0], x - 4, y - 3, 20);
            g.drawRegion(Game.icons[0], 0, 0, Game.iconWidth, Game.iconHeight, 2, x + width + 4, y - 3, Colors.anchorTopRight);
            g.drawRegion(Game.icons[0], 0, 0, Game.iconWidth, Game.iconHeight, 1, x - 4, y + height + 3, Colors.anchorBottomLeft);
            g.drawRegion(Game.icons[0], 0, 0, Game.iconWidth, Game.iconHeight, 3, x + width + 4, y + height + 3, Colors.anchorBottomRight);
            g.drawImage(Game.icons[1], x + width / 2, y - 4, Colors.anchorTitle);
        }
    }

    /**
     * Fills a box with colorDark and no frame; fillBoxAlt does the same with colorMid.
     */
    public static void fillBox(int x, int y, int width, int height, Graphics g) {
        g.setColor(colorDark);
        g.fillRect(x, y, width, height);
    }

    public static void fillBoxAlt(int x, int y, int width, int height, Graphics g) {
        g.setColor(colorMid);
        g.fillRect(x, y, width, height);
    }
}
