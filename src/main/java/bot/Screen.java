/*
 * Base behaviour for UI screens: making a screen current, drawing the shared title bar, soft-key
 * bar and debug overlay, and turning soft keys or touches on the bottom bar into button
 * activations. Layout values and focusedButton are static and shared by every screen, while
 * leftSoftKey, centerKey and rightSoftKey belong to each instance. When drawing, an active speech
 * bubble or chat input takes precedence over the screen's own keys, and an active chat input also
 * redirects the left and right soft keys. Subclasses override onExit, onUpdate, onKey and render.
 */
package bot;

import lib.Canvas;

public class Screen {
    /**
     * Input and hover are cleared before the switch, and the previous screen's onExit runs before
     * currentScreen is replaced. If this screen is already current, its own onExit runs.
     */
    public void onEnter() {
        GameState.clearInput();
        GameState.clearHover();
        if(GameState.currentScreen != null) {
            GameState.currentScreen.onExit();
        }

        GameState.currentScreen = this;
        ((Canvas)CanvasHolder.currentCanvas).setFullScreenMode(true);
    }

    public void onExit() {
    }

    public void onUpdate() {
    }

    public void render(Graphics g) {
        // Translation is reset to the origin and the clip widened to the whole screen, one pixel
        // past the bottom, before the bars are drawn.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight + 1);
        UiPainter.drawTitleBar(g);
        // Only one set of soft-key buttons is drawn. The first that applies wins: the speech
        // bubble's timer in the centre slot, the chat input's send, pending and backspace buttons,
        // or this screen's keys when there is no button bar and the HUD is shown.
        if(SpeechBubble.current != null) {
            UiPainter.drawEquipSlots(g, (Button)null, SpeechBubble.current.timer, (Button)null);
        } else if(ChatInput.getInstance().active) {
            UiPainter.drawEquipSlots(g, ChatInput.getInstance().sendTimer, ChatInput.getInstance().pendingTimer, ChatInput.getInstance().backspaceTimer);
        } else if(GameState.buttonBar == null && !GameState.hud.hidden) {
            UiPainter.drawEquipSlots(g, this.leftSoftKey, this.centerKey, this.rightSoftKey);
        }

        if(GameState.currentScreen instanceof GameCanvas) {
            Font.hudFont.drawText(g, "Map: " + TileMap.currentMapId, TileMap.viewX + 5, TileMap.viewY + 5, 0, Font.accentFont);
            Font.hudFont.drawText(g, "Khu: " + TileMap.spawnType, TileMap.viewX + 5, TileMap.viewY + 15, 0, Font.accentFont);
            Font.hudFont.drawText(g, "XY: " + Player.current().tileX + "/" + Player.current().tileY, TileMap.viewX + 5, TileMap.viewY + 25, 0, Font.accentFont);
        }

    }

    public void onKey(int key) {
    }

    /**
     * Replaces the initial height of 22 from the static block with 26 or 24, depending on the
     * layout.
     */
    public static void updateSoftKeyPos() {
        if(GameState.largeLayout) {
            buttonHeight = 26;
        } else {
            buttonHeight = 24;
        }

    }

    public void handleSoftKeys() {
        // Each branch clears its key flag and pointerReleased so the same press is not handled
        // again on the next frame, and clears the focus highlight. Index 5 goes with the centre
        // key, 12 with the left and 13 with the right.
        if(GameState.keysDown[5] || isButtonPressed(GameState.currentScreen.centerKey)) {
            GameState.keysDown[5] = false;
            focusedButton = -1;
            GameState.pointerReleased = false;
            if(this.centerKey != null) {
                this.centerKey.activate();
            }
        }

        if(GameState.keysDown[12] || isButtonPressed(((Screen)GameState.currentScreen).leftSoftKey)) {
            GameState.keysDown[12] = false;
            focusedButton = -1;
            GameState.pointerReleased = false;
            // While chat input is active, the soft keys drive its send and backspace buttons
            // instead of this screen's keys.
            if(ChatInput.getInstance().active) {
                if(ChatInput.getInstance().sendTimer != null) {
                    ChatInput.getInstance().sendTimer.activate();
                }
            } else if(this.leftSoftKey != null) {
                this.leftSoftKey.activate();
            }
        }

        if(GameState.keysDown[13] || isButtonPressed(((Screen)GameState.currentScreen).rightSoftKey)) {
            GameState.keysDown[13] = false;
            focusedButton = -1;
            GameState.pointerReleased = false;
            if(ChatInput.getInstance().active) {
                if(ChatInput.getInstance().backspaceTimer != null) {
                    ChatInput.getInstance().backspaceTimer.activate();
                    return;
                }
            } else if(this.rightSoftKey != null) {
                this.rightSoftKey.activate();
            }
        }

    }

    /**
     * Buttons with a size are hit-tested against their own bounds; zero-size buttons are treated
     * as bottom-bar slots. Each slot is buttonWidth wide and buttonHeight + 10 tall, starting 5 px
     * above the button row, so it reaches 5 px past the screen edge. The centre slot starts at
     * (screenWidth - buttonWidth) >> 1, which is 85 for 240 and 70. Hovering a slot sets
     * focusedButton (0 left, 1 centre, 2 right) even without a press. A press needs pointerDown
     * and pointerReleased together.
     */
    public static boolean isButtonPressed(Button btn) {
        if(btn == null) {
            return false;
        } else if(btn.width != 0 && btn.height != 0) {
            return btn.containsTouch();
        } else {
            // With a button bar, the bar's own buttons are matched, and the right slot also
            // accepts the chat input's backspace button.
            if(GameState.buttonBar != null) {
                if(((ButtonBar)GameState.buttonBar).centerButton != null && GameState.pointerInRect(GameState.screenWidth - buttonWidth >> 1, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                    focusedButton = 1;
                    if(btn == ((ButtonBar)GameState.buttonBar).centerButton && GameState.pointerDown && GameState.pointerReleased) {
                        return true;
                    }
                }

                if(GameState.buttonBar.leftButton != null && GameState.pointerInRect(0, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                    focusedButton = 0;
                    if(btn == GameState.buttonBar.leftButton && GameState.pointerDown && GameState.pointerReleased) {
                        return true;
                    }
                }

                if(((ButtonBar)GameState.buttonBar).rightButton != null && GameState.pointerInRect(GameState.screenWidth - buttonWidth, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                    focusedButton = 2;
                    if((btn == ((ButtonBar)GameState.buttonBar).rightButton || btn == ChatInput.getInstance().backspaceTimer) && GameState.pointerDown && GameState.pointerReleased) {
                        return true;
                    }
                }
            } else {
                // Without a bar, the current screen's keys are matched. While a speech bubble is
                // shown, the centre slot reports a press for any button passed in.
                if(btn == ((Screen)GameState.currentScreen).leftSoftKey && GameState.pointerInRect(0, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                    focusedButton = 0;
                    if(GameState.pointerDown && GameState.pointerReleased) {
                        return true;
                    }
                }

                if(btn == ((Screen)GameState.currentScreen).rightSoftKey && GameState.pointerInRect(GameState.screenWidth - buttonWidth, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                    focusedButton = 2;
                    if(GameState.pointerDown && GameState.pointerReleased) {
                        return true;
                    }
                }

                if((btn == GameState.currentScreen.centerKey || SpeechBubble.current != null) && GameState.pointerInRect(GameState.screenWidth - buttonWidth >> 1, GameState.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                    focusedButton = 1;
                    if(GameState.pointerDown && GameState.pointerReleased) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public static int barHeight;
    public static int buttonWidth;
    public static int buttonHeight;
    public Button leftSoftKey;
    public Button centerKey;
    public Button rightSoftKey;
    public static int focusedButton;
    public static int lastState;

    static {
        // Bar height is the UI font height plus 8 px; button width is 70 scaled by Graphics.scale.
        barHeight = Font.uiFont.getHeight() + 8;
        buttonWidth = 70 * Graphics.scale;
        buttonHeight = 22;
        // -1 means no slot is focused.
        focusedButton = -1;
        lastState = 0;
    }
}
