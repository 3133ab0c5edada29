/*
 * Shows speech bubbles tied to a character. create sizes and wraps the text, links the bubble to
 * the speaker and adds it to the effects list. tick follows the speaker and removes the bubble on
 * expiry or replacement, and paint draws the lines in a rounded box above the speaker. Multi-line
 * text from showText is stepped through one line per button press; each line is a new bubble that
 * takes over the shared button and current.
 */
package app.ui;

public final class SpeechBubble extends EffectBase implements Listener {
   private int width = 100;
   private int ttl;
   private int fadeSteps;
   private String[] lines;
   private int anchorX;
   private int anchorY;
   private int offsetY;
   private GameCharacter target;
   private int lineIndex;
   private String[] allLines;
   public SmsCallback button;
   public static SpeechBubble current;

   // Text with several lines is shown one line at a time; the button advances to the next line.
   public static void showText(String text, int duration, GameCharacter speaker) {
      String[] parts;
      if((parts = Trig.splitRecursive(text, "\n", 0)).length == 1) {
         create(parts[0], 1000, speaker);
      } else {
         (current = create(parts[0], 1000, speaker)).lineIndex = 0;
         current.allLines = parts;
         current.button = new SmsCallback(Labels.next, current, 8000, (Object)null);
      }

   }

   public static SpeechBubble create(String text, int duration, GameCharacter speaker) {
      SpeechBubble bubble = new SpeechBubble();
      // Short text gets a 64-pixel bubble; a 128-pixel-wide screen always gets 128, overriding
      // either width.
      if(text.length() < 10) {
         bubble.width = 64;
      }

      if(Game.screenWidth == 128) {
         bubble.width = 128;
      }

      // Lines wrap 10 pixels inside the bubble width, 5 per side.
      bubble.lines = Fonts.bubbleFont.splitLines(text, bubble.width - 10);
      bubble.ttl = duration;
      bubble.target = speaker;
      bubble.anchorX = speaker.x;
      bubble.anchorY = speaker.y;
      // Linking the speaker to this bubble makes tick remove any bubble the speaker showed before.
      speaker.speechBubble = bubble;
      // fadeSteps counts down to 1 in tick; paint adds it to y, so the bubble rises up to 6 pixels
      // over its first ticks.
      bubble.fadeSteps = 7;
      effects.addElement(bubble);
      return bubble;
   }

   public final void tick() {
      if(this.target != null) {
         this.anchorX = this.target.x;
         this.anchorY = this.target.y;
         this.offsetY = this.target.height + 10;
      }

      if(this.ttl > 0) {
         --this.ttl;
      }

      if(this.fadeSteps > 1) {
         --this.fadeSteps;
      }

      // Removed once it expires or the speaker no longer shows this bubble.
      if(this.target != null && this.target.speechBubble != null && this.target.speechBubble != this || this.target != null && this.target.speechBubble == null || this.ttl == 0) {
         overlayEffects.removeElement(this);
         effects.removeElement(this);
      }

   }

   public final void paint(Painter g) {
      int x = this.anchorX;
      int y = this.anchorY;
      g.setColor(16777215);
      // The box is one 12-pixel row taller than the lines; e.g. 2 lines give a 37-pixel fill.
      g.fillRoundRect(x - this.width / 2 - 1, y - this.offsetY - 15 + this.fadeSteps - this.lines.length * 12 - 10, this.width + 2, (this.lines.length + 1) * 12 + 1, 12, 12);
      g.setColor(0);
      g.drawRoundRect(x - this.width / 2 - 1, y - this.offsetY - 15 + this.fadeSteps - this.lines.length * 12 - 10, this.width + 1, (this.lines.length + 1) * 12, 12, 12);
      ImageCache.draw(g, 941, x - 3, y - this.offsetY - 15 + this.fadeSteps + 2, 0, 17);

      for(int i = 0; i < this.lines.length; ++i) {
         Fonts.textFont.drawString(g, this.lines[i], x, y - this.offsetY - 15 + this.fadeSteps + i * 12 - this.lines.length * 12 - 4, 2);
      }

   }

   /**
    * The shared button was created with the first bubble, so this works on current rather than
    * this. Each next line gets a fresh ttl of 1000.
    */
   public final void onMessage(int id, Object data) {
      if(id == 8000) {
         int next = current.lineIndex;
         ++next;
         // After the last line the speaker's bubble is cleared, so tick removes it on its next
         // run, and current is reset.
         if(next >= current.allLines.length) {
            current.target.speechBubble = null;
            current = null;
         } else {
            SpeechBubble bubble;
            (bubble = create(current.allLines[next], 1000, current.target)).lineIndex = next;
            bubble.allLines = current.allLines;
            bubble.button = current.button;
            current = bubble;
         }
      }

   }
}
