/*
 * Paints the game's interface with a MIDP Graphics object. It draws the soft-key buttons and a
 * strip along the bottom edge, horizontal frames tiled from 29x27 pieces of a shared frame image,
 * and panels with nested outlines and optional corner ornaments. Layout comes from shared static
 * state, mainly GameState.compact, the screen size and GameScreen.buttonHeight, so these must be
 * set before drawing. Every method changes the current Graphics color, and drawFrameWide also
 * leaves a clip in place. drawTooltip is the only instance method and builds on drawBox.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class UiDrawer {
   /**
    * The fill color used by drawBox and fillBoxLight, stored as a packed RGB int.
    */
   public static int colorPanelDark = 6562304;
   /**
    * The fill color used by fillBoxDark.
    */
   public static int colorTabDark = 9581056;
   public static int colorTabLight = 3937280;
   public static int colorPanelLight = 15224576;
   public static int colorWhite = 16777215;
   /**
    * The height of the bottom band that drawHeader paints.
    */
   public static int headerHeight = 24;

   public UiDrawer() {
      int[] colors = new int[]{15970400, -844109861, 2250052, 16374659, 15906669, 12931125, 3108954};
   }

   /**
    * Draws up to three soft-key buttons at the bottom and skips any null button. In the normal
    * layout only labels are drawn, at x=5, at centerX and 5 pixels from the right edge, with
    * alignment codes 0, 2 and 1 passed to the renderer. The right button shows its icon instead of
    * its label when it has one. In compact layout each button either draws itself or gets a
    * background image plus a label drawn with alignment code 2.
    */
   public static void drawItemSlots(Graphics g, Button leftBtn, Button midBtn, Button rightBtn) {
      TextRenderer font = GameState.compact ? TextRenderer.fontAlt : TextRenderer.fontMain;
      // Compact labels sit two pixels lower. The label y is screenHeight - buttonHeight + 4 +
      // yPad, so a 320-pixel screen with a 24-pixel button row gives y=301 normally and y=303 in
      // compact mode.
      int yPad = GameState.compact ? 3 : 1;

      if (!GameState.compact) {
         if (leftBtn != null) {
            font.drawText(g, leftBtn.label, 5, GameState.screenHeight - GameScreen.buttonHeight + 4 + yPad, 0);
         }

         if (midBtn != null) {
            font.drawText(g, midBtn.label, GameState.centerX, GameState.screenHeight - GameScreen.buttonHeight + 4 + yPad, 2);
         }

         if (rightBtn != null) {
            if (rightBtn.icon != null) {
               // Anchor 10 is VCENTER|RIGHT, so the icon's right edge is 5 pixels from the screen
               // edge and it is centered vertically 11 pixels above the bottom.
               g.drawImage(rightBtn.icon, GameState.screenWidth - 5, GameState.screenHeight - 11, 10);
            } else {
               font.drawText(g, rightBtn.label, GameState.screenWidth - 5, GameState.screenHeight - GameScreen.buttonHeight + 4 + yPad, 1);
            }
         }
      } else {
         // A label that measures zero width hides the whole button in compact mode.
         if (leftBtn != null && font.measure(leftBtn.label) > 0) {
            // A button with a positive size of its own draws itself. Otherwise a background image
            // is placed at a fixed x for this position: 1, centerX-35 or screenWidth-71.
            if (leftBtn.drawWidth > 0 && leftBtn.drawHeight > 0) {
               leftBtn.draw(g);
            } else {
               // Indices 0, 1 and 2 compare hoveredButton against the left, middle and right
               // buttons to choose the selected background.
               if (GameScreen.hoveredButton == 0) {
                  g.drawImage(GameState2.iconSelected, 1, GameState.screenHeight - GameScreen.buttonHeight + 1, 0);
               } else {
                  g.drawImage(GameState2.iconNormal, 1, GameState.screenHeight - GameScreen.buttonHeight + 1, 0);
               }

               font.drawText(g, leftBtn.label, 35, GameState.screenHeight - GameScreen.buttonHeight + 4 + yPad, 2);
            }
         }

         if (midBtn != null && font.measure(midBtn.label) > 0) {
            if (midBtn.drawWidth > 0 && midBtn.drawHeight > 0) {
               midBtn.draw(g);
            } else {
               if (GameScreen.hoveredButton == 1) {
                  g.drawImage(GameState2.iconSelected, GameState.centerX - 35, GameState.screenHeight - GameScreen.buttonHeight + 1, 0);
               } else {
                  g.drawImage(GameState2.iconNormal, GameState.centerX - 35, GameState.screenHeight - GameScreen.buttonHeight + 1, 0);
               }

               font.drawText(g, midBtn.label, GameState.centerX, GameState.screenHeight - GameScreen.buttonHeight + 4 + yPad, 2);
            }
         }

         if (rightBtn != null && font.measure(rightBtn.label) > 0) {
            if (rightBtn.drawWidth > 0 && rightBtn.drawHeight > 0) {
               rightBtn.draw(g);
            } else {
               if (GameScreen.hoveredButton == 2) {
                  g.drawImage(GameState2.iconSelected, GameState.screenWidth - 71, GameState.screenHeight - GameScreen.buttonHeight + 1, 0);
               } else {
                  g.drawImage(GameState2.iconNormal, GameState.screenWidth - 71, GameState.screenHeight - GameScreen.buttonHeight + 1, 0);
               }

               font.drawText(g, rightBtn.label, GameState.screenWidth - 35, GameState.screenHeight - GameScreen.buttonHeight + 4 + yPad, 2);
            }
         }
      }
   }

   /**
    * Only the normal layout gets this band. It is a black area headerHeight+1 tall at the bottom,
    * with a one-pixel line in another color one row below its top. With headerHeight 24 on a
    * 320-pixel screen, the band covers y 296..320, so its last row is off-screen, and the line
    * sits at y 297.
    */
   public static void drawHeader(Graphics g) {
      if (!GameState.compact) {
         g.setColor(0);
         g.fillRect(0, GameState.screenHeight - headerHeight, GameState.screenWidth, headerHeight + 1);
         g.setColor(8947848);
         g.fillRect(0, GameState.screenHeight - (headerHeight - 1), GameState.screenWidth, 1);
      }
   }

   /**
    * Builds a 27-pixel-tall bar from 29-pixel pieces of frameImage. It places a left cap at x, a
    * right cap at x+width-29, one middle piece at x+width-58, and (width-58)/29 more middle pieces
    * from x+29. The active flag selects the source rows 81/108/135 instead of 0/27/54. The fixed
    * piece at width-58 fills whatever the loop leaves. For example, width 100 gives one loop piece
    * at x+29..x+58 and the fixed piece covers x+42..x+71 up to the right cap. The bar is always 27
    * pixels tall; height only sizes the text clip.
    */
   public static void drawFrameWide(Graphics g, boolean active, int x, int y, int width, int height, int textX, int textY, String text) {
      g.setColor(0);
      int numSegments;
      int i = 0;
      if (active) {
         g.drawRegion(GameState2.frameImage, 0, 81, 29, 27, 0, x, y, 0);
         g.drawRegion(GameState2.frameImage, 0, 135, 29, 27, 0, x + width - 29, y, 0);
         g.drawRegion(GameState2.frameImage, 0, 108, 29, 27, 0, x + width - 58, y, 0);

         for (numSegments = (width - 58) / 29; i < numSegments; i++) {
            g.drawRegion(GameState2.frameImage, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
         }
      } else {
         g.drawRegion(GameState2.frameImage, 0, 0, 29, 27, 0, x, y, 0);
         g.drawRegion(GameState2.frameImage, 0, 54, 29, 27, 0, x + width - 29, y, 0);
         g.drawRegion(GameState2.frameImage, 0, 27, 29, 27, 0, x + width - 58, y, 0);

         for (numSegments = (width - 58) / 29; i < numSegments; i++) {
            g.drawRegion(GameState2.frameImage, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
         }
      }

      // The text is clipped to the frame interior, inset 3 on the left and 1 on top. The clip
      // remains set after return, so the caller's later drawing is clipped too until the caller
      // resets it.
      g.setClip(x + 3, y + 1, width - 4, height - 4);
      TextRenderer.fontMain.drawText(g, text, textX, textY, 0);
   }

   /**
    * Uses the same tiling as drawFrameWide, with selected in place of active. It takes no height
    * and sets no clip, so the text is limited only by whatever clip is already in effect.
    */
   public static void drawFrameNarrow(Graphics g, boolean selected, int x, int y, int width, int textX, int textY, String text) {
      g.setColor(0);
      int numSegments;
      int i = 0;
      if (selected) {
         g.drawRegion(GameState2.frameImage, 0, 81, 29, 27, 0, x, y, 0);
         g.drawRegion(GameState2.frameImage, 0, 135, 29, 27, 0, x + width - 29, y, 0);
         g.drawRegion(GameState2.frameImage, 0, 108, 29, 27, 0, x + width - 58, y, 0);

         for (numSegments = (width - 58) / 29; i < numSegments; i++) {
            g.drawRegion(GameState2.frameImage, 0, 108, 29, 27, 0, x + 29 + i * 29, y, 0);
         }
      } else {
         g.drawRegion(GameState2.frameImage, 0, 0, 29, 27, 0, x, y, 0);
         g.drawRegion(GameState2.frameImage, 0, 54, 29, 27, 0, x + width - 29, y, 0);
         g.drawRegion(GameState2.frameImage, 0, 27, 29, 27, 0, x + width - 58, y, 0);

         for (numSegments = (width - 58) / 29; i < numSegments; i++) {
            g.drawRegion(GameState2.frameImage, 0, 27, 29, 27, 0, x + 29 + i * 29, y, 0);
         }
      }

      TextRenderer.fontMain.drawText(g, text, textX, textY, 0);
   }

   /**
    * Draws a drawBox panel and centers each line at x+width/2. The first line is one line height
    * above y+20, and each later line steps down by one line height. With lineHeight 12 and y=100,
    * lines land at 108, 120 and so on. With an image, the panel grows upward by the image height,
    * the image is anchored bottom-center (33) at y+height/2-4, and every line moves up by the
    * image height.
    */
   public final void drawTooltip(Graphics g, int x, int y, int width, int height, String[] lines, Image image) {
      if (image == null) {
         drawBox(x, y, width, height, g);
         int startY = y + 20 - TextRenderer.fontMain.lineHeight();

         // startY advances in the loop's update clause while i advances in the body. lines must be
         // non-null and may hold any number of entries, which are not clipped to the panel.
         for (int i = 0; i < lines.length; startY += TextRenderer.fontMain.lineHeight()) {
            TextRenderer.fontMain.drawText(g, lines[i], x + width / 2, startY, 2);
            i++;
         }
      } else {
         drawBox(x, y - image.getHeight(), width, height + image.getHeight(), g);
         g.drawImage(image, x + width / 2, y + height / 2 - 4, 33);
         int startY = y + 20 - TextRenderer.fontMain.lineHeight();

         for (int i = 0; i < lines.length; startY += TextRenderer.fontMain.lineHeight()) {
            TextRenderer.fontMain.drawText(g, lines[i], x + width / 2, startY - image.getHeight(), 2);
            i++;
         }
      }
   }

   /**
    * Fills the area, then draws three nested outlines: 2 pixels outside in black, 1 pixel outside
    * in a second color, and on the edge in a third. Graphics.drawRect spans width+1 pixels, which
    * is why the sizes use +3, +1 and -1. For example, x=10 and width=50 gives outlines over 8..61,
    * 9..60 and 10..59. In compact mode frameImages[0] is drawn at all four corners: as is,
    * mirrored (2), mirrored and rotated 180 degrees (1), and rotated 180 degrees (3).
    * frameImages[1] is centered on the top edge.
    */
   public static void drawBox(int x, int y, int width, int height, Graphics g) {
      g.setColor(colorPanelDark);
      g.fillRect(x, y, width, height);
      g.setColor(0);
      g.drawRect(x - 2, y - 2, width + 3, height + 3);
      g.setColor(13948116);
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
      g.setColor(5720393);
      g.drawRect(x, y, width - 1, height - 1);
      if (GameState.compact) {
         g.drawImage(GameState.frameImages[0], x - 4, y - 3, 20);
         g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 2, x + width + 4, y - 3, Palette.anchorTopRight);
         g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 1, x - 4, y + height + 3, Palette.anchorBottomLeft);
         g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 3, x + width + 4, y + height + 3, Palette.anchorBottomRight);
         g.drawImage(GameState.frameImages[1], x + width / 2, y - 4, Palette.anchorTop);
      }
   }

   /**
    * The same outlines and ornaments as drawBox without the fill, so whatever was drawn inside
    * before remains visible.
    */
   public static void drawBoxOutline(int x, int y, int width, int height, Graphics g) {
      g.setColor(0);
      g.drawRect(x - 2, y - 2, width + 3, height + 3);
      g.setColor(13948116);
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
      g.setColor(5720393);
      g.drawRect(x, y, width - 1, height - 1);
      if (GameState.compact) {
         g.drawImage(GameState.frameImages[0], x - 4, y - 3, 20);
         g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 2, x + width + 4, y - 3, Palette.anchorTopRight);
         g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 1, x - 4, y + height + 3, Palette.anchorBottomLeft);
         g.drawRegion(GameState.frameImages[0], 0, 0, GameState.frameWidth, GameState.frameHeight, 3, x + width + 4, y + height + 3, Palette.anchorBottomRight);
         g.drawImage(GameState.frameImages[1], x + width / 2, y - 4, Palette.anchorTop);
      }
   }

   /**
    * Fills with colorPanelDark, the drawBox fill color, and draws no outline or ornaments.
    */
   public static void fillBoxLight(int x, int y, int width, int height, Graphics g) {
      g.setColor(colorPanelDark);
      g.fillRect(x, y, width, height);
   }

   /**
    * Fills with colorTabDark only and leaves that color current on the Graphics object.
    */
   public static void fillBoxDark(int x, int y, int width, int height, Graphics g) {
      g.setColor(colorTabDark);
      g.fillRect(x, y, width, height);
   }
}
