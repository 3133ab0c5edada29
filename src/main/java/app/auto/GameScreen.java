/*
 * Holds the layout metrics that every screen shares and the soft-key handling that screens reuse.
 * show makes an instance Game.currentScreen after hiding the previous one, and subclasses override
 * onKey, onUpdate and hide as needed. handleButtons turns key states 5, 12 and 13, or a tap found
 * by isButtonPressed, into a press on the center, left or right button, sending left and right to
 * the chat input's timers while chat is active. paint draws the title bar, the soft-key row that
 * fits the current state, and map and position text on GameState2 screens.
 */
package app.auto;

import lib.Canvas;

/**
 * Base screen with a title bar and three soft-key buttons.
 */
public class GameScreen {
    public static int barHeight;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int focusIndex;
    public static int spare;

    static {
        // The title bar is the title font's height plus 8 px of padding.
        barHeight = Font.title.getHeight() + 8;
        buttonWidth = 70 * Graphics.scale;
        buttonHeight = 22;
        // -1 means no soft key is highlighted. isButtonPressed sets 0, 1 or 2 for left, center or
        // right while the pointer hovers that area.
        focusIndex = -1;
        spare = 0;
    }

    public Button leftButton;
    public Button centerButton;
    public Button rightButton;

    public void show() {
        // Input is cleared before switching so that a key or tap still pending from the old screen
        // is not acted on by the new one.
        Game.releaseInput();
        Game.clearPointer();
        if (Game.currentScreen != null)
            Game.currentScreen.hide();
        Game.currentScreen = this;
        ((Canvas) AppHost.canvas).setFullScreenMode(true);
    }

    public void hide() {
    }

    /**
     * Replaces the initial 22 px height. The larger value is used when Game.largeLayout is set.
     */
    public static void updateLayout() {
        if (Game.largeLayout)
            buttonHeight = 26;
        else
            buttonHeight = 24;
    }

    public void onKey(int keyCode) {
    }

    public void onUpdate() {
    }

    public void handleButtons() {
        // Pointer hits are tested against the current screen's buttons, but the press goes to this
        // instance's buttons. Each branch clears its key state and pointerReleased so one input is
        // handled once and later checks in the same pass do not see it.
        if (Game.keyStates[5] || isButtonPressed(((GameScreen) Game.currentScreen).centerButton)) {
            Game.keyStates[5] = false;
            focusIndex = -1;
            Game.pointerReleased = false;
            if (centerButton != null)
                centerButton.press();
        }
        if (Game.keyStates[12] || isButtonPressed(((GameScreen) Game.currentScreen).leftButton)) {
            Game.keyStates[12] = false;
            focusIndex = -1;
            Game.pointerReleased = false;
            // While chat input is active, the left soft key goes to the chat's sendTimer instead
            // of the screen's left button. The center key is not redirected.
            if (ChatInput.getInstance().active) {
                if (ChatInput.getInstance().sendTimer != null)
                    ChatInput.getInstance().sendTimer.press();
            } else if (leftButton != null) {
                leftButton.press();
            }
        }
        if (Game.keyStates[13] || isButtonPressed(((GameScreen) Game.currentScreen).rightButton)) {
            Game.keyStates[13] = false;
            focusIndex = -1;
            Game.pointerReleased = false;
            // In the same way, the right soft key goes to the chat's blinkTimer while chat is
            // active.
            if (ChatInput.getInstance().active) {
                if (ChatInput.getInstance().blinkTimer != null)
                    ChatInput.getInstance().blinkTimer.press();
            } else if (rightButton != null) {
                rightButton.press();
            }
        }
    }


    /**
     * Checks if a given button was pressed (by touch/pointer)
     */
    public static boolean isButtonPressed(Button b) {
        if (b == null)
            return false;

        // Buttons without their own hit area are checked against the soft-key areas
        if (b.touchable == 0 || b.enabled == 0)
        {
            // Center button area
            if (Game.activeOverlay != null) {
                // All three areas share a band from buttonHeight + 5 px above the screen bottom to
                // 5 px below it. The center area starts at (screenWidth - buttonWidth) >> 1,
                // because - binds tighter than >>. Example: 240 and 70 give x 85 to 155.
                if (((ButtonBar) Game.activeOverlay).centerButton != null
                        && Game.isPointerOver(Game.screenWidth - GameScreen.buttonWidth >> 1, Game.screenHeight - GameScreen.buttonHeight - 5, GameScreen.buttonWidth, GameScreen.buttonHeight + 10)) {
                    // Focus follows hover even when b is a different button, so checking one
                    // button can move the highlight to another area.
                    GameScreen.focusIndex = 1;
                    // A hit counts only when the pointer has been both pressed and released.
                    if (b == ((ButtonBar) Game.activeOverlay).centerButton && Game.pointerPressed && Game.pointerReleased)
                        return true;
                }
                // Left button area
                if (((ButtonBar) Game.activeOverlay).leftButton != null
                        && Game.isPointerOver(0, Game.screenHeight - GameScreen.buttonHeight - 5, GameScreen.buttonWidth, GameScreen.buttonHeight + 10)) {
                    GameScreen.focusIndex = 0;
                    if (b == ((ButtonBar) Game.activeOverlay).leftButton && Game.pointerPressed && Game.pointerReleased)
                        return true;
                }
                // Right button area
                if (((ButtonBar) Game.activeOverlay).rightButton != null
                        && Game.isPointerOver(Game.screenWidth - GameScreen.buttonWidth, Game.screenHeight - GameScreen.buttonHeight - 5, GameScreen.buttonWidth, GameScreen.buttonHeight + 10)) {
                    GameScreen.focusIndex = 2;
                    // In this area the chat's blinkTimer also counts, so it can be tapped while an
                    // overlay is shown.
                    if (b == ((ButtonBar) Game.activeOverlay).rightButton || b == ChatInput.getInstance().blinkTimer)
                        if (Game.pointerPressed && Game.pointerReleased)
                            return true;
                }

            } else {
                // No overlay: check this screen's buttons
                // Left button area
                if (b == ((GameScreen) Game.currentScreen).leftButton
                        && Game.isPointerOver(0, Game.screenHeight - GameScreen.buttonHeight - 5, GameScreen.buttonWidth, GameScreen.buttonHeight + 10)) {
                    GameScreen.focusIndex = 0;
                    if (Game.pointerPressed && Game.pointerReleased)
                        return true;
                }
                // Right button area
                if (b == ((GameScreen) Game.currentScreen).rightButton
                        && Game.isPointerOver(Game.screenWidth - GameScreen.buttonWidth, Game.screenHeight - GameScreen.buttonHeight - 5, GameScreen.buttonWidth, GameScreen.buttonHeight + 10)) {
                    GameScreen.focusIndex = 2;
                    if (Game.pointerPressed && Game.pointerReleased)
                        return true;
                }
                // Center button area
                if (b == ((GameScreen) Game.currentScreen).centerButton || SpeechBubble.current != null)
                {
                    // While a speech bubble is shown, this area is tested for any b, so a tap here
                    // returns true for whichever button is being checked.
                    if (Game.isPointerOver(Game.screenWidth - GameScreen.buttonWidth >> 1, Game.screenHeight - GameScreen.buttonHeight - 5, GameScreen.buttonWidth, GameScreen.buttonHeight + 10)) {
                        GameScreen.focusIndex = 1;
                        if (Game.pointerPressed && Game.pointerReleased)
                            return true;
                    }
                }
            }
        } else {
            // Buttons whose touchable and enabled flags are both non-zero use their own hit test
            // instead of the soft-key areas.
            return b.isTapped();
        }

        return false;
    }

    public void paint(Graphics g) {
        // Callers such as ScrollController.paint can leave the context translated and clipped, so
        // the origin is reset and the clip is set to the whole screen plus one extra row.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight + 1);

        HudRenderer.drawTitleBar(g);

        // Only one soft-key row is drawn. A speech bubble shows just its timer in the center,
        // active chat shows its three timers, and otherwise the screen's buttons appear only when
        // no overlay is open and the game state is not ready.
        if (SpeechBubble.current != null) {
            HudRenderer.drawPlayerSlots(g, null, SpeechBubble.current.timer, null);
        } else if (ChatInput.getInstance().active) {
            HudRenderer.drawPlayerSlots(g, ChatInput.getInstance().sendTimer, ChatInput.getInstance().pendingTimer, ChatInput.getInstance().blinkTimer);
        } else if (Game.activeOverlay == null && !Game.gameState.ready) {
            HudRenderer.drawPlayerSlots(g, leftButton, centerButton, rightButton);
        }
        // These lines are drawn 5 px inside the map viewport, 10 px apart.
        if (Game.currentScreen instanceof GameState2) {
            Font.hud.drawString(g, new StringBuffer().append("Map: ").append(GameMap.currentMapId).toString(), GameMap.viewportX + 5, GameMap.viewportY + 5,
                    0, Font.hudColor);
            Font.hud.drawString(g, new StringBuffer().append("Khu: ").append(GameMap.borderStyleA).toString(), GameMap.viewportX + 5, GameMap.viewportY + 15,
                    0, Font.hudColor);
            Font.hud.drawString(g, new StringBuffer().append("XY: ").append(Player.current().x).append("/")
                            .append(Player.current().y).toString(), GameMap.viewportX + 5, GameMap.viewportY + 25, 0,
                    Font.hudColor);
        }
    }

}
