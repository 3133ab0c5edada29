/*
 * Base class for full-screen game screens that own up to three soft buttons (left, center, right)
 * along the bottom edge. enter() makes a screen current after the previous one's leave() hook
 * runs. handleInput turns soft-key presses or pointer taps in the bottom zones into button
 * presses, sending them to the chat input's buttons while chat is active. The static zone sizes
 * and the hoveredButton index are shared by all screens and read by the drawing code. render
 * clears the translation and clip, then draws the header, the soft-button row and, on map screens,
 * position text.
 */
package game.core;

import lib.Canvas;

public class GameScreen {
    public Button leftButton;
    public Button rightButton;
    public Button centerButton;
    public static int titleWidth;
    public static int buttonWidth;

    static {
        titleWidth = TextRenderer.titleFont.getHeight() + 8;
        // Each soft-key zone is 70 pixels times the graphics scale wide.
        buttonWidth = 70 * Graphics.scale;
        buttonHeight = 22;
        hoveredButton = -1;
    }
    public static int buttonHeight;
    public static int hoveredButton;
    public static int pendingAction = 0;

    public void enter() {
        // Input and the cursor are cleared before the switch, so a key held on the old screen does
        // not act on the new one.
        GameState.resetInput();
        GameState.resetCursor();
        if (GameState.currentScreen != null) {
            GameState.currentScreen.leave();
        }
        GameState.currentScreen = this;
        int index = 1;
        ((Canvas)Screens.canvas).setFullScreenMode(true);
    }

    public void leave() {
    }

    /**
     * Picks the zone height from the layout flag; it is not called from this class, so callers
     * must run it after the layout changes.
     */
    public static void updateButtonHeight() {
        if (GameState.largeLayout) {
            buttonHeight = 26;
        } else {
            buttonHeight = 24;
        }
    }

    public void onKey(int key) {
    }

    public void onShow() {
    }

    /**
     * Each branch clears its key flag, the hover index and actionReady before pressing, so one key
     * press or tap fires one button once. The hit test reads the current screen's buttons, while
     * the press goes to this instance's buttons or to the chat buttons.
     */
    public void handleInput() {
        if (GameState.keys[5] || isButtonPressed(((GameScreen)GameState.currentScreen).rightButton)) {
            GameState.keys[5] = false;
            hoveredButton = -1;
            GameState.actionReady = false;
            if (rightButton != null) {
                rightButton.press();
            }
        }
        if (GameState.keys[12] || isButtonPressed(((GameScreen)GameState.currentScreen).leftButton)) {
            GameState.keys[12] = false;
            hoveredButton = -1;
            GameState.actionReady = false;
            // While chat input is active, the left soft key sends the chat message instead of
            // pressing the screen's left button.
            if (ChatInput.getInstance().active) {
                if (ChatInput.getInstance().sendButton != null) {
                    ChatInput.getInstance().sendButton.press();
                }
            } else if (leftButton != null) {
                leftButton.press();
            }
        }
        if (GameState.keys[13] || isButtonPressed(GameState.currentScreen.centerButton)) {
            GameState.keys[13] = false;
            hoveredButton = -1;
            GameState.actionReady = false;
            // While chat is active, the center key presses the chat clear button.
            if (ChatInput.getInstance().active) {
                if (ChatInput.getInstance().clearButton != null) {
                    ChatInput.getInstance().clearButton.press();
                }
            } else if (centerButton != null) {
                centerButton.press();
            }
        }
    }

    /**
     * Returns true when the pointer taps the given button's area and the tap is still unconsumed
     * (pointerDown and actionReady). A button with a non-zero size uses its own hit test.
     * Otherwise it is matched to a bottom zone that starts buttonHeight + 5 pixels above the
     * bottom edge and is buttonHeight + 10 tall. Hovering any zone sets hoveredButton even when
     * nothing is pressed, so the bar can highlight it.
     */
    public static boolean isButtonPressed(Button z) {
        if (z == null) {
            return false;
        }
        if (z.width != 0 && z.height != 0) {
            return z.isHit();
        }
        if (GameState.overlay != null) {
            // The middle zone starts at (screenWidth - buttonWidth) >> 1, since subtraction binds
            // tighter than the shift: with a width of 240 and buttons of 70 it starts at x = 85.
            if (((ButtonBar)GameState.overlay).center != null && GameState.isPointerIn(GameState.screenWidth - buttonWidth >> 1, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                hoveredButton = 1;
                if (z == ((ButtonBar)GameState.overlay).center && GameState.pointerDown && GameState.actionReady) {
                    return true;
                }
            }
            if (GameState.overlay.left != null && GameState.isPointerIn(0, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                hoveredButton = 0;
                if (z == GameState.overlay.left && GameState.pointerDown && GameState.actionReady) {
                    return true;
                }
            }
            if (((ButtonBar)GameState.overlay).right != null && GameState.isPointerIn(GameState.screenWidth - buttonWidth, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                hoveredButton = 2;
                // In the overlay's right zone the chat clear button also counts as a hit, not just
                // the overlay's own right button.
                if ((z == ((ButtonBar)GameState.overlay).right || z == ChatInput.getInstance().clearButton) && GameState.pointerDown && GameState.actionReady) {
                    return true;
                }
            }
        } else {
            // Without an overlay the zones are tested against the current screen's buttons. The
            // center button is matched in the right-hand zone (hover 2), and the right button, or
            // any button while a speech bubble is showing, in the middle zone (hover 1).
            if (z == ((GameScreen)GameState.currentScreen).leftButton && GameState.isPointerIn(0, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                hoveredButton = 0;
                if (GameState.pointerDown && GameState.actionReady) {
                    return true;
                }
            }
            if (z == GameState.currentScreen.centerButton && GameState.isPointerIn(GameState.screenWidth - buttonWidth, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                hoveredButton = 2;
                if (GameState.pointerDown && GameState.actionReady) {
                    return true;
                }
            }
            if ((z == ((GameScreen)GameState.currentScreen).rightButton || SpeechBubble.current != null) && GameState.isPointerIn(GameState.screenWidth - buttonWidth >> 1, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                hoveredButton = 1;
                if (GameState.pointerDown && GameState.actionReady) {
                    return true;
                }
            }
        }
        return false;
    }

    public void render(Graphics g) {
        // Undoes any translation left by earlier drawing, then clips to the full screen plus one
        // extra row.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight + 1);
        UiDrawer.drawHeader(g);
        // Priority: a speech bubble's control, then the chat buttons, then this screen's own
        // buttons. No soft buttons are drawn while an overlay or the combat bot is active.
        if (SpeechBubble.current != null) {
            UiDrawer.drawItemSlots(g, (Button)null, SpeechBubble.current.eventTimer, (Button)null);
        } else if (ChatInput.getInstance().active) {
            UiDrawer.drawItemSlots(g, ChatInput.getInstance().sendButton, ChatInput.getInstance().menuButton, ChatInput.getInstance().clearButton);
        } else if (GameState.overlay == null && !GameState.combatBot.active) {
            UiDrawer.drawItemSlots(g, leftButton, rightButton, centerButton);
        }
        // Map screens also print the map id, the zone and the player's position, 10 pixels apart,
        // at the view's top-left corner.
        if (GameState.currentScreen instanceof GameState2) {
            TextRenderer.hudFont.draw(g, new StringBuffer().append("Map: ").append(MapManager.mapId).toString(), MapManager.viewX + 5, MapManager.viewY + 5, 0, TextRenderer.hudColor);
            TextRenderer.hudFont.draw(g, new StringBuffer().append("Khu: ").append(MapManager.alignX).toString(), MapManager.viewX + 5, MapManager.viewY + 15, 0, TextRenderer.hudColor);
            TextRenderer.hudFont.draw(g, new StringBuffer().append("XY: ").append(Player.current().x).append("/").append(Player.current().y).toString(), MapManager.viewX + 5, MapManager.viewY + 25, 0, TextRenderer.hudColor);
        }
    }
}
