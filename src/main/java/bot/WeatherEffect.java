/*
 * Runs a particle weather effect around the camera. The constructor spawns particles, update()
 * moves them each tick and respawns strays, and draw() paints them from a sprite strip. Kind 1
 * uses the cobay strip with exactly 10 particles, and kind 3 uses the snow strip with per-layer
 * parallax. Other kinds create particles but never move or draw them. Positions are stored in
 * tenths of a pixel.
 */
package bot;

import javax.microedition.lcdui.Image;

public final class WeatherEffect extends EffectHost {
    /**
     * Strips are static and built lazily by the first effect of each kind, then reused.
     */
    private static SpriteStrip cobaySprites;

    private static SpriteStrip snowSprites;

    static {
        new Scroller();
    }

    private static Image snowImage = GameState.loadImage("/u/tuyet.png");

    private static Image cobayImage = GameState.loadImage("/u/cobay.png");

    private byte kind = 0;

    private int count = 0;

    /**
     * Holds exactly count particles, which the draw and update loops index by position.
     */
    private SyncVector particles = new SyncVector();

    public WeatherEffect(byte kind, boolean flag, int count) {
        this.kind = kind;
        // For kind 1 both the local count and this.count become 10, so the loop makes 10
        // particles and draw and update loop over exactly those.
        this.count = count;
        switch (kind) {
            case 1:
                count = this.count = 10;
                if (cobaySprites == null) {
                    cobaySprites = new SpriteStrip(cobayImage, 16, 10);
                }
                break;
            case 3:
                if (snowSprites == null) {
                    snowSprites = new SpriteStrip(snowImage, 5, 5);
                }
                break;
            default:
        }

        for (int i = 0; i < count; i++) {
            Object placeholder = null;
            // x is a random multiple of 5 from 20 pixels left of the camera, and y is a multiple
            // of 5 from 20 pixels above it; both are scaled by 10.
            Particle particle = new Particle((GameCanvas.cameraX - 20 + TrigMath.nextRandomBelow((GameState.screenWidth + 40) / 5) * 5) * 10, (GameCanvas.cameraY - 20 + TrigMath.nextRandomBelow(GameState.screenHeight / 5) * 5) * 10);
            if (kind == 3) {
                particle.layer = TrigMath.nextRandomBelow(3);
            } else {
                particle.layer = TrigMath.nextRandomBelow(4);
            }

            // 16 plus a multiple of 4, so draw() can always split it into four equal rows.
            particle.frameCount = 16 + (TrigMath.nextRandomBelow(3) << 2);
            particle.speed = TrigMath.randomRange(-1, 1);
            particle.frame = TrigMath.nextRandomBelow(particle.frameCount);
            this.particles.addElement(particle);
        }
    }

    public final void draw(Graphics k) {
        k.translate(-k.getTranslateX(), -k.getTranslateY());
        k.clipRect(0, -200, GameState.screenWidth, 200 + GameState.screenHeight);
        int i;
        switch (this.kind) {
            case 1:
                WeatherEffect self = this;

                for (i = 0; i < self.count; i++) {
                    Particle particle = (Particle) self.particles.elementAt(i);
                    // Row = frame / (frameCount / 4); for example, frameCount 20 and frame 13 give
                    // row 2.
                    cobaySprites.drawRow(particle.frame / (particle.frameCount / 4), particle.x / 10 - GameCanvas.cameraX, particle.y / 10 - GameCanvas.cameraY, 0, 3, k);
                }

                return;
            case 3:
                for (i = 0; i < this.count; i++) {
                    Particle particle;
                    if ((particle = (Particle) this.particles.elementAt(i)).layer > 0) {
                        GameCanvas.getChatPanel();
                        if (Scroller.current == null) {
                            Scroller.current = new Scroller();
                        }

                        // The offset scales with (2 - layer): layer 1 shifts by renderY / 6, layer
                        // 2 not at all, and layer 0 is skipped above.
                        int offsetX = Scroller.current.renderY * (2 - particle.layer) * 20 / 120 - GameCanvas.cameraX;
                        snowSprites.drawRow(particle.layer, offsetX + particle.x / 10, particle.y / 10 - GameCanvas.cameraY, 2, 0, k);
                    }
                }
            default:
        }
    }

    public final void update() {
        WeatherEffect self;
        int i;
        Particle particle;
        Particle p;
        switch (this.kind) {
            case 1:
                self = this;

                for (i = 0; i < self.count; i++) {
                    particle = (Particle) self.particles.elementAt(i);
                    p = particle;
                    // Falls one pixel per tick and drifts speed pixels sideways.
                    particle.y += 10;
                    p.x += p.speed * 10;
                    p.frame++;
                    if (p.frame >= p.frameCount) {
                        p.frame = 0;
                    }

                    // Higher layers recycle lower on screen: layer 0 at 120 pixels above the
                    // bottom, layer 3 at the bottom. Particles also recycle past the side margins.
                    if (p.y / 10 > GameCanvas.cameraY + GameState.screenHeight - (3 - p.layer) * 40 || p.x / 10 < GameCanvas.cameraX - GameState.margin || p.x / 10 > GameCanvas.cameraX + GameState.screenWidth + GameState.margin) {
                        if (p.y / 10 > 24) {
                            TrigMath.nextRandomBelow(4);
                        }

                        self.resetParticle(p);
                    }
                }

                return;
            case 3:
                self = this;

                for (i = 0; i < self.count; i++) {
                    particle = (Particle) self.particles.elementAt(i);
                    p = particle;
                    particle.y += (p.layer + 1) * 5;
                    // + binds before <<, so x grows by (layer + 1) * 2 tenths; y grows by (layer +
                    // 1) * 5 tenths, which is 1.5 pixels per tick on layer 2.
                    p.x += p.layer + 1 << 1;
                    if (p.y / 10 > GameCanvas.cameraY + GameState.screenHeight - (3 - p.layer) * 30) {
                        self.resetParticle(p);
                    }

                    int offsetX = GameCanvas.cameraX * (2 - p.layer) * 20 / 120;
                    // Leaving the camera band by more than 10 pixels wraps the particle by
                    // screenWidth + 20 pixels.
                    if (p.x / 10 + offsetX < GameCanvas.cameraX - 10) {
                        p.x += (GameState.screenWidth + 20) * 10;
                    }

                    if (p.x / 10 + offsetX > GameCanvas.cameraX + GameState.screenWidth + 10) {
                        p.x -= (GameState.screenWidth + 20) * 10;
                    }
                }
            default:
        }
    }

    private void resetParticle(Particle particle) {
        // Only position and layer are rerolled, while frame, frameCount and speed carry over; y
        // starts spawnOffset above the camera instead of 20.
        particle.x = (GameCanvas.cameraX - 20 + TrigMath.nextRandomBelow((GameState.screenWidth + 40) / 5) * 5) * 10;
        particle.y = (GameCanvas.cameraY - GameState.spawnOffset + TrigMath.nextRandomBelow(GameState.screenHeight / 5) * 5) * 10;
        if (this.kind == 3) {
            particle.layer = TrigMath.nextRandomBelow(3);
        } else {
            particle.layer = TrigMath.nextRandomBelow(4);
        }
    }
}
