package app.game;

/**
 * A weather particle of ParticleEffect. x and y are in tenths of a pixel.
 */
public class Particle {
    public int x;
    public int y;
    public int dx;
    public int type;
    public int frame;
    public int period;

    public Particle() {
    }

    /**
     * Coordinates are in tenths of a pixel, so x = 125 means 12.5 px.
     */
    public Particle(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
