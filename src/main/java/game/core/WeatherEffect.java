/*
 * Weather particle effect: the constructor scatters particles around the camera, with positions
 * kept in tenths of a pixel. tick moves the particles every frame and respawns any that leave the
 * view, and paint draws them relative to the camera. Type 1 falls at a fixed speed with sideways
 * drift and a four-step animation. Type 3 drifts according to each particle's layer, with a
 * parallax shift and horizontal wrapping. Other type values still create particles, but tick
 * leaves them alone and paint only fills the screen.
 */
package game.core;

import javax.microedition.lcdui.Image;

// === WeatherEffect ===
// Hiệu ứng thời tiết, dùng particle system
public final class WeatherEffect extends EffectBase {

    /**
     * Chooses the behaviour branch in paint and tick; only 1 and 3 are handled.
     */
    private          byte          type  = 0;
    private static ImageStrip snowSprites;
    private static ImageStrip bugSprites;

    static {
        new ParallaxLayer();
    }

    private static Image      snowImage  = GameState.loadImage("/u/tuyet.png");
    private static Image      bugImage   = GameState.loadImage("/u/cobay.png");
    /**
     * The number of particles that paint and tick walk through; it must not exceed the size of the
     * particles list.
     */
    private          int           count = 0;
    private          ObjectList   particles;

    public WeatherEffect(byte type, boolean isDay, int count) {
        this.particles = new ObjectList();
        this.type  = type;
        this.count = count;

        // create images
        switch (type) {
            case 1 :
                if (snowSprites == null)
                    snowSprites = new ImageStrip(bugImage, 16, 10);
                // Both the local count and this.count become 10, so the setup loop makes 10
                // particles and paint and tick loop over exactly those.
                count = this.count = 10;  // loại 1 luôn tạo 10 particle
                break;
            case 3 :
                if (bugSprites == null)
                    bugSprites = new ImageStrip(snowImage, 5, 5);
                break;
        }

        // setup particles
        for (int i = 0; i < count; ++i) {
            Object          img = null;
            // World pixels times 10: x starts 20 px left of the camera and is placed in steps of 5
            // px.
            Particle p   = new Particle(
                                (GameState2.cameraX - 20 + DistanceCalculator.random((GameState.screenWidth + 40) / 5) * 5) * 10,
                                (GameState2.cameraY - 20 + DistanceCalculator.random(GameState.screenHeight / 5) * 5) * 10);
            p.layer = this.type == 3 ? DistanceCalculator.random(3) : DistanceCalculator.random(4);
            // cycle is 16 plus a multiple of 4, so cycle / 4 in paint divides it into four equal
            // animation steps.
            p.cycle = 16 + (DistanceCalculator.random(3) << 2);
            p.dx    = DistanceCalculator.random(-1, 1);
            p.frame = DistanceCalculator.random(p.cycle);
            this.particles.addElement(p);
        }
    }

    public final void paint(Graphics g) {
        // Undoes any translation so that the fill and the particle positions use screen
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.fillRect(0, -200, GameState.screenWidth, 200 + GameState.screenHeight);
        switch (this.type) {
            case 1 :
                WeatherEffect w = this;
                for (int i = 0; i < w.count; ++i) {
                    Particle p = (Particle) w.particles.elementAt(i);
                    // The animation row is frame / (cycle / 4); for example, with cycle 20 and
                    // frame 13, the row is 2.
                    snowSprites.drawRow(p.frame / (p.cycle / 4), p.x / 10 - GameState2.cameraX, p.y / 10 - GameState2.cameraY, 0, 3, g);
                }
                break;
            case 3 :
                // vẽ theo lớp, lệch theo parallax
                for (int i = 0; i < this.count; ++i) {
                    final Particle p = (Particle) this.particles.elementAt(i);
                    // Layer-0 particles are moved by tick but never drawn in this mode.
                    if (p.layer <= 0) continue;
GameState2.getHud();
                    if (ParallaxLayer.instance == null) {
                        ParallaxLayer.instance = new ParallaxLayer();
                    }
                    // The parallax shift shrinks as the layer goes up; for example, with offset 60
                    // and layer 1, the shift is 60*1*20/120 = 10 px, and layer 2 gets no shift.
                    final int n = ParallaxLayer.instance.offset * (2 - p.layer) * 20 / 120 - GameState2.cameraX;
                    bugSprites.drawRow(p.layer, n + p.x / 10, p.y / 10 - GameState2.cameraY, 2, 0, g);
                }
                break;
        }
    }

    public final void tick() {
        switch (this.type) {
            case 1 :
                WeatherEffect w = this;
                for (int i = 0; i < w.count; ++i) {
                    Particle p = (Particle) w.particles.elementAt(i);
                    p.y += 10;
                    p.x += p.dx * 10;
                    ++p.frame;
                    if (p.frame >= p.cycle) p.frame = 0;
                    // The floor depends on the layer: layer 3 falls to the bottom of the screen,
                    // while layer 0 respawns 120 px above it; a particle also respawns once it is
                    // past the side margin.
                    if (p.y / 10 > GameState2.cameraY + GameState.screenHeight - (3 - p.layer) * 40
                            || p.x / 10 < GameState2.cameraX - GameState.margin
                            || p.x / 10 > GameState2.cameraX + GameState.screenWidth + GameState.margin) {
                        if (p.y / 10 > 24) {
                            DistanceCalculator.random(4);
                        }
                        w.respawn(p);
                    }
                }
                break;
            case 3 :
                for (int i = 0; i < this.count; ++i) {
                    final Particle p = (Particle) this.particles.elementAt(i);
                    // Deeper layers move faster; for example, layer 2 moves 15 tenths down and 6
                    // tenths right per tick.
                    p.y += (p.layer + 1) * 5;
                    p.x += p.layer + 1 << 1;
                    if (p.y / 10 > GameState2.cameraY + GameState.screenHeight - (3 - p.layer) * 30) {
                        this.respawn(p);
                    }
                    final int n = GameState2.cameraX * (2 - p.layer) * 20 / 120;
                    // Wraps the particle by a screen width plus 20 px, so it stays within about 10
                    // px of the view on either side.
                    if (p.x / 10 + n < GameState2.cameraX - 10) p.x += (GameState.screenWidth + 20) * 10;
                    if (p.x / 10 + n > GameState2.cameraX + GameState.screenWidth + 10) {
                        p.x -= (GameState.screenWidth + 20) * 10;
                    }
                }
        }
    }

    // --- đặt lại particle về phía trên ---
    private void respawn(Particle p) {
        p.x = (GameState2.cameraX - 20 + DistanceCalculator.random((GameState.screenWidth + 40) / 5) * 5) * 10;
        // Places the particle above the camera by spawnOffset and picks a new layer; cycle, frame
        // and dx are kept.
        p.y = (GameState2.cameraY - GameState.spawnOffset + DistanceCalculator.random(GameState.screenHeight / 5) * 5) * 10;
        p.layer = this.type == 3 ? DistanceCalculator.random(3) : DistanceCalculator.random(4);
    }
}
