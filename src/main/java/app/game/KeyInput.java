package app.game;

/**
 * Presses and releases keys on the game canvas as if the player did (key codes as the canvas
 * receives them, e.g. -1 for up).
 */
public final class KeyInput {
    private final GameScreen screen;

    KeyInput(GameScreen screen) {
        this.screen = screen;
    }

    /** Presses the key. */
    public void select(int keyCode) {
        // Goes through the canvas's own handlers, so the key is mapped and posted like a real
        // press.
        this.screen.keyPressed(keyCode);
    }

    /** Releases the key. */
    public void confirm(int keyCode) {
        // Release through the same path as a real key release.
        this.screen.keyReleased(keyCode);
    }
}
