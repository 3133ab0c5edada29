/*
 * Moves a marker toward whatever the target character focuses on, an item or another character,
 * easing in fixed point on each update and snapping once within 4 pixels. The follow ends through
 * reset when the delay counter reaches zero or the marker enters a box around the aim point. reset
 * clears the link on the character, stops its following and runs any queued action. Paint picks a
 * direction frame from the angle to the aim point.
 */
package app.ui;

public final class Follower {
   public int delay = 0;
   public int x;
   public int y;
   private int targetX;
   private int targetY;
   private int velX;
   private int velY;
   private int accX;
   private int accY;
   private GameCharacter target;
   private SpriteFrames sprite = null;
   private static byte[] frameIndices = new byte[]{0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0};
   private static int[] frameOffsets = new int[]{0, 15, 37, 52, 75, 105, 127, 142, 165, 195, 217, 232, 255, 285, 307, 322, 345, 370};
   private static int[] frameLayers = new int[]{0, 0, 0, 7, 6, 6, 6, 2, 2, 3, 3, 4, 5, 5, 5, 1};

   public Follower(GameCharacter target, SpriteFrames sprite) {
      this.target = target;
      this.sprite = sprite;
   }

   public final void update() {
      if(this.target.focusItem != null || this.target.focusCharacter != null) {
         if(this.target.focusItem != null) {
            this.targetX = this.target.focusItem.x;
            // Aims a quarter of the focus's height above its position.
            this.targetY = this.target.focusItem.y - this.target.focusItem.height / 4;
         } else if(this.target.focusCharacter != null) {
            this.targetX = this.target.focusCharacter.x;
            this.targetY = this.target.focusCharacter.y - this.target.focusCharacter.height / 4;
         }

         int dx = this.targetX - this.x;
         int dy = this.targetY - this.y;
         int shift = 4;
         // Any sum under 60, negative sums included, gives shift 3 and faster steps; larger sums
         // keep shift 4.
         if(dx + dy < 60) {
            shift = 3;
         } else if(dx + dy < 30) {
            shift = 2;
         }

         // Eases toward the target; the low 4 bits carry the fractional remainder.
         if(this.x != this.targetX) {
            if(dx > 0 && dx < 5) {
               this.x = this.targetX;
            } else if(dx < 0 && dx > -5) {
               this.x = this.targetX;
            } else {
               // Example with shift 4 and the target 100 pixels away: velX 400, accX 400, x moves
               // 400>>4 = 25, and 400&15 = 0 carries to the next step.
               this.velX = this.targetX - this.x << 2;
               this.accX += this.velX;
               this.x += this.accX >> shift;
               this.accX &= 15;
            }
         }

         if(this.y != this.targetY) {
            if(dy > 0 && dy < 5) {
               this.y = this.targetY;
            } else if(dy < 0 && dy > -5) {
               this.y = this.targetY;
            } else {
               this.velY = this.targetY - this.y << 2;
               this.accY += this.velY;
               this.y += this.accY >> shift;
               this.accY &= 15;
            }
         }

         int left = 0;
         int top = 0;
         int right = 0;
         int bottom = 0;
         if(this.target.focusItem != null) {
            // The box spans a quarter of the focus's width and height on each side of the aim
            // point.
            left = this.targetX - this.target.focusItem.width / 4;
            right = this.targetX + this.target.focusItem.width / 4;
            top = this.targetY - this.target.focusItem.height / 4;
            bottom = this.targetY + this.target.focusItem.height / 4;
         } else if(this.target.focusCharacter != null) {
            left = this.targetX - this.target.focusCharacter.width / 4;
            right = this.targetX + this.target.focusCharacter.width / 4;
            top = this.targetY - this.target.focusCharacter.height / 4;
            bottom = this.targetY + this.target.focusCharacter.height / 4;
         }

         // With delay left at 0, the follow ends after its first update.
         if(this.delay > 0) {
            --this.delay;
         }

         // Ends once the delay runs out or the target's box is reached.
         if(this.delay == 0 || this.x >= left && this.x <= right && this.y >= top && this.y <= bottom) {
            this.reset();
         }

      } else {
         reset();
      }
   }

   private void reset() {
      this.target.follower = null;
      this.accY = 0;
      this.accX = 0;
      this.velY = 0;
      this.velX = 0;
      this.targetY = 0;
      this.targetX = 0;
      this.y = 0;
      this.x = 0;
      this.target.stopFollowing();
      if(this.target.queuedAction) {
         this.target.runQueuedAction();
      }

   }

   public final void paint(Painter g) {
      // The y difference is negated to turn screen-down into an upward angle.
      int angle = Trig.angle(this.targetX - this.x, -(this.targetY - this.y));
      int frame = 0;

      // Picks the first frameOffsets interval holding the angle; e.g. angle 40 lies in 37..52, so
      // frame 2 draws image frameIndices[2] = 2 on layer frameLayers[2] = 0. Index 16 wraps to
      // frame 0.
      for(int i = 0; i < frameOffsets.length - 1; ++i) {
         if(angle >= frameOffsets[i] && angle <= frameOffsets[i + 1]) {
            if(i >= 16) {
               i = 0;
            }

            frame = i;
            break;
         }
      }

      try {
         ImageCache.draw(g, this.sprite.imageIds[frameIndices[frame]], this.x, this.y, frameLayers[frame], 3);
      } catch (Exception e) {
         ;
      }

   }
}
