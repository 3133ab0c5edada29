/*
 * Shows the language picker: a titled panel with one row per entry in Labels.languages, chosen by
 * keys or by tapping. Confirming wipes ConfigStore, stores the chosen index under indLanguage,
 * resets the canvas and returns to the previous screen. enter sizes and places the panel and soft
 * buttons, and paint and handleSoftKeys both use those panel fields.
 */
package app.game;

public final class LanguageScreen extends LayoutMetrics implements Listener {

    public final void enter() {
        ActorList.layoutHeight = GameCanvas.screenHeight;
        // The theme is chosen from timeOfDay before it is re-rolled below, so it reflects the
        // earlier value.
        if (GameCanvas.mode == 2) {
            GameCanvas.setTheme(0);
        } else {
            GameCanvas.setTheme(MapManager.timeOfDay);
        }
        super.enter();
        if (ActorList.cachedImage != null) {
            ActorList.cachedImage = null;
        }
        // A clock-based pick from 0 to 8, with 5 and 6 turned into 4, which leaves 0 to 4, 7 and
        // 8.
        MapManager.timeOfDay = (byte) (System.currentTimeMillis() % 9L);
        if (MapManager.timeOfDay == 5 || MapManager.timeOfDay == 6) {
            MapManager.timeOfDay = 4;
        }
        ActorList.setActive(true);
        ActorList.frameTicks = 100;
        panelWidth = 170;
        panelHeight = 175;
        // Small screens get a 126 by 160 panel. The panel is centred, and raised 10 px on screens
        // 250 or less high. Example: 240 by 320 gives panelX 120 - 85 = 35 and panelY 160 - 87 =
        // 73.
        if (GameCanvas.screenWidth == 128 || GameCanvas.screenHeight <= 208) {
            panelWidth = 126;
            panelHeight = 160;
        }
        panelX = GameCanvas.screenWidth / 2 - panelWidth / 2;
        panelY = GameCanvas.screenHeight / 2 - panelHeight / 2;
        if (GameCanvas.screenHeight <= 250) {
            panelY -= 10;
        }
        // On touch screens the start item has empty text, since tapping a row confirms; exit is
        // routed to the game canvas as action 8885.
        leftButton = new MenuItem(GameCanvas.hasTouch ? "" : Labels.startText, this, 1000, null);
        rightButton = new MenuItem(Labels.exitText, GameCanvas.getInstance(), 8885, null);
        // Touch screens begin with no row highlighted; key screens begin on row 0.
        selectedItem = -1;
        if (!GameCanvas.hasTouch) {
            selectedItem = 0;
        }
        if (GameCanvas.hasTouch && GameCanvas.screenWidth >= 320) {
            leftButton.x = GameCanvas.screenWidth / 2 - 35;
            rightButton.x = GameCanvas.screenWidth / 2 + 88;
            leftButton.y = rightButton.y = GameCanvas.screenHeight - 26;
        }
    }

    public final void paint(final GraphicsCanvas graphicsCanvas) {
        graphicsCanvas.setColor(0);
        graphicsCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.beginPaint(graphicsCanvas);
        UiRenderer.drawFrame(panelX, panelY, panelWidth, panelHeight, graphicsCanvas);
        graphicsCanvas.setColor(UiRenderer.colorBgDark);
        // The title pill spans from 12 px before the title text to 10 px after it.
        graphicsCanvas.fillRoundRect(GameCanvas.centerX - TextDrawer.font.width(Labels.title) / 2 - 12, panelY + 7, TextDrawer.font.width(Labels.title) + 22, 24, 6, 6);
        graphicsCanvas.setColor(UiRenderer.colorBgBlue);
        graphicsCanvas.drawRoundRect(GameCanvas.centerX - TextDrawer.font.width(Labels.title) / 2 - 12, panelY + 7, TextDrawer.font.width(Labels.title) + 22, 24, 6, 6);
        TextDrawer.font.drawText(graphicsCanvas, Labels.title, GameCanvas.centerX, panelY + 12, 2);
        final String[] languages = Labels.languages;
        final int listTop = panelY + 50;
        // Rows are 28 px high on a 35 px pitch starting at panelY + 50; the selected row is
        // refilled blue with a lighter border.
        for (int i = 0; i < languages.length; ++i) {
            graphicsCanvas.setColor(UiRenderer.colorBgDark);
            graphicsCanvas.fillRect(panelX + 10, listTop + i * 35, panelWidth - 20, 28);
            graphicsCanvas.setColor(5720393);
            graphicsCanvas.drawRect(panelX + 10, listTop + i * 35, panelWidth - 20, 28);
            if (i == selectedItem) {
                graphicsCanvas.setColor(UiRenderer.colorBgBlue);
                graphicsCanvas.fillRect(panelX + 10, listTop + i * 35, panelWidth - 20, 28);
                graphicsCanvas.setColor(11053224);
                graphicsCanvas.drawRect(panelX + 10, listTop + i * 35, panelWidth - 20, 28);
            }
            TextDrawer.smallFont.drawText(graphicsCanvas, languages[i], panelX + panelWidth / 2, listTop + i * 35 + 8, 2);
        }
        super.paint(graphicsCanvas);
        UiRenderer.drawItemSlots(graphicsCanvas, centerButton, leftButton, rightButton);
    }

    public static void saveLanguage(final int index) {
        ConfigStore.writeInt("indLanguage", index);
    }

    public final void onPause() {
        if (++ActorList.frameTicks > GameCanvas.screenWidth * 3 + 100) {
            ActorList.frameTicks = 100;
        }
        super.onPause();
    }

    public final void handleSoftKeys() {
        if (GameCanvas.keys[2] || GameCanvas.keys[4] || GameCanvas.keys[6] || GameCanvas.keys[8]) {
            // Any of the four keys toggles between rows 0 and 1, so key choice covers two
            // languages; from -1 it goes to 0.
            selectedItem = ((selectedItem == 0) ? 1 : 0);
        }
        // The hit area is two 35 px rows starting at panelY + 45; a pointer at panelY + 85 gives
        // 40 / 35 = row 1. The tap both selects and confirms. Without pointerDown, the current
        // selection is confirmed unchanged.
        if (GameCanvas.pointerPressed && GameCanvas.pointerIn(panelX + 10, panelY + 45, panelWidth - 10, 70)) {
            if (GameCanvas.pointerDown) {
                selectedItem = (GameCanvas.pointerY - (panelY + 45)) / 35;
            }
            onAction(1000, null);
        }
        super.handleSoftKeys();
        GameCanvas.clearPointer();
    }

    public final void onAction(final int id, final Object data) {
        switch (id) {
            case 1000: {
                // Stored settings are wiped before the language is written. This case has no
                // break, so it continues into 1001.
                ConfigStore.clear();
                saveLanguage(selectedItem);
            }
            // A language already stored goes on from the first screen without the wipe.
            case 1001: {
                GameCanvas.pendingScreen = null;
                GameCanvas.reset();
                Config2.setMode(0);
                GameCanvas.screens.back();
                break;
            }
        }
    }
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    private int selectedItem = -1;
}
