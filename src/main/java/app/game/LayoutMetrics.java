/*
 * Base for full-screen game screens: each holds up to three soft-key menu items plus a busy flag,
 * while static fields carry the shared bar and button sizes and the index of the highlighted
 * soft-key zone. enter makes a screen current on GameCanvas after the previous one exits. Each
 * frame handleSoftKeys turns key presses or taps into perform calls, using isButtonTapped for
 * pointer hit tests, and paint draws the header, the soft-key row and, on ActorList screens, map
 * and position text. Chat, an overlay and a speech bubble each take priority over the screen's own
 * buttons.
 */
package app.game;

import lib.Canvas;

public class LayoutMetrics {
	public MenuItem centerButton;
	public MenuItem leftButton;
	public MenuItem rightButton;
	/** While true the screen hides its soft keys (it is waiting, e.g. on the server). */
	public boolean busy;
	public static int menuBarHeight;
	public static int buttonWidth;
	public static int buttonHeight;
	/**
	 * Soft-key zone under the pointer for highlighting: 0 left, 1 middle, 2 right, -1 none.
	 */
	public static int focusedButton;
	public static int softKeyState;

	static {
		softKeyState = 0;
		// The bar is the menu font height plus 8 pixels; buttonHeight stays 22 until
		// updateButtonHeight runs.
		menuBarHeight = TextDrawer.menuFont.getHeight() + 8;
		buttonWidth = 70 * GraphicsCanvas.uiScale;
		buttonHeight = 22;
		focusedButton = -1;
	}
	public void enter() {
		// Pending keys and pointer state are cleared first so input aimed at the old screen does
		// not fire on this one; the old screen's exit runs before it is replaced.
		GameCanvas.clearKeys();
		GameCanvas.clearPointer();
		if (GameCanvas.currentScreen != null) {
			GameCanvas.currentScreen.exit();
		}
		GameCanvas.currentScreen = this;
		((Canvas) GameScreen.screen).setFullScreenMode(true);
	}
	public void exit() {}
	public static void updateButtonHeight() {
		if (GameCanvas.largeScreen) {
			buttonHeight = 26;
		} else {
			buttonHeight = 24;
		}
	}

	public void onKeyPressed(int keyCode) {}

	public void onPause() {}

	public void handleSoftKeys() {
		// Key indexes 5, 12 and 13 drive the left, center and right actions. Each handler clears
		// its key, the focus and pointerReleased before acting, so one press fires once.
		if (GameCanvas.keyStates[5] || isButtonTapped(
				((LayoutMetrics) GameCanvas.currentScreen).leftButton)) {
			GameCanvas.keyStates[5] = false;
			focusedButton = -1;
			GameCanvas.pointerReleased = false;
			if (this.leftButton != null) {
				this.leftButton.perform();
			}
		}

		if (GameCanvas.keyStates[12] || isButtonTapped(
				GameCanvas.currentScreen.centerButton)) {
			GameCanvas.keyStates[12] = false;
			focusedButton = -1;
			GameCanvas.pointerReleased = false;
			// While chat is open the center action sends the chat instead of running this screen's
			// center button.
			if (ChatController.getInstance().active) {
				if (ChatController.getInstance().sendButton != null) {
					ChatController.getInstance().sendButton.perform();
				}
			} else if (this.centerButton != null) {
				this.centerButton.perform();
			}
		}

		if (GameCanvas.keyStates[13] || isButtonTapped(
				((LayoutMetrics) GameCanvas.currentScreen).rightButton)) {
			GameCanvas.keyStates[13] = false;
			focusedButton = -1;
			GameCanvas.pointerReleased = false;
			// Likewise, while chat is open the right action runs the chat delete button.
			if (ChatController.getInstance().active) {
				if (ChatController.getInstance().deleteButton != null) {
					ChatController.getInstance().deleteButton.perform();
				}
			} else if (this.rightButton != null) {
				this.rightButton.perform();
			}
		}
	}

	/**
	 * Returns true only on the frame a press is released over the button's zone. A visible,
	 * enabled button does its own hit test; otherwise the three bottom zones are tested by
	 * position, and any zone under the pointer is highlighted through focusedButton even when it
	 * does not match button.
	 */
	public static boolean isButtonTapped(MenuItem button) {
		if (button == null) {
			return false;
		} else if (button.visible != 0 && button.enabled != 0) {
			return button.checkTapped();
		} else if (GameCanvas.overlay != null) {
			// Zones are buttonWidth wide and buttonHeight + 10 tall, starting 5 above the bar. The
			// middle one starts at (screenWidth - buttonWidth) >> 1, since subtraction binds
			// before the shift: a 240 wide screen with 70 wide buttons gives x 85.
			if (((ButtonBar) GameCanvas.overlay).centerButton != null && GameCanvas.inArea(
					GameCanvas.screenWidth - buttonWidth >> 1,
					GameCanvas.screenHeight - buttonHeight - 5, buttonWidth,
					buttonHeight + 10)) {
				focusedButton = 1;
				if (button == ((ButtonBar) GameCanvas.overlay).centerButton && GameCanvas.pointerDown && GameCanvas.pointerReleased) {
					return true;
				}
			}

			if (GameCanvas.overlay.leftButton != null && GameCanvas.inArea(0,
					GameCanvas.screenHeight - buttonHeight - 5, buttonWidth,
					buttonHeight + 10)) {
				focusedButton = 0;
				if (button == GameCanvas.overlay.leftButton && GameCanvas.pointerDown && GameCanvas.pointerReleased) {
					return true;
				}
			}

			if (GameCanvas.overlay.rightButton != null && GameCanvas.inArea(
					GameCanvas.screenWidth - buttonWidth,
					GameCanvas.screenHeight - buttonHeight - 5, buttonWidth,
					buttonHeight + 10)) {
				focusedButton = 2;
				// Under an overlay the right zone also accepts the chat delete button.
				if ((button == GameCanvas.overlay.rightButton
						|| button == ChatController.getInstance().deleteButton) && GameCanvas.pointerDown && GameCanvas.pointerReleased) {
					return true;
				}
			}
		} else {
			// Without an overlay the screen's centerButton sits in the left zone and its
			// leftButton in the middle one, matching the slot order paint passes to drawItemSlots.
			if (button == GameCanvas.currentScreen.centerButton && GameCanvas.inArea(0,
					GameCanvas.screenHeight - buttonHeight - 5, buttonWidth,
					buttonHeight + 10)) {
				focusedButton = 0;
				if (GameCanvas.pointerDown && GameCanvas.pointerReleased) {
					return true;
				}
			}

			if (button == ((LayoutMetrics) GameCanvas.currentScreen).rightButton && GameCanvas.inArea(
					GameCanvas.screenWidth - buttonWidth,
					GameCanvas.screenHeight - buttonHeight - 5, buttonWidth,
					buttonHeight + 10)) {
				focusedButton = 2;
				if (GameCanvas.pointerDown && GameCanvas.pointerReleased) {
					return true;
				}
			}

			// While a speech bubble is shown, any button tested here answers to the middle zone.
			if (button == ((LayoutMetrics) GameCanvas.currentScreen).leftButton || SpeechBubble.current != null) {
				if (GameCanvas.inArea(
						GameCanvas.screenWidth - buttonWidth >> 1,
						GameCanvas.screenHeight - buttonHeight - 5,
						buttonWidth, buttonHeight + 10)) {
					focusedButton = 1;
					if (GameCanvas.pointerDown && GameCanvas.pointerReleased) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public void paint(GraphicsCanvas graphics) {
		// Translation is reset to the origin and the clip widened to the whole screen plus one
		// row, so the bars are drawn in screen coordinates whatever was set before.
		graphics.translate(-graphics.getTranslateX(),
				-graphics.getTranslateY());
		graphics.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight + 1);
		UiRenderer.drawHeaderBar(graphics);
		// Soft-key slots show, in priority order, the speech bubble's next button, the chat buttons, or
		// this screen's buttons. The screen's buttons are hidden under an overlay or while busy.
		if (SpeechBubble.current != null) {
			UiRenderer.drawItemSlots(graphics, null,
					SpeechBubble.current.nextButton, null);
		} else if (ChatController.getInstance().active) {
			UiRenderer.drawItemSlots(graphics,
					ChatController.getInstance().sendButton,
					ChatController.getInstance().centerButton,
					ChatController.getInstance().deleteButton);
		} else if (GameCanvas.overlay == null && !GameCanvas.currentScreen.busy) {
			UiRenderer.drawItemSlots(graphics, this.centerButton, this.leftButton,
					this.rightButton);
		}

		if (GameCanvas.currentScreen instanceof ActorList) {
			TextDrawer.debugFont.drawText(graphics, "Map: " + MapManager.mapId,
					MapManager.offsetX + 5, MapManager.offsetY + 5, 0,
					TextDrawer.debugColor);
			TextDrawer.debugFont.drawText(graphics, "Khu: " + MapManager.zoneId,
					MapManager.offsetX + 5, MapManager.offsetY + 5 + 10, 0,
					TextDrawer.debugColor);
			TextDrawer.debugFont.drawText(graphics,
					"XY: " + PlayerState.current().x + "/" + PlayerState.current().y,
					MapManager.offsetX + 5, MapManager.offsetY + 5 + 20, 0,
					TextDrawer.debugColor);
		}
	}
}
