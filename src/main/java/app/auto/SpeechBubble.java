/*
 * Draws a rounded speech bubble with wrapped text above a PlayerState and keeps it on that target.
 * show splits the text on newlines; with several parts it chains bubbles through the static
 * current and a NEXT button whose event 8000 makes the next part's bubble. Each bubble registers
 * as target.speechBubble, so a newer one makes update remove the older from the effect lists.
 * Running out of lifetime after 1000 updates also removes it.
 */
package app.auto;

public final class SpeechBubble extends EffectBase implements Listener {
   private int bubbleWidth = 100;
   private int lifetime;
   private int bounce;
   private String[] lines;
   private int anchorX;
   private int anchorY;
   private int offsetY;
   private PlayerState target;
   private int lineIndex;
   private String[] allLines;
   public Button timer;
   public static SpeechBubble current;

   public static void show(String text, int duration, PlayerState target) {
      String[] parts;
      if((parts = MathUtil.splitRecursive(text, "\n", 0)).length == 1) {
         create(parts[0], 1000, target);
      } else {
         (current = create(parts[0], 1000, target)).lineIndex = 0;
         current.allLines = parts;
         current.timer = new Button(Labels.NEXT, current, 8000, null);
      }
   }

   public static SpeechBubble create(String text, int lifetime, PlayerState target) {
      SpeechBubble bubble = new SpeechBubble();
      // Short text gets a 64-wide bubble, but a 128-wide screen always uses 128; lines wrap at the
      // width minus 10.
      if(text.length() < 10) {
         bubble.bubbleWidth = 64;
      }

      if(Game.screenWidth == 128) {
         bubble.bubbleWidth = 128;
      }

      bubble.lines = Font.smallFont.wrapLines(text, bubble.bubbleWidth - 10);
      bubble.lifetime = lifetime;
      bubble.target = target;
      bubble.anchorX = target.posX;
      bubble.anchorY = target.posY;
      // Taking over target.speechBubble is what retires any earlier bubble on its next update.
      target.speechBubble = bubble;
      // bounce starts at 7 and update lowers it to 1, so the bubble rises 6 pixels over its first
      // six updates.
      bubble.bounce = 7;
      EffectBase.effects.addElement(bubble);
      return bubble;
   }

   public final void update() {
      if(this.target != null) {
         this.anchorX = this.target.posX;
         this.anchorY = this.target.posY;
         // Tracking the target's height keeps the bubble 10 pixels above it.
         this.offsetY = this.target.height + 10;
      }

      if(this.lifetime > 0) {
         --this.lifetime;
      }

      if(this.bounce > 1) {
         --this.bounce;
      }

      // drop the bubble once it expired or the target shows another (or no) bubble
      if(this.target != null && this.target.speechBubble != null && this.target.speechBubble != this || this.target != null && this.target.speechBubble == null || this.lifetime == 0) {
         EffectBase.bubbles.removeElement(this);
         EffectBase.effects.removeElement(this);
      }
   }

   public final void draw(Graphics g) {
      int x = this.anchorX;
      int y = this.anchorY;
      g.setColor(16777215);
      // Example with two lines: the box top is y - offsetY - 15 + bounce - 34 and its height is
      // 37, one 12-pixel row more than the text.
      g.fillRoundRect(x - this.bubbleWidth / 2 - 1, y - this.offsetY - 15 + this.bounce - this.lines.length * 12 - 10, this.bubbleWidth + 2, (this.lines.length + 1) * 12 + 1, 12, 12);
      g.setColor(0);
      g.drawRoundRect(x - this.bubbleWidth / 2 - 1, y - this.offsetY - 15 + this.bounce - this.lines.length * 12 - 10, this.bubbleWidth + 1, (this.lines.length + 1) * 12, 12, 12);
      Image2.drawFrame(g, 941, x - 3, y - this.offsetY - 15 + this.bounce + 2, 0, 17);

      // one text line every 12 pixels, stacked above the tail
      for(int i = 0; i < this.lines.length; ++i) {
         // Line i sits 12 pixels below line i-1; the last line ends 16 pixels above the tail row.
         Font.normalFont.drawText(g, this.lines[i], x, y - this.offsetY - 15 + this.bounce + i * 12 - this.lines.length * 12 - 4, 2);
      }
   }

   public final void handleEvent(int eventId, Object data) {
      if(eventId == 8000) {
         // Works on the static current rather than this, so each press advances the newest bubble
         // in the chain.
         int nextIndex = current.lineIndex;
         ++nextIndex;
         if(nextIndex >= current.allLines.length) {
            // With speechBubble null, the last bubble's update removes it.
            current.target.speechBubble = null;
            current = null;
         } else {
            SpeechBubble next;
            (next = create(current.allLines[nextIndex], 1000, current.target)).lineIndex = nextIndex;
            next.allLines = current.allLines;
            next.timer = current.timer;
            current = next;
         }
      }

   }
}
