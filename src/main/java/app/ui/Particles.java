/*
 * Draws a weather-like particle field over the scene in two modes: mode 1 uses the cobay strip and
 * mode 3 the tuyet strip, each strip built once on first use and shared. Particle positions are
 * kept in tenths of a pixel and spawned on a 5-pixel grid around the camera. Each update moves
 * them, and resetParticle re-spawns them when they pass a layer-dependent line or leave the sides.
 * Paint converts positions back to screen pixels relative to the camera.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class Particles extends EffectBase {
   private static ImageStrip cobaySprite;
   private static ImageStrip tuyetSprite;
   private static Image tuyetImage;
   private static Image cobayImage;
   private byte mode = 0;
   private int count = 0;
   private SyncVector particles = new SyncVector();

   static {
      new Scroller();
      tuyetImage = Game.loadImage("/u/tuyet.png");
      cobayImage = Game.loadImage("/u/cobay.png");
   }

   public Particles(byte mode, boolean flag, int count) {
      this.mode = mode;
      this.count = count;
      int spawnCount;
      switch(mode) {
      case 1:
         // Mode 1 always uses 10 particles, whatever count was passed.
         spawnCount = this.count = 10;
         if(cobaySprite == null) {
            cobaySprite = new ImageStrip(cobayImage, 16, 10);
         }
         break;
      case 3:
         spawnCount = count;
         if(tuyetSprite == null) {
            tuyetSprite = new ImageStrip(tuyetImage, 5, 5);
         }
         break;
      default:
         spawnCount = count;
      }

      for(int i = 0; i < spawnCount; ++i) {
         Particle particle = new Particle((GameState.cameraX - 20 + Trig.randomBelow((Game.screenWidth + 40) / 5) * 5) * 10, (GameState.cameraY - 20 + Trig.randomBelow(Game.screenHeight / 5) * 5) * 10);
         if(mode == 3) {
            particle.layer = Trig.randomBelow(3);
         } else {
            particle.layer = Trig.randomBelow(4);
         }

         // frameCount is 16 plus a multiple of 4, so it always divides into four equal animation
         // rows.
         particle.frameCount = 16 + (Trig.randomBelow(3) << 2);
         particle.dx = Trig.randomRange(-1, 1);
         particle.frame = Trig.randomBelow(particle.frameCount);
         particles.addElement(particle);
      }

   }

   public final void paint(Painter g) {
      // Undoes any translation so drawing is in screen coordinates; the clip reaches 200 pixels
      // above the screen so particles above the top edge can still be drawn.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, -200, Game.screenWidth, 200 + Game.screenHeight);
      switch(this.mode) {
      case 1:
         Particles self = this;

         for(int i = 0; i < self.count; ++i) {
            Particle particle;
            // Row = frame / (frameCount / 4); e.g. frameCount 20 and frame 13 give row 2.
            cobaySprite.drawRow((particle = (Particle)self.particles.elementAt(i)).frame / (particle.frameCount / 4), particle.x / 10 - GameState.cameraX, particle.y / 10 - GameState.cameraY, 0, 3, g);
         }

         return;
      case 3:
         for(int i = 0; i < this.count; ++i) {
            Particle particle;
            // Layer 0 particles are moved in update but not drawn here.
            if((particle = (Particle)this.particles.elementAt(i)).layer > 0) {
               GameState.getInstance();
               if(Scroller.current == null) {
                  Scroller.current = new Scroller();
               }

               // Parallax shift: nearer layers move more with the scroller.
               int offset = Scroller.current.currentY * (2 - particle.layer) * 20 / 120 - GameState.cameraX;
               // Example: with currentY 60, layer 1 shifts by 60*1*20/120 = 10 pixels and layer 2
               // by none.
               tuyetSprite.drawRow(particle.layer, offset + particle.x / 10, particle.y / 10 - GameState.cameraY, 2, 0, g);
            }
         }
      default:
      }
   }

   public final void update() {
      switch(this.mode) {
      case 1:
         Particles self = this;

         for(int i = 0; i < self.count; ++i) {
            Particle entry = (Particle)self.particles.elementAt(i);
            Particle particle = entry;
            entry.y += 10;
            particle.x += particle.dx * 10;
            ++particle.frame;
            if(particle.frame >= particle.frameCount) {
               particle.frame = 0;
            }

            // The reset line sits (3 - layer) * 40 pixels above the screen bottom, so layer 0
            // resets 120 pixels up and layer 3 at the bottom edge.
            if(particle.y / 10 > GameState.cameraY + Game.screenHeight - (3 - particle.layer) * 40 || particle.x / 10 < GameState.cameraX - Game.screenMargin || particle.x / 10 > GameState.cameraX + Game.screenWidth + Game.screenMargin) {
               if(particle.y / 10 > 24) {
                  Trig.randomBelow(4);
               }

               self.resetParticle(particle);
            }
         }

         return;
      case 3:
         Particles snow = this;

         for(int i = 0; i < snow.count; ++i) {
            Particle entry = (Particle)snow.particles.elementAt(i);
            Particle particle = entry;
            // Speed grows with layer: layer 0 falls 5 tenths and drifts 2 tenths per update, while
            // layer 2 falls 15 and drifts 6.
            entry.y += (particle.layer + 1) * 5;
            particle.x += particle.layer + 1 << 1;
            if(particle.y / 10 > GameState.cameraY + Game.screenHeight - (3 - particle.layer) * 30) {
               snow.resetParticle(particle);
            }

            // Wrap horizontally around the visible area.
            int offset = GameState.cameraX * (2 - particle.layer) * 20 / 120;
            if(particle.x / 10 + offset < GameState.cameraX - 10) {
               // Shifting by screenWidth + 20 pixels moves a particle from one 10-pixel margin to
               // the other.
               particle.x += (Game.screenWidth + 20) * 10;
            }

            if(particle.x / 10 + offset > GameState.cameraX + Game.screenWidth + 10) {
               particle.x -= (Game.screenWidth + 20) * 10;
            }
         }
      default:
      }
   }

   private void resetParticle(Particle particle) {
      particle.x = (GameState.cameraX - 20 + Trig.randomBelow((Game.screenWidth + 40) / 5) * 5) * 10;
      // Respawn starts spawnMargin above the camera instead of the 20 pixels used at construction;
      // frame, frameCount and dx keep their old values.
      particle.y = (GameState.cameraY - Game.spawnMargin + Trig.randomBelow(Game.screenHeight / 5) * 5) * 10;
      if(this.mode == 3) {
         particle.layer = Trig.randomBelow(3);
      } else {
         particle.layer = Trig.randomBelow(4);
      }

   }
}
