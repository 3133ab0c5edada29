/*
 * Shows a centered panel listing Resources.languageNames and lets the user pick one by key or tap.
 * onEnter sizes the panel and places the soft keys, render draws the options with the selected one
 * highlighted, and handleSoftKeys changes or taps the selection. onEvent with action 1000 clears
 * storage, resets game state, saves the chosen index under indLanguage and moves to the next
 * screen.
 */
package bot;

/**
 * Language selection menu screen where the user picks a language.
 */
public final class LanguageMenuScreen extends Screen implements ActionListener {

    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;

    /**
     * -1 means nothing is highlighted, which is the touch-mode start; keyboard mode starts at 0.
     */
    private int selectedIndex = -1;

    @Override
    public final void onEnter() {
        GameCanvas.lastHeight = GameState.screenHeight;

        // Game state 2 switches to state 0; any other state switches to the current weather type
        // value, which is then rerolled below.
        if (GameState.gameState == 2) {
            GameState.setState(0);
        } else {
            GameState.setState(TileMap.weatherType);
        }
        super.onEnter();

        if (GameCanvas.backgroundImage != null) {
            GameCanvas.backgroundImage = null;
        }

        // Random weather type — skip 5 and 6
        TileMap.weatherType = (byte) (System.currentTimeMillis() % 9L);
        // Weather comes from the clock modulo 9, giving 0 to 8, with 5 and 6 replaced by 4.
        if (TileMap.weatherType == 5 || TileMap.weatherType == 6) {
            TileMap.weatherType = 4;
        }

        GameCanvas.setOverlay(true);
        GameCanvas.frameCounter = 100;

        panelWidth = 170;
        panelHeight = 175;
        // Small screens (128 wide or at most 208 tall) get a 126x160 panel instead of 170x175. For
        // example, 240x320 gives panelX 35 and panelY 73, with no lift since the height is above
        // 250.
        if (GameState.screenWidth == 128 || GameState.screenHeight <= 208) {
            panelWidth = 126;
            panelHeight = 160;
        }
        panelX = GameState.screenWidth / 2 - panelWidth / 2;
        panelY = GameState.screenHeight / 2 - panelHeight / 2;
        if (GameState.screenHeight <= 250) {
            panelY -= 10;
        }

        // In touch mode the center key has an empty label, since a tap on an option confirms it
        // directly.
        centerKey = new Button(GameState.touch ? "" : Resources.dialogLabel, this, 1000, null);
        rightSoftKey = new Button(Resources.exitLabel, GameState.listener, 8885, null);
        selectedIndex = -1;
        if (!GameState.touch) {
            selectedIndex = 0;
        }
        if (GameState.touch && GameState.screenWidth >= 320) {
            centerKey.x = GameState.screenWidth / 2 - 35;
            rightSoftKey.x = GameState.screenWidth / 2 + 88;
            rightSoftKey.y = GameState.screenHeight - 26;
            centerKey.y = GameState.screenHeight - 26;
        }
    }

    @Override
    public final void render(Graphics k) {
        // Black background
        k.setColor(0);
        k.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

        GameState.drawBackground(k);
        UiPainter.drawBorderBox(panelX, panelY, panelWidth, panelHeight, k);

        // Title bar
        k.setColor(UiPainter.colorShadow);
        k.fillRoundRect(
                GameState.screenCenterX - Font.titleFont.stringWidth(Resources.titleText) / 2 - 12,
                panelY + 7,
                Font.titleFont.stringWidth(Resources.titleText) + 22, 24, 6, 6);
        k.setColor(UiPainter.colorPanel);
        k.drawRoundRect(
                GameState.screenCenterX - Font.titleFont.stringWidth(Resources.titleText) / 2 - 12,
                panelY + 7,
                Font.titleFont.stringWidth(Resources.titleText) + 22, 24, 6, 6);
        Font.titleFont.drawString(k, Resources.titleText, GameState.screenCenterX, panelY + 12, 2);

        // Language option items
        String[] options = Resources.languageNames;
        int baseY = panelY + 50;
        // Each option is a 28-pixel box on a 35-pixel pitch, starting 50 pixels below the panel
        // top, and is highlighted when its index equals selectedIndex.
        for (int i = 0; i < options.length; i++) {
            k.setColor(UiPainter.colorShadow);
            k.fillRect(panelX + 10, baseY + i * 35, panelWidth - 20, 28);
            k.setColor(5720393);
            k.drawRect(panelX + 10, baseY + i * 35, panelWidth - 20, 28);
            if (i == selectedIndex) {
                k.setColor(UiPainter.colorPanel);
                k.fillRect(panelX + 10, baseY + i * 35, panelWidth - 20, 28);
                k.setColor(11053224);
                k.drawRect(panelX + 10, baseY + i * 35, panelWidth - 20, 28);
            }
            Font.bodyFont.drawString(k, options[i], panelX + panelWidth / 2, baseY + i * 35 + 8, 2);
        }

        super.render(k);
        UiPainter.drawEquipSlots(k, leftSoftKey, centerKey, rightSoftKey);
    }

    /**
     * Save language to persistent storage.
     */
    public static void saveLanguage(int languageIndex) {
        Storage.putInt("indLanguage", languageIndex);
    }

    @Override
    public final void onUpdate() {
        GameCanvas.frameCounter++;
        if (GameCanvas.frameCounter > GameState.screenWidth * 3 + 100) {
            GameCanvas.frameCounter = 100;
        }
        super.onUpdate();
    }

    @Override
    public final void handleSoftKeys() {
        if (GameState.keys[2] || GameState.keys[4] || GameState.keys[6] || GameState.keys[8]) {
            // Any of key flags 2, 4, 6 or 8 toggles between 0 and 1, so keyboard selection reaches
            // only the first two languages.
            selectedIndex = selectedIndex == 0 ? 1 : 0;
        }
        if (GameState.pointerReleased) {
            // The tap area is 70 pixels tall from panelY + 45, which covers two 35-pixel rows. The
            // row comes from the tap's y, e.g. panelY + 80 gives index 1, and the choice is
            // confirmed at once.
            if (GameState.pointerIn(panelX + 10, panelY + 45, panelWidth - 10, 70)) {
                selectedIndex = (GameState.pointerY - (panelY + 45)) / 35;
                onEvent(1000, null);
            }
        }
        super.handleSoftKeys();
        GameState.clearTouch();
    }

    @Override
    public final void onEvent(int actionId, Object data) {
        switch (actionId) {
            case 1000:
                // Confirm language selection
                GameState.pendingAction = null;
                // Stored data is wiped and state reset before the language is saved, so the new
                // indLanguage value survives the clear.
                Storage.clear();
                GameState.reset();
                Config2.setLanguage(0);
                saveLanguage(selectedIndex);
                GameState.screenManager.showNext();
                break;
        }
    }
}
