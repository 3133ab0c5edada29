/*
 * Base for game screens: it tracks which screen is current, turns soft-key presses and taps on the
 * bottom bar into button presses, and draws the title bar, the soft-key icons and, on GameState2,
 * a map, zone and position readout. Layout sizes and the selected bottom-bar slot are static and
 * shared by all screens. The static block sets defaults, and updateLayout then sets barHeight from
 * Game.largeScreen. handleSoftKeys asks isButtonTapped about each of the three slots, then presses
 * whichever button owns the action, and enter switches Game.currentScreen after calling exit on
 * the screen it replaces.
 */
package unnamed;

import lib.Canvas;

public class BaseScreen {


    public static int touchIndex = 0;

    /**
     * Overrides the static default of 22 set below, so the bar is 26 pixels high on large screens
     * and 24 otherwise; the touch rectangles in isButtonTapped use this height.
     */
    public static void updateLayout() {
        if (Game.largeScreen) {
            BaseScreen.barHeight = 26;
        } else {
            BaseScreen.barHeight = 24;
        }
    }

    public Button leftButton;
    public Button centerButton;
    public Button rightButton;
    public static int itemHeight;
    public static int buttonWidth;
    public static int barHeight;
    /**
     * Bottom-bar slot under the pointer (0 left, 1 middle, 2 right), or -1 for none;
     * isButtonTapped sets it and handleSoftKeys resets it to -1 whenever it acts on a key.
     */
    public static int selectedSlot;

    /**
     * Makes this screen current: resets input and timers
     * and exits the previous screen.
     */
    public void enter() {
        Game.resetInput();
        Game.resetTimers();
        // Null only before the first screen is entered; the previous screen's exit runs while it
        // is still Game.currentScreen.
        if (Game.currentScreen != null) {
            Game.currentScreen.exit();
        }
        Game.currentScreen = this;
        int i = 1;
        ((Canvas) Screens.canvas).setFullScreenMode(true);
    }

    /**
     * Called when another screen replaces this one.
     */
    public void exit() {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onPause() {
    }

    static {
        // Row height is the default font height plus 8 pixels; the soft-key width scales with
        // Graphics.scale, e.g. 140 pixels at scale 2.
        BaseScreen.itemHeight = Fonts.defaultFont.getHeight() + 8;
        BaseScreen.buttonWidth = 70 * Graphics.scale;
        BaseScreen.barHeight = 22;
        BaseScreen.selectedSlot = -1;
    }

    /**
     * Three independent checks, one per soft key: key index 5 or the center slot, 12 for left, 13
     * for right. Taps are tested against Game.currentScreen's buttons, while the press goes to
     * this screen's own button, or to GameSession's for left and right while a session is active.
     */
    public void handleSoftKeys() {
        if (Game.keyPressed[5] || BaseScreen.isButtonTapped(((BaseScreen) Game.currentScreen).centerButton)) {
            Game.keyPressed[5] = false;
            BaseScreen.selectedSlot = -1;
            // Clearing the key flag and pointerReleased consumes the input, so isButtonTapped
            // cannot report the same tap to the next check or on a later call.
            Game.pointerReleased = false;
            if (this.centerButton != null) {
                this.centerButton.press();
            }
        }
        if (Game.keyPressed[12] || BaseScreen.isButtonTapped(((BaseScreen) Game.currentScreen).leftButton)) {
            Game.keyPressed[12] = false;
            BaseScreen.selectedSlot = -1;
            Game.pointerReleased = false;
            // While a GameSession is active its buttons take priority even when null, in which
            // case nothing is pressed.
            if (GameSession.getInstance().active) {
                if (GameSession.getInstance().leftButton != null) {
                    GameSession.getInstance().leftButton.press();
                }
            } else if (this.leftButton != null) {
                this.leftButton.press();
            }
        }
        if (Game.keyPressed[13] || BaseScreen.isButtonTapped(((BaseScreen) Game.currentScreen).rightButton)) {
            Game.keyPressed[13] = false;
            BaseScreen.selectedSlot = -1;
            Game.pointerReleased = false;
            if (GameSession.getInstance().active) {
                if (GameSession.getInstance().rightButton != null) {
                    GameSession.getInstance().rightButton.press();
                }
            } else if (this.rightButton != null) {
                this.rightButton.press();
            }
        }
    }

    /**
     * Returns whether the button was tapped. Buttons without their own bounds
     * are hit-tested against the bottom bar slots; selectedSlot is set to the
     * slot under the pointer.
     */
    public static boolean isButtonTapped(Button button) {
        if (button == null) {
            return false;
        }
        // Zero width or height marks a button placed in the bottom bar. Each slot is buttonWidth
        // wide, starts 5 pixels above the bar and is barHeight + 10 tall. With a 240x320 screen,
        // buttonWidth 70 and barHeight 24, slots span y 291 to 325 and start at x 0, 85 ((240 -
        // 70) >> 1) and 170.
        if (button.width == 0 || button.height == 0) {
            // With a button bar present, the panel's leftButton is tested in the middle slot and
            // its centerButton in the left slot; selectedSlot changes as soon as the pointer is
            // inside a slot whose panel button exists, even when the tap is not for the given
            // button.
            if (Game.buttonBar != null) {
                if (((ButtonPanel) Game.buttonBar).leftButton != null && Game.isTouchIn(Game.screenWidth - BaseScreen.buttonWidth >> 1, Game.screenHeight - BaseScreen.barHeight - 5, BaseScreen.buttonWidth, BaseScreen.barHeight + 10)) {
                    BaseScreen.selectedSlot = 1;
                    // A tap counts only when both pointerDown and pointerReleased are set.
                    if (button == ((ButtonPanel) Game.buttonBar).leftButton && Game.pointerDown && Game.pointerReleased) {
                        return true;
                    }
                }
                if (Game.buttonBar.centerButton != null && Game.isTouchIn(0, Game.screenHeight - BaseScreen.barHeight - 5, BaseScreen.buttonWidth, BaseScreen.barHeight + 10)) {
                    BaseScreen.selectedSlot = 0;
                    if (button == Game.buttonBar.centerButton && Game.pointerDown && Game.pointerReleased) {
                        return true;
                    }
                }
                if (((ButtonPanel) Game.buttonBar).rightButton != null && Game.isTouchIn(Game.screenWidth - BaseScreen.buttonWidth, Game.screenHeight - BaseScreen.barHeight - 5, BaseScreen.buttonWidth, BaseScreen.barHeight + 10)) {
                    BaseScreen.selectedSlot = 2;
                    // The right slot also accepts GameSession's right button.
                    if ((button == ((ButtonPanel) Game.buttonBar).rightButton || button == GameSession.getInstance().rightButton) && Game.pointerDown && Game.pointerReleased) {
                        return true;
                    }
                }
            } else {
                // Without a button bar, each slot is matched against the current screen's button
                // in that position, and selectedSlot changes only when that button is the one
                // asked about.
                if (button == ((BaseScreen) Game.currentScreen).leftButton && Game.isTouchIn(0, Game.screenHeight - BaseScreen.barHeight - 5, BaseScreen.buttonWidth, BaseScreen.barHeight + 10)) {
                    BaseScreen.selectedSlot = 0;
                    if (Game.pointerDown && Game.pointerReleased) {
                        return true;
                    }
                }
                if (button == ((BaseScreen) Game.currentScreen).rightButton && Game.isTouchIn(Game.screenWidth - BaseScreen.buttonWidth, Game.screenHeight - BaseScreen.barHeight - 5, BaseScreen.buttonWidth, BaseScreen.barHeight + 10)) {
                    BaseScreen.selectedSlot = 2;
                    if (Game.pointerDown && Game.pointerReleased) {
                        return true;
                    }
                }
                // While a menu is open, the middle slot reports a tap for any button passed in.
                if ((button == ((BaseScreen) Game.currentScreen).centerButton || MenuState.current != null) && Game.isTouchIn(Game.screenWidth - BaseScreen.buttonWidth >> 1, Game.screenHeight - BaseScreen.barHeight - 5, BaseScreen.buttonWidth, BaseScreen.barHeight + 10)) {
                    BaseScreen.selectedSlot = 1;
                    if (Game.pointerDown && Game.pointerReleased) {
                        return true;
                    }
                }
            }
        } else {
            // Buttons with their own bounds do their own hit test.
            return button.isTapped();
        }
        return false;
    }

    public void render(Graphics g) {
        // Undoes any translation left by earlier drawing so coordinates are absolute; the clip
        // reaches one row below the screen height.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight + 1);
        UiDraw.drawTitleBar(g);


        // Draw the soft-key buttons
        if (MenuState.current != null) {
            // A menu is open: only its center button is shown
            UiDraw.drawSlotIcons(g, null, MenuState.current.centerButton, null);
        } else if (GameSession.getInstance().active) {
            // Reached only when no menu is open. An active GameSession's buttons win; the screen's
            // own buttons are drawn only with no button bar and input not busy, and otherwise no
            // soft-key icons are drawn here.
            UiDraw.drawSlotIcons(g, GameSession.getInstance().leftButton,
                    GameSession.getInstance().centerButton, GameSession.getInstance().rightButton);
        } else if (Game.buttonBar == null && !Game.inputState.busy) {
            // Normal game state, show buttons
            UiDraw.drawSlotIcons(g, this.leftButton, this.centerButton, this.rightButton);
        }

        if (Game.currentScreen instanceof GameState2) {
            Fonts.boldFont.drawString(g, new StringBuffer().append("Map: ").append(MapInfo.mapId).toString(), MapInfo.x + 5, MapInfo.y + 5, 0, Fonts.textColor);
            Fonts.boldFont.drawString(g, new StringBuffer().append("Khu: ").append(MapInfo.zone).toString(), MapInfo.x + 5, MapInfo.y + 15, 0, Fonts.textColor);
            Fonts.boldFont.drawString(g, new StringBuffer().append("XY: ").append(Player.current().x).append("/").append(Player.current().y).toString(), MapInfo.x + 5, MapInfo.y + 25, 0, Fonts.textColor);
        }

    }

}
