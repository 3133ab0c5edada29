/*
 * Base for screens. activate makes this the current screen, handleInput turns key presses and
 * pointer taps into fire() calls on the three soft-key buttons, and paint draws the title bar, the
 * bottom button row and, on the game screen, a position overlay. isKeyPressed hit-tests the bottom
 * strip against either the shared Game.softKeyBar or the current screen's own buttons. The static
 * sizes are shared by all screens, and layoutSoftKeys replaces the default height of 22.
 */
package app.ui;

import lib.Canvas;

/**
 * Base screen with title bar, soft-key bar, and input routing.
 */
public class Screen {
    public Button leftSoftKey;
    public Button centerKey;
    public Button rightSoftKey;
    public static int rowHeight; // title bar height (title font height + 8 px)
    public static int softKeyWidth; // soft-key button width
    public static int softKeyHeight;              // soft-key button height
    public static int focusedKey;                 // -1=none, 0=left, 1=center, 2=right
    public static int lastKey = 0;

    static {
        rowHeight = Fonts.titleFont.getHeight() + 8;
        softKeyWidth = 70 * Graphics.scale;
        softKeyHeight = 22;
        focusedKey = -1;
    }

    /**
     * Input is cleared first so that the key or tap that opened this screen is not seen again. The
     * old screen's deactivate runs before currentScreen changes.
     */
    public void activate() {
        Game.clearInput();
        Game.clearPointer();
        if (Game.currentScreen != null) {
            Game.currentScreen.deactivate();
        }
        Game.currentScreen = this;
        Canvas c = (Canvas) Screens.canvas;
        boolean fullScreen = true;
        c.setFullScreenMode(fullScreen);
    }

    public void deactivate() {
    }

    /**
     * Only the height depends on screen size; the width keeps its static value of 70 times
     * Graphics.scale.
     */
    public static void layoutSoftKeys() {
        if (Game.largeScreen) {
            softKeyHeight = 26;
        } else {
            softKeyHeight = 24;
        }
    }

    public void handleKey(int i) {
    }

    public void tick() {
    }

    /**
     * Each branch consumes its key flag and clears pointerReleased, so the strip tests that follow
     * cannot match the same release. Pointer tests use Game.currentScreen's buttons, while the
     * button fired is this screen's own.
     */
    public void handleInput() {
        if (Game.keyDown[5] || isKeyPressed(((Screen)Game.currentScreen).centerKey)) {
            Game.keyDown[5] = false;
            focusedKey = -1;
            Game.pointerReleased = false;
            if (centerKey != null) {
                centerKey.fire();
            }
        }
        if (Game.keyDown[12] || isKeyPressed(((Screen)Game.currentScreen).leftSoftKey)) {
            Game.keyDown[12] = false;
            focusedKey = -1;
            Game.pointerReleased = false;
            // While the chat panel is active, the left and right keys fire its sendTimer and
            // pollTimer instead of the screen's buttons.
            if (ChatPanel.getInstance().active) {
                if (ChatPanel.getInstance().sendTimer != null) {
                    ChatPanel.getInstance().sendTimer.fire();
                }
            } else if (leftSoftKey != null) {
                leftSoftKey.fire();
            }
        }
        if (Game.keyDown[13] || isKeyPressed(((Screen)Game.currentScreen).rightSoftKey)) {
            Game.keyDown[13] = false;
            focusedKey = -1;
            Game.pointerReleased = false;
            if (ChatPanel.getInstance().active) {
                if (ChatPanel.getInstance().pollTimer != null) {
                    ChatPanel.getInstance().pollTimer.fire();
                }
            } else if (rightSoftKey != null) {
                rightSoftKey.fire();
            }
        }
    }

    public static boolean isKeyPressed(Button button) {
        if (button == null) {
            return false;
        }
        // A button with a nonzero size tests its own bounds. Zero width or height means it belongs
        // to the bottom strip and is matched by position.
        if (button.width != 0 && button.height != 0) {
            return button.isPressed();
        }
        if (Game.softKeyBar != null) {
            if (((ButtonBar)Game.softKeyBar).centerButton != null) {
                // The shift applies after the subtraction, so this centres the area: a screen
                // width of 240 and softKeyWidth 70 give x 85.
                int cx = Game.screenWidth - softKeyWidth >> 1;
                // Each hit area starts 5 px above the button and is 10 px taller. Example:
                // screenHeight 320 and softKeyHeight 24 give y 291 and height 34.
                int btnY = Game.screenHeight - softKeyHeight - 5;
                if (Game.isPointerInArea(cx, btnY, softKeyWidth, softKeyHeight + 10)) {
                    // focusedKey changes whenever the pointer is over an area, so the highlight
                    // follows it; a hit also needs both pointerHeld and pointerReleased.
                    focusedKey = 1;
                    if (button == ((ButtonBar)Game.softKeyBar).centerButton && Game.pointerHeld && Game.pointerReleased) {
                        return true;
                    }
                }
            }
            if (Game.softKeyBar.leftButton != null) {
                int btnY = Game.screenHeight - softKeyHeight - 5;
                if (Game.isPointerInArea(0, btnY, softKeyWidth, softKeyHeight + 10)) {
                    focusedKey = 0;
                    if (button == Game.softKeyBar.leftButton && Game.pointerHeld && Game.pointerReleased) {
                        return true;
                    }
                }
            }
            if (((ButtonBar)Game.softKeyBar).rightButton != null) {
                int btnY = Game.screenHeight - softKeyHeight - 5;
                if (Game.isPointerInArea(Game.screenWidth - softKeyWidth, btnY, softKeyWidth, softKeyHeight + 10)) {
                    focusedKey = 2;
                    // The right area also accepts the chat panel's pollTimer, which matches the
                    // chat redirection in handleInput.
                    if ((button == ((ButtonBar)Game.softKeyBar).rightButton || button == ChatPanel.getInstance().pollTimer) && Game.pointerHeld && Game.pointerReleased) {
                        return true;
                    }
                }
            }
        } else {
            if (button == ((Screen)Game.currentScreen).leftSoftKey) {
                int btnY = Game.screenHeight - softKeyHeight - 5;
                if (Game.isPointerInArea(0, btnY, softKeyWidth, softKeyHeight + 10)) {
                    focusedKey = 0;
                    if (Game.pointerHeld && Game.pointerReleased) {
                        return true;
                    }
                }
            }
            if (button == ((Screen)Game.currentScreen).rightSoftKey) {
                int btnY = Game.screenHeight - softKeyHeight - 5;
                if (Game.isPointerInArea(Game.screenWidth - softKeyWidth, btnY, softKeyWidth, softKeyHeight + 10)) {
                    focusedKey = 2;
                    if (Game.pointerHeld && Game.pointerReleased) {
                        return true;
                    }
                }
            }
            // While a speech bubble is showing, any button passed in here matches the centre area.
            if ((button == ((Screen)Game.currentScreen).centerKey || SpeechBubble.current != null)) {
                int cx = Game.screenWidth - softKeyWidth >> 1;
                int btnY = Game.screenHeight - softKeyHeight - 5;
                if (Game.isPointerInArea(cx, btnY, softKeyWidth, softKeyHeight + 10)) {
                    focusedKey = 1;
                    if (Game.pointerHeld && Game.pointerReleased) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void paint(Graphics g) {
        // The translation is reset to the origin so the bars are drawn in screen coordinates,
        // whatever earlier drawing left behind.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.clipRect(0, 0, Game.screenWidth, Game.screenHeight + 1);
        UiPainter.drawTitleBar(g);
        // Draw the soft-key bar at the bottom of the screen.
        if (SpeechBubble.current != null) {
            // The order of precedence is a speech bubble with only its timer in the centre, then
            // the chat panel's three timers, then the screen's own buttons. The screen's buttons
            // are skipped while a shared softKeyBar exists or the session is loading.
            UiPainter.drawQuickSlots(g, null, SpeechBubble.current.timer, null);
        } else if (ChatPanel.getInstance().active) {
            UiPainter.drawQuickSlots(g, ChatPanel.getInstance().sendTimer, ChatPanel.getInstance().spareTimer, ChatPanel.getInstance().pollTimer);
        } else if (Game.softKeyBar == null && !Game.session.loading) {
            UiPainter.drawQuickSlots(g, this.leftSoftKey, this.centerKey, this.rightSoftKey);
        }
        // Debug overlay: map id, region and player position
        if (Game.currentScreen instanceof GameState) {
            Fonts.labelFont.draw(g, "Map: " + WorldMap.currentMapId, WorldMap.viewOffsetX + 5, WorldMap.viewOffsetY + 5, 0, Fonts.labelColor);
            Fonts.labelFont.draw(g, "Khu: " + WorldMap.mapRegion, WorldMap.viewOffsetX + 5, WorldMap.viewOffsetY + 15, 0, Fonts.labelColor);
            Fonts.labelFont.draw(g, "XY: " + GameCharacter.current().x + "/" + GameCharacter.current().y, WorldMap.viewOffsetX + 5, WorldMap.viewOffsetY + 25, 0, Fonts.labelColor);
        }
    }
}
