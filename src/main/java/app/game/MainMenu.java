package app.game;

/**
 * The first screen: the title, and a left soft key (or the fire key) that goes on to the language
 * choice.
 */
public final class MainMenu extends LayoutMetrics implements Listener {
    private static final int ACTION_START = 1;

    /** 0 while the title is shown, 1 once the player has gone on. */
    public static int screenState;

    public MainMenu() {
        // A screen's centerButton sits in the left slot (left soft key).
        this.centerButton = new MenuItem(Labels.playText, this, ACTION_START, null);
    }

    public void enter() {
        // Reset, so the start action works again when the title is entered anew.
        screenState = 0;
        GameCanvas.setTheme(0);
        super.enter();
    }

    public void handleSoftKeys() {
        if (GameCanvas.keyStates[5]) {
            // Cleared first, so one press acts once and super.handleSoftKeys does not see it too.
            GameCanvas.keyStates[5] = false;
            this.centerButton.perform();
            return;
        }
        super.handleSoftKeys();
    }

    public void onAction(int id, Object data) {
        // The state check keeps a second start, by fire and soft key alike, from opening another
        // language screen.
        if (id == ACTION_START && screenState == 0) {
            screenState = 1;
            LanguageScreen languageScreen = new LanguageScreen();
            languageScreen.enter();
            // With a language already saved, the language screen is passed at once with action
            // 1001.
            if (ConfigStore.get("indLanguage") != null) {
                languageScreen.onAction(1001, null);
            }
        }
    }

    public void paint(GraphicsCanvas g) {
        GameCanvas.beginPaint(g);
        int titleY = GameCanvas.screenHeight / 3;
        // Black shadow one pixel down and right, drawn before the text so the text lies on top.
        TextDrawer.font.drawText(g, Labels.gameTitle, GameCanvas.centerX + 1, titleY + 1, TextDrawer.CENTER, 0x000000);
        TextDrawer.font.drawText(g, Labels.gameTitle, GameCanvas.centerX, titleY, TextDrawer.CENTER);
        // Blinks: shown for 14 of every 20 frames.
        if (GameCanvas.frame % 20 < 14) {
            TextDrawer.smallFont.drawText(g, Labels.pressStart, GameCanvas.centerX,
                    titleY + TextDrawer.font.lineHeight() + 12, TextDrawer.CENTER);
        }
        super.paint(g);
    }
}
