/*
 * Static drawing helpers for on-screen chrome: the bottom soft-button bar, a bottom band, tiled
 * framed panels and labels, bordered frames and message boxes. Layout comes from shared Game,
 * GameScreen and Game2 fields such as screen size, button height, focus index and preloaded
 * sheets. Many branches switch on Game.compact. Colors are packed 0xRRGGBB ints built from shifted
 * components.
 */
package app.auto;

import javax.microedition.lcdui.Image;

public final class HudRenderer {
   /**
    * Packed as red<<16 | green<<8 | blue, so 100,34,0 gives 0x642200; colorBorderDark fills frames
    * and dark panels, colorFill light panels.
    */
   public static int colorBorderDark = 100<<16 | 34<<8 | 0;
   public static int colorFill = 146<<16 | 50<<8 | 0;
   public static int colorMuted = 60<<16 | 20<<8 | 0;
   public static int colorAccent = 232<<16 | 79<<8 | 0;
   public static int colorWhite = 255<<16 | 255<<8 | 255;
   /**
    * Height of the bottom band painted by drawTitleBar.
    */
   public static int titleHeight = 24;

   public HudRenderer() {
      int[] colors = new int[]{15970400, -844109861, 2250052, 16374659, 15906669, 12931125, 3108954};
   }

   public static void drawPlayerSlots(Graphics g, Button left, Button center, Button right) {
      // Non-compact mode draws bare text, compact mode draws each button over a tab image; both
      // use the baseline screenHeight - buttonHeight + 4 + textOffset.
      Font font = !Game.compact ? Font.fontNormal : Font.fontWide;
      int textOffset = Game.compact ? 3 : 1;
      if (!Game.compact) {
         if (left != null) {
            font.drawString(g, left.text, 5, Game.screenHeight - GameScreen.buttonHeight + 4 + textOffset, 0);
         }

         if (center != null) {
            font.drawString(g, center.text, Game.midX, Game.screenHeight - GameScreen.buttonHeight + 4 + textOffset, 2);
         }

         if (right != null) {
            // A right button with an icon shows the image near the bottom-right corner in place of
            // its text.
            if (right.icon != null) {
               g.drawImage(right.icon, Game.screenWidth - 5, Game.screenHeight - 11, 10);
            } else {
               font.drawString(g, right.text, Game.screenWidth - 5, Game.screenHeight - GameScreen.buttonHeight + 4 + textOffset, 1);
            }
         }
      } else {
         // A compact button is skipped when its text measures zero width. One with both cooldown
         // and count above zero draws itself. Otherwise its tab image depends on whether
         // focusIndex matches its position: 0 left, 1 center, 2 right.
         if (left != null && font.stringWidth(left.text) > 0) {
            if (left.cooldown > 0 && left.count > 0) {
               left.draw(g);
            } else {
               if (GameScreen.focusIndex == 0) {
                  g.drawImage(Game2.tabActiveImage, 1, Game.screenHeight - GameScreen.buttonHeight + 1, 0);
               } else {
                  g.drawImage(Game2.tabIdleImage, 1, Game.screenHeight - GameScreen.buttonHeight + 1, 0);
               }

               // Text sits 34 pixels right of each tab's left edge: tabs at 1, midX - 35 and
               // screenWidth - 71 take text at 35, midX and screenWidth - 35.
               font.drawString(g, left.text, 35, Game.screenHeight - GameScreen.buttonHeight + 4 + textOffset, 2);
            }
         }

         if (center != null && font.stringWidth(center.text) > 0) {
            if (center.cooldown > 0 && center.count > 0) {
               center.draw(g);
            } else {
               if (GameScreen.focusIndex == 1) {
                  g.drawImage(Game2.tabActiveImage, Game.midX - 35, Game.screenHeight - GameScreen.buttonHeight + 1, 0);
               } else {
                  g.drawImage(Game2.tabIdleImage, Game.midX - 35, Game.screenHeight - GameScreen.buttonHeight + 1, 0);
               }

               font.drawString(g, center.text, Game.midX, Game.screenHeight - GameScreen.buttonHeight + 4 + textOffset, 2);
            }
         }

         if (right != null && font.stringWidth(right.text) > 0) {
            if (right.cooldown > 0 && right.count > 0) {
               right.draw(g);
            } else {
               if (GameScreen.focusIndex == 2) {
                  g.drawImage(Game2.tabActiveImage, Game.screenWidth - 71, Game.screenHeight - GameScreen.buttonHeight + 1, 0);
               } else {
                  g.drawImage(Game2.tabIdleImage, Game.screenWidth - 71, Game.screenHeight - GameScreen.buttonHeight + 1, 0);
               }

               font.drawString(g, right.text, Game.screenWidth - 35, Game.screenHeight - GameScreen.buttonHeight + 4 + textOffset, 2);
            }
         }
      }
   }

   public static void drawTitleBar(Graphics g) {
      // Only non-compact mode draws the band; with screenHeight 320 it fills black from y 296 down
      // and draws a gray line at y 297.
      if (!Game.compact) {
         g.setColor(0);
         g.fillRect(0, Game.screenHeight - titleHeight, Game.screenWidth, titleHeight + 1);
         g.setColor(136<<16 | 136<<8 | 136);
         g.fillRect(0, Game.screenHeight - (titleHeight - 1), Game.screenWidth, 1);
      }
   }

   /**
    * Builds the frame from 29×27 tiles in column 0 of hudSheet. Selected uses the rows at y 81,
    * 108 and 135 for left cap, middle and right cap; unselected uses rows 0, 27 and 54. The loop
    * places (width - 58) / 29 middle tiles from x + 29, and one more middle tile sits flush
    * against the right cap to cover widths that are not multiples of 29. For width 100 the loop
    * tile lands at x + 29, the extra at x + 42 and the cap at x + 71.
    */
   public static void drawFramedPanel(Graphics g, boolean selected, int x, int y, int width, int height, int textX, int textY, String text) {
      g.setColor(0);
      if (selected) {
         g.drawRegion(Game2.hudSheet, 0, 81, 29, 27, 0, x, y, 0);
         g.drawRegion(Game2.hudSheet, 0, 135, 29, 27, 0, x + width - 29, y, 0);
         g.drawRegion(Game2.hudSheet, 0, 108, 29, 27, 0, x + width - 58, y, 0);

         for (int i = 0; i < (width - 58) / 29; i++) {
            g.drawRegion(Game2.hudSheet, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
         }
      } else {
         g.drawRegion(Game2.hudSheet, 0, 0, 29, 27, 0, x, y, 0);
         g.drawRegion(Game2.hudSheet, 0, 54, 29, 27, 0, x + width - 29, y, 0);
         g.drawRegion(Game2.hudSheet, 0, 27, 29, 27, 0, x + width - 58, y, 0);

         for (int i = 0; i < (width - 58) / 29; i++) {
            g.drawRegion(Game2.hudSheet, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
         }
      }

      // The background is filled after the tiles, inset 3 from the left and 1 from the top, and
      // the text is drawn last so it sits above it.
      g.fillBackground(x + 3, y + 1, width - 4, height - 4);
      Font.fontNormal.drawString(g, text, textX, textY, 0);
   }

   /**
    * Same tiled frame as drawFramedPanel, but nothing is filled before the text is drawn.
    */
   public static void drawFramedLabel(Graphics g, boolean selected, int x, int y, int width, int textX, int textY, String text) {
      g.setColor(0);
      if (selected) {
         g.drawRegion(Game2.hudSheet, 0, 81, 29, 27, 0, x, y, 0);
         g.drawRegion(Game2.hudSheet, 0, 135, 29, 27, 0, x + width - 29, y, 0);
         g.drawRegion(Game2.hudSheet, 0, 108, 29, 27, 0, x + width - 58, y, 0);

         for (int i = 0; i < (width - 58) / 29; i++) {
            g.drawRegion(Game2.hudSheet, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
         }
      } else {
         g.drawRegion(Game2.hudSheet, 0, 0, 29, 27, 0, x, y, 0);
         g.drawRegion(Game2.hudSheet, 0, 54, 29, 27, 0, x + width - 29, y, 0);
         g.drawRegion(Game2.hudSheet, 0, 27, 29, 27, 0, x + width - 58, y, 0);

         for (int i = 0; i < (width - 58) / 29; i++) {
            g.drawRegion(Game2.hudSheet, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
         }
      }

      Font.fontNormal.drawString(g, text, textX, textY, 0);
   }

   /**
    * Lines are centered on x + width / 2, the first at y + 20 - lineHeight and each next one a
    * line height lower. With an icon, the frame grows upward by the icon's height and every line
    * moves up by the same amount. The icon itself is drawn near the vertical middle of the
    * original area.
    */
   public final void drawMessageBox(Graphics g, int x, int y, int width, int height, String[] lines, Image icon) {
      int lineY;
      if (icon == null) {
         drawFrame(x, y, width, height, g);
         lineY = y + 20 - Font.fontNormal.lineHeight();

         for (int i = 0; i < lines.length; lineY += Font.fontNormal.lineHeight()) {
            Font.fontNormal.drawString(g, lines[i], x + width / 2, lineY, 2);
            i++;
         }
      } else {
         drawFrame(x, y - icon.getHeight(), width, height + icon.getHeight(), g);
         g.drawImage(icon, x + width / 2, y + height / 2 - 4, 33);
         lineY = y + 20 - Font.fontNormal.lineHeight();

         for (int i = 0; i < lines.length; lineY += Font.fontNormal.lineHeight()) {
            Font.fontNormal.drawString(g, lines[i], x + width / 2, lineY - icon.getHeight(), 2);
            i++;
         }
      }
   }

   /**
    * Fills the area, then draws three nested one-pixel outlines: black two pixels outside, light
    * gray one pixel outside, and a dark one on the area's own edge. In compact mode the corner
    * tile hudImages[0] goes at top-left and is reused with transforms 2, 1 and 3 at the other
    * corners, and hudImages[1] is centered on the top edge.
    */
   public static void drawFrame(int x, int y, int width, int height, Graphics g) {
      g.setColor(colorBorderDark);
      g.fillRect(x, y, width, height);
      g.setColor(0);
      g.drawRect(x - 2, y - 2, width + 3, height + 3);
      g.setColor(212<<16 | 212<<8 | 212);
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
      g.setColor(87<<16 | 73<<8 | 73);
      g.drawRect(x, y, width - 1, height - 1);
      if (Game.compact) {
         g.drawImage(Game.hudImages[0], x - 4, y - 3, 20);
         g.drawRegion(Game.hudImages[0], 0, 0, Game.hudTileWidth, Game.hudTileHeight, 2, x + width + 4, y - 3, Color.colorTopRight);
         g.drawRegion(Game.hudImages[0], 0, 0, Game.hudTileWidth, Game.hudTileHeight, 1, x - 4, y + height + 3, Color.colorBottomLeft);
         g.drawRegion(Game.hudImages[0], 0, 0, Game.hudTileWidth, Game.hudTileHeight, 3, x + width + 4, y + height + 3, Color.colorBottomRight);
         g.drawImage(Game.hudImages[1], x + width / 2, y - 4, Color.colorTitle);
      }
   }

   /**
    * Same outlines and compact-mode corners as drawFrame, without filling the interior first.
    */
   public static void drawInsetFrame(int x, int y, int width, int height, Graphics g) {
      g.setColor(0);
      g.drawRect(x - 2, y - 2, width + 3, height + 3);
      g.setColor(212<<16 | 212<<8 | 212);
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
      g.setColor(87<<16 | 73<<8 | 73);
      g.drawRect(x, y, width - 1, height - 1);
      if (Game.compact) {
         g.drawImage(Game.hudImages[0], x - 4, y - 3, 20);
         g.drawRegion(Game.hudImages[0], 0, 0, Game.hudTileWidth, Game.hudTileHeight, 2, x + width + 4, y - 3, Color.colorTopRight);
         g.drawRegion(Game.hudImages[0], 0, 0, Game.hudTileWidth, Game.hudTileHeight, 1, x - 4, y + height + 3, Color.colorBottomLeft);
         g.drawRegion(Game.hudImages[0], 0, 0, Game.hudTileWidth, Game.hudTileHeight, 3, x + width + 4, y + height + 3, Color.colorBottomRight);
         g.drawImage(Game.hudImages[1], x + width / 2, y - 4, Color.colorTitle);
      }
   }

   /**
    * Solid fill with no border; fillPanelLight does the same with colorFill.
    */
   public static void fillPanelDark(int x, int y, int width, int height, Graphics g) {
      g.setColor(colorBorderDark);
      g.fillRect(x, y, width, height);
   }

   public static void fillPanelLight(int x, int y, int width, int height, Graphics g) {
      g.setColor(colorFill);
      g.fillRect(x, y, width, height);
   }
}
