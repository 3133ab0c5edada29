/*
 * Runs the language picker. On entry it applies the current language, sets up a panel with two
 * rows and creates a confirm button (id 1000) and an exit button. Arrow keys toggle between the
 * two rows, and a tap picks a row by its position and confirms at once. Confirming stores the
 * chosen index under "indLanguage", persists it, resets game state and navigates back.
 */
package unnamed;

public final class LanguageScreen extends BaseScreen implements EventListener {

    private int menuWidth;
    private int menuHeight;
    private int menuX;
    private int menuY;
    /**
     * A value of -1 means no row is highlighted; touch mode starts this way until a tap picks a
     * row.
     */
    private int selectedRow = -1;

    @Override
    public final void enter() {
        AnimationTable.lastHeight = Game.screenHeight;
        // Language mode 2 forces language 0. Otherwise the language is taken from Location.variant
        // before that value is re-rolled below.
        if (Game.languageMode == 2)
            Game.setLanguage(0);
        else
            Game.setLanguage(Location.variant);
        super.enter();
        if (AnimationTable.sprite != null)
            AnimationTable.sprite = null;
        // The variant is drawn from 0 to 8 by the clock, and 5 and 6 are folded into 4, so 4 comes
        // up three times as often.
        Location.variant = (byte) (System.currentTimeMillis() % 9L);
        if (Location.variant == 5 || Location.variant == 6)
            Location.variant = 4;
        AnimationTable.setActive(true);
        AnimationTable.tick = 100;
        menuWidth = 170;
        menuHeight = 175;
        // Narrow or short screens get a smaller 126x160 panel. Screens up to 250 px tall also
        // shift it 10 px up.
        if (Game.screenWidth == 128 || Game.screenHeight <= 208) {
            menuWidth = 126;
            menuHeight = 160;
        }
        menuX = (Game.screenWidth / 2) - (menuWidth / 2);
        menuY = (Game.screenHeight / 2) - (menuHeight / 2);
        if (Game.screenHeight <= 250)
            menuY -= 10;
        super.centerButton = new Button(Game.touchMode ? "" : EventIds.menuLabel, this, 1000, null);
        super.rightButton = new Button(EventIds.exitLabel, Game.listener, 8885, null);
        selectedRow = -1;
        if (!Game.touchMode)
            selectedRow = 0;
        if (Game.touchMode && Game.screenWidth >= 320) {
            super.centerButton.x = Game.screenWidth / 2 - 35;
            super.rightButton.x = Game.screenWidth / 2 + 88;
            super.centerButton.y = super.rightButton.y = Game.screenHeight - 26;
        }
    }

    @Override
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        Game.drawBackground(g);
        UiDraw.drawBorderBox(menuX, menuY, menuWidth, menuHeight, g);
        g.setColor(UiDraw.colorDeep);
        // The title plate is sized from the title's width plus 22 px and starts 12 px left of the
        // centred text.
        g.fillRoundRect((Game.screenCenterX - Fonts.title.stringWidth(EventIds.titleLabel) / 2) - 12, menuY + 7, Fonts.title.stringWidth(EventIds.titleLabel) + 22, 24, 6, 6);
        g.setColor(UiDraw.colorMid);
        g.drawRoundRect((Game.screenCenterX - Fonts.title.stringWidth(EventIds.titleLabel) / 2) - 12, menuY + 7, Fonts.title.stringWidth(EventIds.titleLabel) + 22, 24, 6, 6);
        Fonts.title.drawString(g, EventIds.titleLabel, Game.screenCenterX, menuY + 12, 2);
        String[] languages = EventIds.languages;
        int startY = menuY + 50;
        // Rows are 28 px tall on a 35 px pitch starting 50 px below the panel top. The selected
        // row is refilled and outlined in lighter colours.
        for (int i = 0; i < languages.length; i++) {
            g.setColor(UiDraw.colorDeep);
            g.fillRect(menuX + 10, startY + i * 35, menuWidth - 20, 28);
            g.setColor(0x574949);
            g.drawRect(menuX + 10, startY + i * 35, menuWidth - 20, 28);
            if (i == selectedRow) {
                g.setColor(UiDraw.colorMid);
                g.fillRect(menuX + 10, startY + i * 35, menuWidth - 20, 28);
                g.setColor(0xA8A8A8);
                g.drawRect(menuX + 10, startY + i * 35, menuWidth - 20, 28);
            }
            Fonts.body.drawString(g, languages[i], menuX + menuWidth / 2, (startY + i * 35) + 8, 2);
        }

        super.render(g);
        UiDraw.drawSlotIcons(g, super.leftButton, super.centerButton, super.rightButton);
    }

    public static void saveLanguage(int languageIndex) {
        ResourceLocator.putInt("indLanguage", languageIndex);
    }

    @Override
    public final void onPause() {
        if (++AnimationTable.tick > Game.screenWidth * 3 + 100)
            AnimationTable.tick = 100;
        super.onPause();
    }

    @Override
    public final void handleSoftKeys() {
        if (Game.keysDown[2] || Game.keysDown[4] || Game.keysDown[6] || Game.keysDown[8])
            selectedRow = selectedRow == 0 ? 1 : 0;
        // The tap area is 70 px tall starting 45 px below the panel top, so a press 40 px into it
        // gives row 40 / 35 = 1. Holding the pointer confirms with the row picked at the moment of
        // the press.
        if (Game.pointerDown && Game.isPointerIn(menuX + 10, menuY + 45, menuWidth - 10, 70)) {
            if (Game.pointerJustPressed)
                selectedRow = (Game.pointerY - (menuY + 45)) / 35;
            onEvent(1000, null);
        }
        super.handleSoftKeys();
        Game.clearInput();
    }

    public final void onEvent(int eventId, Object payload) {
        switch (eventId) {
            case 1000:
                Game.pendingSession = null;
                // The picked row index is saved directly as the language index.
                saveLanguage(selectedRow);
                ResourceLocator.save();
                Game.resetState();
                GameScreen.setIndex(0);
                Game.navigator.goBack();
                break;
        }
    }
}
