/*
 * Moves a point from its x,y toward the PlayerState's targeted monster or player, aiming a quarter
 * of the target's height above its y. Each step uses fixed-point easing. The point stays alive
 * while shake counts down and it lies outside a box around the aim point. Otherwise reset detaches
 * it from the PlayerState and restores that state. draw picks the sprite image and frame from the
 * direction to the aim point.
 */
package app.auto;

public final class Follower {
   /**
    * Remaining update ticks; at 0 the first update already resets, so it must be set above zero
    * before updates start.
    */
   public int shake = 0;
   public int x;
   public int y;
   private int targetX;
   private int targetY;
   private int velX;
   private int velY;
   private int accumX;
   private int accumY;
   private PlayerState target;
   private SpriteSet sprites = null;
   /**
    * frameSeq and frames are both indexed by the direction sector that draw finds in angles.
    */
   private static byte[] frameSeq = new byte[]{(byte)0, (byte)1, (byte)2, (byte)1, (byte)0, (byte)1, (byte)2, (byte)1, (byte)0, (byte)1, (byte)2, (byte)1, (byte)0, (byte)1, (byte)2, (byte)1, (byte)0, (byte)1, (byte)2, (byte)1, (byte)0, (byte)1, (byte)2, (byte)1, (byte)0};
   private static int[] angles = new int[]{0, 15, 37, 52, 75, 105, 127, 142, 165, 195, 217, 232, 255, 285, 307, 322, 345, 370};
   private static int[] frames = new int[]{0, 0, 0, 7, 6, 6, 6, 2, 2, 3, 3, 4, 5, 5, 5, 1};

   public Follower(PlayerState target, SpriteSet sprites) {
      this.target = target;
      this.sprites = sprites;
   }

   public final void update() {
      if(this.target.targetMonster != null || this.target.targetPlayer != null) {
         if(this.target.targetMonster != null) {
            this.targetX = this.target.targetMonster.x;
            this.targetY = this.target.targetMonster.y - this.target.targetMonster.height / 4;
         } else if(this.target.targetPlayer != null) {
            this.targetX = this.target.targetPlayer.posX;
            this.targetY = this.target.targetPlayer.posY - this.target.targetPlayer.height / 4;
         }

         int dx = this.targetX - this.x;
         int dy = this.targetY - this.y;
         // shift 4 applies a sixteenth of the accumulated value and shift 3 an eighth, so sums
         // under 60 (negative ones included, since dx+dy is signed) move faster.
         int shift = 4;
         if(dx + dy < 60) {
            shift = 3;
         } else if(dx + dy < 30) {
            shift = 2;
         }

         // fixed-point easing towards the target; the low 4 bits are carried over
         if(this.x != this.targetX) {
            // Within 4 pixels on an axis the point snaps exactly to the aim.
            if(dx > 0 && dx < 5) {
               this.x = this.targetX;
            } else if(dx < 0 && dx > -5) {
               this.x = this.targetX;
            } else {
               // Example with shift 4, accumX 0 and 40 pixels left: velX 160, x moves 10, accumX
               // becomes 0. With shift 3 and 10 pixels left: velX 40, x moves 5, and accumX keeps
               // 8 for the next step.
               this.velX = this.targetX - this.x << 2;
               this.accumX += this.velX;
               this.x += this.accumX >> shift;
               this.accumX &= 15;
            }
         }

         if(this.y != this.targetY) {
            if(dy > 0 && dy < 5) {
               this.y = this.targetY;
            } else if(dy < 0 && dy > -5) {
               this.y = this.targetY;
            } else {
               this.velY = this.targetY - this.y << 2;
               this.accumY += this.velY;
               this.y += this.accumY >> shift;
               this.accumY &= 15;
            }
         }

         int minX = 0;
         int minY = 0;
         int maxX = 0;
         int maxY = 0;
         // The stop box extends a quarter of the target's width and height on each side of the aim
         // point.
         if(this.target.targetMonster != null) {
            minX = this.targetX - this.target.targetMonster.width / 4;
            maxX = this.targetX + this.target.targetMonster.width / 4;
            minY = this.targetY - this.target.targetMonster.height / 4;
            maxY = this.targetY + this.target.targetMonster.height / 4;
         } else if(this.target.targetPlayer != null) {
            minX = this.targetX - this.target.targetPlayer.width / 4;
            maxX = this.targetX + this.target.targetPlayer.width / 4;
            minY = this.targetY - this.target.targetPlayer.height / 4;
            maxY = this.targetY + this.target.targetPlayer.height / 4;
         }

         if(this.shake > 0) {
            --this.shake;
         }

         // keep moving while time is left and the target box is not reached
         if(this.shake != 0 && (this.x < minX || this.x > maxX || this.y < minY || this.y > maxY)) {
            return;
         }
      }

      // Reached when there is no target, shake has run out, or the point is inside the box.
      this.reset();
   }

   /**
    * Clearing target.follower detaches this object; applyState runs only when the PlayerState asks
    * for a refresh.
    */
   private void reset() {
      this.target.follower = null;
      this.accumY = 0;
      this.accumX = 0;
      this.velY = 0;
      this.velX = 0;
      this.targetY = 0;
      this.targetX = 0;
      this.x = 0;
      this.y = 0;
      this.target.resetFollowState();
      if(this.target.needsRefresh) {
         this.target.applyState();
      }
   }

   public final void draw(Graphics g) {
      // dy is negated so that a target higher on screen gives a positive vertical component.
      int angle = MathUtil.atan2Angle(this.targetX - this.x, -(this.targetY - this.y));
      int index = 0;

      // Bounds are inclusive and the first match wins, so 15 falls in sector 0; sector 16 (345 to
      // 370) folds to 0, and an angle matching no sector keeps 0. Example: 100 gives sector 4,
      // image frameSeq[4] = 0, frame frames[4] = 6.
      for(int i = 0; i < angles.length - 1; ++i) {
         if(angle >= angles[i] && angle <= angles[i + 1]) {
            index = i >= 16 ? 0 : i;
            break;
         }
      }

      // Any exception, such as a missing image, just skips drawing for this frame.
      try {
         Image2.drawFrame(g, this.sprites.images[frameSeq[index]], this.x, this.y, frames[index], 3);
      } catch (Exception e) {
      }
   }
}
