/*
 * Animates a screen-wide field of falling particles of one of two kinds, both sharing lazily built
 * tile animations over two images loaded once in the static block. The constructor seeds particles
 * around the camera, tick moves them and respawns or wraps those that leave the view, and draw
 * paints them at camera-relative positions. Positions are kept in tenths of a pixel, so every
 * screen calculation divides by ten. Kind 1 uses ten particles with an animated frame cycle; kind
 * 3 uses layers 0 to 2 with parallax, and layer 0 is never drawn.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SnowEffect extends DisplayObject {

    private static TiledImage cobayAnim;
    private static TiledImage tuyetAnim;
    private byte kind;
    private int count;
    private SyncVector particles;
    private static Image tuyetImage;
    private static Image cobayImage;

    static {
        new Settings();
        SnowEffect.tuyetImage = Game.loadImage("/u/tuyet.png");
        SnowEffect.cobayImage = Game.loadImage("/u/cobay.png");
    }

    public SnowEffect(byte kind, boolean param, int count) {
        this.kind = 0;
        this.count = 0;
        this.particles = new SyncVector();
        this.kind = kind;
        this.count = count;
        switch (kind) {
            case 1: {
                // This kind always uses ten particles, and draw and tick loop over that count.
                this.count = count = 10;
                if (SnowEffect.cobayAnim == null) {
                    SnowEffect.cobayAnim = new TiledImage(SnowEffect.cobayImage, 16, 10);
                    break;
                }
                break;
            }
            case 3: {
                if (SnowEffect.tuyetAnim == null) {
                    SnowEffect.tuyetAnim = new TiledImage(SnowEffect.tuyetImage, 5, 5);
                    break;
                }
                break;
            }
        }
        for (int i = 0; i < count; ++i) {
            // Spawn x is cameraX - 20 plus a random multiple of 5 across a band 40 pixels wider
            // than the screen, and y is a random multiple of 5 from cameraY - 20, both times ten
            // for tenths.
            final Particle p = new Particle((AnimationTable.cameraX - 20 + MathUtil.random((Game.screenWidth + 40) / 5) * 5) * 10, (AnimationTable.cameraY - 20 + MathUtil.random(Game.screenHeight / 5) * 5) * 10);
            if (kind == 3) {
                p.layer = MathUtil.random(3);
            } else {
                p.layer = MathUtil.random(4);
            }
            // The cycle is 16 plus a random multiple of 4, and the tick starts at a random point
            // in it so particles do not animate in step.
            p.cycleLength = 16 + (MathUtil.random(3) << 2);
            p.driftX = MathUtil.random(-1, 1);
            p.tick = MathUtil.random(p.cycleLength);
            this.particles.addElement(p);
        }
    }

    public final void draw(final Graphics g) {
        // Undoes any translation so particles draw in screen space, and extends the clip 200
        // pixels above the screen so particles near the top still show.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, -200, Game.screenWidth, 200 + Game.screenHeight);
        switch (this.kind) {
            case 1: {
                final SnowEffect effect = this;
                for (int i = 0; i < effect.count; ++i) {
                    final Particle p = (Particle) effect.particles.elementAt(i);
                    // The frame is tick divided by a quarter of the cycle, so it always falls in 0
                    // to 3; with a cycle of 20 and tick 13 the frame is 13 / 5 = 2.
                    SnowEffect.cobayAnim.drawTile(p.tick / (p.cycleLength / 4), p.x / 10 - AnimationTable.cameraX, p.y / 10 - AnimationTable.cameraY, 0, 3, g);
                }
                break;
            }
            case 3: {
                for (int i = 0; i < this.count; ++i) {
                    final Particle p = (Particle) this.particles.elementAt(i);
                    if (p.layer > 0) {
                        AnimationTable.getState();
                        if (Settings.instance == null) {
                            Settings.instance = new Settings();
                        }
                        // parallax offset per layer
                        final int n = Settings.instance.speed * (2 - p.layer) * 20 / 120 - AnimationTable.cameraX;
                        SnowEffect.tuyetAnim.drawTile(p.layer, n + p.x / 10, p.y / 10 - AnimationTable.cameraY, 2, 0, g);
                    }
                }
                break;
            }
        }
    }

    public final void tick() {
        switch (this.kind) {
            case 1: {
                final SnowEffect effect = this;
                for (int i = 0; i < effect.count; ++i) {
                    final Particle p = (Particle) effect.particles.elementAt(i);
                    final Particle particle = p;
                    // Each tick moves the particle down one pixel and sideways by driftX pixels,
                    // and the animation tick wraps to 0 at the end of the cycle.
                    p.y += 10;
                    particle.x += particle.driftX * 10;
                    final Particle particle2 = particle;
                    ++particle2.tick;
                    if (particle.tick >= particle.cycleLength) {
                        particle.tick = 0;
                    }
                    // A particle survives while it is above a cutoff of cameraY + screenHeight -
                    // (3 - layer) * 40 and within spawnMargin of the view sideways; with a height
                    // of 160, cameraY 0 and layer 1, it respawns once below 80.
                    if (particle.y / 10 <= AnimationTable.cameraY + Game.screenHeight - (3 - particle.layer) * 40 && particle.x / 10 >= AnimationTable.cameraX - Game.spawnMargin && particle.x / 10 <= AnimationTable.cameraX + Game.screenWidth + Game.spawnMargin) {
                        continue;
                    }
                    if (particle.y / 10 > 24) {
                        MathUtil.random(4);
                    }
                    effect.respawn(particle);
                }
                break;
            }
            case 3: {
                final SnowEffect effect = this;
                for (int i = 0; i < effect.count; ++i) {
                    final Particle p = (Particle) effect.particles.elementAt(i);
                    final Particle particle3 = p;
                    // Deeper layers move faster: layer 2 falls 15 tenths and drifts right 6 tenths
                    // per tick, while layer 0 falls 5 and drifts 2.
                    p.y += (particle3.layer + 1) * 5;
                    particle3.x += particle3.layer + 1 << 1;
                    if (particle3.y / 10 > AnimationTable.cameraY + Game.screenHeight - (3 - particle3.layer) * 30) {
                        effect.respawn(particle3);
                    }
                    // wrap horizontally around the view, accounting for parallax
                    final int n = AnimationTable.cameraX * (2 - particle3.layer) * 20 / 120;
                    if (particle3.x / 10 + n < AnimationTable.cameraX - 10) {
                        // Moving by the screen width plus 20 pixels puts a particle that left one
                        // side just outside the other side.
                        particle3.x += (Game.screenWidth + 20) * 10;
                    }
                    if (particle3.x / 10 + n > AnimationTable.cameraX + Game.screenWidth + 10) {
                        particle3.x -= (Game.screenWidth + 20) * 10;
                    }
                }
                break;
            }
        }
    }

    /**
     * Only position and layer are rolled again; driftX, cycleLength and the animation tick carry
     * over. The new y starts spawnTop above the camera instead of 20.
     */
    private void respawn(final Particle particle) {
        particle.x = (AnimationTable.cameraX - 20 + MathUtil.random((Game.screenWidth + 40) / 5) * 5) * 10;
        particle.y = (AnimationTable.cameraY - Game.spawnTop + MathUtil.random(Game.screenHeight / 5) * 5) * 10;
        if (this.kind == 3) {
            particle.layer = MathUtil.random(3);
        } else {
            particle.layer = MathUtil.random(4);
        }
    }
}
