package app.game;

// [SKILL] A skill available to the player; tracks its cooldown
public final class Skill {
    public Room info;         // skill definition (name, description, icon)
    public short id;          // unique skill ID
    public int slot;
    public int iconId;
    public ItemEntry[] items;
    public int screenX;       // default HUD position
    public int screenY;       // default HUD position
    public int width;
    public int height;
    public long startedAt;    // timestamp when cooldown started (used to compute elapsed)
    public int cooldownMs;    // cooldown duration in milliseconds
    public boolean active = false; // makes the cooldown overlay blink; cleared when the cooldown ends

    /**
     * Check if this skill is currently on cooldown.
     */
    public final boolean isCoolingDown() {
        // Based on wall-clock millis. A cooldownMs of 0 or less never counts as cooling down.
        return System.currentTimeMillis() - startedAt < cooldownMs;
    }

    public final void draw(int _x, int _y, GraphicsCanvas g) {
        ImageCache.draw(g, info.height, _x, _y, 0, Palette.tint);

        // Cooldown overlay: draw vertical fill
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - startedAt) < cooldownMs) {
            g.setColor(0x333333); // dark background

            // Flashes to lighter grey on 3 of every 6 frames, when frame % 6 is 3, 4 or 5.
            if (active && GameCanvas.frame % 6 > 2)
                g.setColor(0x444444);

            // The dark overlay shrinks from the top over the 18-pixel icon. 500 ms into a 2000 ms
            // cooldown gives fillH 4, a rectangle from y-5 with height 14.
            int fillH = (int) (elapsed * 18L / cooldownMs);
            g.fillRect(_x - 9, _y - 9 + fillH, 18, 18 - fillH);
        } else
            active = false;
    }

    public final int getScreenX() {
        return GameClient.overrideScreenX ? GameClient.overrideX : screenX;
    }

    public final int getScreenY() {
        return GameClient.overrideScreenY ? GameClient.overrideY : screenY;
    }
}
