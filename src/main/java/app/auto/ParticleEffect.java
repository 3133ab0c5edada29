/*
 * Simulates a screen-wide set of falling particles in two types. Type 1 has exactly 10 animated
 * particles, and type 3 has count particles at three depths drawn with parallax. Positions are
 * world coordinates in tenths of a pixel, turned into screen pixels by dividing by 10 and
 * subtracting the camera. update moves each particle and respawns it near the top once it passes a
 * depth-dependent line. draw fills the whole screen and then draws the tiles from static strips
 * built once and shared by every instance.
 */
package app.auto;

import javax.microedition.lcdui.Image;

public final class ParticleEffect extends EffectBase {
   private static ImageStrip snowSprites;
   private static ImageStrip pigSprites;
   private static Image snowImage;
   private static Image pigImage;
   private byte type;
   private int count;
   private SyncVector particles;

   static {
      new ScrollController();
      snowImage = Game.loadImage("/u/tuyet.png");
      pigImage = Game.loadImage("/u/cobay.png");
   }

   public ParticleEffect(byte type, boolean flag, int count) {
      this.type = 0;
      this.count = 0;
      this.particles = new SyncVector();
      this.type = type;
      this.count = count;
      switch(type) {
      case 1:
         count = this.count = 10;
         if(snowSprites == null) {
            // Built only on first use and reused by later instances.
            snowSprites = new ImageStrip(pigImage, 16, 10);
         }
         break;
      case 3:
         if(pigSprites == null) {
            pigSprites = new ImageStrip(snowImage, 5, 5);
         }
         break;
      default:
         break;
      }

      for(int i = 0; i < count; ++i) {
         // x starts at cameraX-20 plus a random number of 5-pixel steps across screenWidth+40, and
         // y at cameraY plus 5-pixel steps across the screen height, both times 10; with
         // screenWidth 176 that is randomInt(43) steps.
         Particle particle = new Particle((Game2.cameraX - 20 + MathUtil.randomInt((Game.screenWidth + 40) / 5) * 5) * 10, (Game2.cameraY - 20 + MathUtil.randomInt(Game.screenHeight / 5) * 5) * 10);
         if(type == 3) {
            particle.kind = MathUtil.randomInt(3);
         } else {
            particle.kind = MathUtil.randomInt(4);
         }

         // period is 16 plus a multiple of 4, and frame starts at a random point in it, so
         // particles do not animate in step.
         particle.period = 16 + (MathUtil.randomInt(3) << 2);
         particle.dirX = MathUtil.randomBetween(-1, 1);
         particle.frame = MathUtil.randomInt(particle.period);
         this.particles.addElement(particle);
      }

   }

   public final void draw(Graphics g) {
      // Translation goes back to the origin so the fill covers from 200 pixels above the screen to
      // its bottom, in whatever color g currently holds.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.fillRect(0, -200, Game.screenWidth, 200 + Game.screenHeight);
      switch(this.type) {
      case 1:
         for(int i = 0; i < this.count; ++i) {
            Particle particle = (Particle)this.particles.elementAt(i);
            // frame/(period/4) steps through four tiles per cycle; with period 20, frame 13 shows
            // tile 2.
            snowSprites.drawTile(particle.frame / (particle.period / 4), particle.x / 10 - Game2.cameraX, particle.y / 10 - Game2.cameraY, 0, 3, g);
         }
         return;
      case 3:
         for(int i = 0; i < this.count; ++i) {
            Particle particle;
            // kind 0 particles are not drawn here, though update still moves them.
            if((particle = (Particle)this.particles.elementAt(i)).kind > 0) {
               Game2.getScreen();
               if(ScrollController.shared == null) {
                  ScrollController.shared = new ScrollController();
               }

               // parallax shift depending on the particle's depth
               int shift = ScrollController.shared.offsetX * (2 - particle.kind) * 20 / 120 - Game2.cameraX;
               pigSprites.drawTile(particle.kind, shift + particle.x / 10, particle.y / 10 - Game2.cameraY, 2, 0, g);
            }
         }
         break;
      default:
         break;
      }

   }

   public final void update() {
      switch(this.type) {
      case 1:
         for(int i = 0; i < this.count; ++i) {
            Particle particle = (Particle)this.particles.elementAt(i);
            // Each update moves 1 pixel down and dirX pixels sideways.
            particle.y += 10;
            particle.x += particle.dirX * 10;
            ++particle.frame;
            if(particle.frame >= particle.period) {
               particle.frame = 0;
            }

            // Lower kinds respawn higher: kind 0 at 120 pixels above the bottom of the view, kind
            // 3 at the bottom; leaving by more than spawnMargin sideways also respawns.
            if(particle.y / 10 > Game2.cameraY + Game.screenHeight - (3 - particle.kind) * 40 || particle.x / 10 < Game2.cameraX - Game.spawnMargin || particle.x / 10 > Game2.cameraX + Game.screenWidth + Game.spawnMargin) {
               if(particle.y / 10 > 24) {
                  MathUtil.randomInt(4);
               }

               this.resetParticle(particle);
            }
         }
         return;
      case 3:
         for(int i = 0; i < this.count; ++i) {
            Particle particle = (Particle)this.particles.elementAt(i);
            // Speed grows with kind: kind 0 moves 0.5 pixels down and 0.2 right per update, kind 2
            // moves 1.5 and 0.6.
            particle.y += (particle.kind + 1) * 5;
            particle.x += particle.kind + 1 << 1;
            if(particle.y / 10 > Game2.cameraY + Game.screenHeight - (3 - particle.kind) * 30) {
               this.resetParticle(particle);
            }

            // wrap horizontally around the visible area
            int shift = Game2.cameraX * (2 - particle.kind) * 20 / 120;
            if(particle.x / 10 + shift < Game2.cameraX - 10) {
               // Shifting by screenWidth+20 pixels keeps the particle between 10 pixels left of
               // the view and 10 right of it; with width 176 the jump is 196.
               particle.x += (Game.screenWidth + 20) * 10;
            }

            if(particle.x / 10 + shift > Game2.cameraX + Game.screenWidth + 10) {
               particle.x -= (Game.screenWidth + 20) * 10;
            }
         }
         break;
      default:
         break;
      }

   }

   private void resetParticle(Particle particle) {
      particle.x = (Game2.cameraX - 20 + MathUtil.randomInt((Game.screenWidth + 40) / 5) * 5) * 10;
      // y starts spawnOffset above the camera rather than the 20 used at construction; period,
      // frame and dirX carry over.
      particle.y = (Game2.cameraY - Game.spawnOffset + MathUtil.randomInt(Game.screenHeight / 5) * 5) * 10;
      if(this.type == 3) {
         particle.kind = MathUtil.randomInt(3);
      } else {
         particle.kind = MathUtil.randomInt(4);
      }

   }
}
