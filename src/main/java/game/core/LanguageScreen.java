/*
 * Shows a language menu and restarts the game in the chosen language. enter applies a style,
 * clears the background, re-rolls MapManager.alignY, sizes and centres the menu, and creates the
 * buttons. render draws one row per entry in Resources.languageNames. Keys or a tap choose a row,
 * and onAction 1000 stores the index under indLanguage, resets the game and opens the main menu.
 */
package game.core;

public final class LanguageScreen extends GameScreen implements Listener {
	private int menuWidth;
	private int menuHeight;
	private int menuX;
	private int menuY;
	private int selectedIndex;

	public LanguageScreen() {
		selectedIndex = -1;
	}

	public final void enter() {
		GameState2.lastHeight = GameState.screenHeight;
		// Outside state 2 the style comes from alignY as the previous enter left it, because it is
		// re-rolled only further down.
		if (GameState.state == 2) {
			GameState.setStyle(0);
		} else {
			GameState.setStyle(MapManager.alignY);
		}

		super.enter();
		if (GameState2.background != null) {
			GameState2.background = null;
		}

		// millis % 9 gives 0 to 8, and 5 and 6 are folded into 4; e.g. a remainder of 5 is stored
		// as 4.
		MapManager.alignY = (byte) (int) (System.currentTimeMillis() % 9L);
		if (MapManager.alignY == 5 || MapManager.alignY == 6) {
			MapManager.alignY = 4;
		}

		GameState2.setVisible(true);
		GameState2.animTick = 100;
		menuWidth = 170;
		menuHeight = 175;
		// Small screens get a 126x160 menu instead of 170x175. The menu is centred and raised 10
		// px when the height is 250 or less; e.g. 240x320 gives menuX 35 and menuY 73.
		if (GameState.screenWidth == 128 || GameState.screenHeight <= 208) {
			menuWidth = 126;
			menuHeight = 160;
		}

		menuX = GameState.screenWidth / 2 - menuWidth / 2;
		menuY = GameState.screenHeight / 2 - menuHeight / 2;
		if (GameState.screenHeight <= 250) {
			menuY -= 10;
		}

		super.rightButton = new Button(
				GameState.touchScreen ? "" : Resources.nextLabel, this, 1000,
				null);
		centerButton = new Button(Resources.okLabel, GameState.listener, 8885,
				null);
		// On touch screens no row is highlighted at first; on key devices row 0 starts selected.
		selectedIndex = -1;
		if (!GameState.touchScreen) {
			selectedIndex = 0;
		}

		if (GameState.touchScreen && GameState.screenWidth >= 320) {
			super.rightButton.x = GameState.screenWidth / 2 - 35;
			centerButton.x = GameState.screenWidth / 2 + 88;
			centerButton.y = super.rightButton.y = GameState.screenHeight - 26;
		}
	}

	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		GameState.drawBackground(g);
		UiDrawer.drawBox(menuX, menuY, menuWidth, menuHeight, g);
		g.setColor(UiDrawer.colorTabLight);
		g.drawRoundRect(
				GameState.centerX
						- TextRenderer.titleFont
								.measureWidth(Resources.titleText) / 2 - 12,
				menuY + 7,
				TextRenderer.titleFont.measureWidth(Resources.titleText) + 22,
				24, 6, 6);
		g.setColor(UiDrawer.colorTabDark);
		g.fillRoundRect(
				GameState.centerX
						- TextRenderer.titleFont
								.measureWidth(Resources.titleText) / 2 - 12,
				menuY + 7,
				TextRenderer.titleFont.measureWidth(Resources.titleText) + 22,
				24, 6, 6);
		TextRenderer.titleFont.drawText(g, Resources.titleText,
				GameState.centerX, menuY + 12, 2);
		String[] names = Resources.languageNames;
		int top = menuY + 50;

		// Rows are 28 px tall on a 35 px pitch from menuY+50; the selected row is filled dark.
		for (int row = 0; row < names.length; row++) {
			g.setColor(UiDrawer.colorTabLight);
			g.fillRect(menuX + 10, top + row * 35, menuWidth - 20, 28);
			g.setColor(5720393);
			g.drawRect(menuX + 10, top + row * 35, menuWidth - 20, 28);
			if (row == selectedIndex) {
				g.setColor(UiDrawer.colorTabDark);
				g.fillRect(menuX + 10, top + row * 35, menuWidth - 20, 28);
				g.setColor(11053224);
				g.drawRect(menuX + 10, top + row * 35, menuWidth - 20, 28);
			}

			TextRenderer.font.drawText(g, names[row], menuX + menuWidth / 2,
					top + row * 35 + 8, 2);
		}

		super.render(g);
		UiDrawer.drawItemSlots(g, super.leftButton, super.rightButton,
				centerButton);
	}

	public static void setLanguage(int i) {
		RecordStore2.write("indLanguage", i);
	}

	public final void onShow() {
		if (++GameState2.animTick > GameState.screenWidth * 3 + 100) {
			GameState2.animTick = 100;
		}

		super.onShow();
	}

	public final void handleInput() {
		if (GameState.keysDown[2] || GameState.keysDown[4]
				|| GameState.keysDown[6] || GameState.keysDown[8]) {
			// Only two rows are toggled: any of these four keys swaps 0 and 1, and -1 becomes 0.
			selectedIndex = selectedIndex == 0 ? 1 : 0;
		}

		// The 70 px hit area covers two rows from menuY + 45, e.g. 40 px down gives index 1. Any
		// press inside selects the pressed row and fires the action.
		if (GameState.pointerPressed
				&& GameState.hitTest(menuX + 10, menuY + 45, menuWidth - 10,
						70)) {
			selectedIndex = (GameState.pointerY - (menuY + 45)) / 35;

			onAction(1000, null);
		}

		super.handleInput();
		GameState.clearInput();
	}

	public final void onAction(int id, Object o) {
		switch (id) {
		case 1000:
			// Clears stored data, then saves the chosen index, resets the game, resets audio mode
			// and opens the main menu.
			GameState.pendingDialog = null;
			RecordStore2.clear();
			setLanguage(selectedIndex);
			GameState.resetGame();
			Audio.setMode(0);
			GameState.mainMenu.show();
		default:
		}
	}
}
