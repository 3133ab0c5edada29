package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDP canvas the game is shown on. It paints GameCanvas.currentScreen (and the overlay box
 * above it) and hands keys and pointer events to GameCanvas, which applies them on the game loop.
 *
 * Key indices (GameCanvas.keys / keyStates): 0-9 the digit keys; 2, 4, 6, 8 also up, left, right
 * and down; 5 also fire/select; 10 '*', 11 '#', 12 left soft key, 13 right soft key, 14 clear.
 */
public class GameScreen extends lib.Canvas {
    /**
     * Indices run 0 to 14 as listed above, so arrays sized by this also hold 14 (clear).
     */
    public static final int KEY_COUNT = 15;

    /** The one game canvas. */
    public static GameScreen screen;

    /** Simulated key presses on this canvas (bots press keys through it). */
    public final KeyInput panel;

    public GameScreen() {
        setFullScreenMode(true);
        this.panel = new KeyInput(this);
    }

    protected void paint(Graphics g) {
        GraphicsCanvas canvas = new GraphicsCanvas(g);
        try {
            LayoutMetrics current = GameCanvas.currentScreen;
            // Nothing to show yet: clear to black rather than leave the last frame on screen.
            if (current == null) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }
            current.paint(canvas);
            ButtonBar overlay = GameCanvas.overlay;
            if (overlay != null) {
                overlay.paint(canvas);
            }
        } catch (Throwable t) {
            // Errors are logged, not thrown, so this paint returns and later repaints still run.
            DebugLog.logError("GameScreen.paint", t);
        }
    }

    protected void keyPressed(int keyCode) {
        // keyIndex may give -1; the raw code is passed along with it either way.
        GameCanvas.postKey(keyCode, keyIndex(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        GameCanvas.postKey(keyCode, keyIndex(keyCode), false);
    }

    protected void pointerPressed(int x, int y) {
        GameCanvas.postPointer(GameCanvas.POINTER_DOWN, x, y);
    }

    protected void pointerDragged(int x, int y) {
        GameCanvas.postPointer(GameCanvas.POINTER_DRAG, x, y);
    }

    protected void pointerReleased(int x, int y) {
        GameCanvas.postPointer(GameCanvas.POINTER_UP, x, y);
    }

    protected void sizeChanged(int width, int height) {
        GameCanvas.setScreenSize(width, height);
    }

    /** The key index of a key code, or -1. */
    int keyIndex(int keyCode) {
        switch (keyCode) {
        // Fixed negative codes: -1 to -4 arrows, -5 fire, -6 and -7 soft keys, -8 clear.
        case -1:
            return 2;
        case -2:
            return 8;
        case -3:
            return 4;
        case -4:
            return 6;
        case -5:
            return 5;
        case -6:
            return 12;
        case -7:
            return 13;
        case -8:
            return 14;
        case Canvas.KEY_STAR:
            return 10;
        case Canvas.KEY_POUND:
            return 11;
        default:
            break;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 are consecutive codes, so KEY_NUM7 - KEY_NUM0 gives index 7.
            return keyCode - Canvas.KEY_NUM0;
        }
        // Phones with other codes for the arrows and fire.
        try {
            // Reached only for codes not matched above.
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 2;
            case Canvas.DOWN:
                return 8;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 6;
            case Canvas.FIRE:
                return 5;
            default:
                break;
            }
        } catch (IllegalArgumentException e) {
            // not a key code of this phone
        }
        // Not one of the 15 keys; callers must check before indexing.
        return -1;
    }
}
