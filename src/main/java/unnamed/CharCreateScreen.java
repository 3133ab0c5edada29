/*
 * Runs the character creation screen. The player picks a name, one of two class presets and one of
 * four sub options, and sees a preview drawn from AnimationTable slot tables. The selection lives
 * in static fields, so every instance shares it, and getInstance lazily builds the one screen
 * callers reuse. handleSoftKeys moves the focused row through three rows (0 name, 1 class in
 * sprIndex, 2 sub option in colIndex) and cycles the focused value. render draws from those
 * fields. onEvent handles the button ids 8000 to 8003 that the constructor wires up: confirm sends
 * the create request, back leaves the screen, and the two touch fields cycle values.
 */
package unnamed;

public final class CharCreateScreen extends BaseScreen implements EventListener {

    private static CharCreateScreen instance;

    private static CharSprite charSprite;
    private static int sprIndex;
    private static int colIndex;
    private static int subIndex;
    /**
     * Slot table indices for the body sprite, indexed [sprIndex][colIndex], so sprIndex must stay
     * below 2 and colIndex below 4. The value chosen here is also the body id sent on confirm.
     */
    private static int[][] layoutTable = { {
        11, 26, 27, 28
    }, {
        2, 23, 24, 25
    }
    };
    /**
     * Slot table index for the row layer, one per class preset. layoutRowAlt below gives the alt
     * layer the same way, so sprIndex 1 uses tables 0 and 1.
     */
    private static int[] layoutRow = { 9, 0 };
    private static int[] layoutRowAlt = { 10, 1 };

    /**
     * Set by the touch field handlers to the row just tapped. It is compared with subIndex before
     * cycling.
     */
    private int focus;
    private Button nameField;
    private Button levelField;

    public static CharCreateScreen getInstance() {
        if (instance == null)
            instance = new CharCreateScreen();
        return instance;
    }

    public CharCreateScreen() {
        focus = 0;
        // Small 128 px screens get a 128x120 panel at the top. Other screens get a 170x190 panel
        // centred on a 220 px height, for example originX (240-170)/2 = 35 on a 240 px wide
        // screen.
        if (Game.screenWidth == 128) {
            AnimationTable.setSize(128, 120);
            AnimationTable.originX = (Game.screenWidth - 128) / 2;
            AnimationTable.originY = 0;
        } else {
            AnimationTable.setSize(170, 190);
            AnimationTable.originX = (Game.screenWidth - 170) / 2;
            AnimationTable.originY = (Game.screenHeight - 220) / 2;
        }
        sprIndex = 1;
        charSprite = new CharSprite();
        charSprite.title = EventIds.charTitle;
        charSprite.width = 100;
        charSprite.x = AnimationTable.originX + 45;
        // Overrides the line above and centres the name sprite in the panel: with originX 35 and
        // width 100, x = 35 + 85 - 50 = 70. The later width change for 128 px screens is not
        // reflected here, but render recomputes x every frame.
        charSprite.x = (AnimationTable.originX + AnimationTable.width / 2) - (charSprite.width / 2);
        charSprite.y = AnimationTable.originY + 62;
        if (Game.screenWidth == 128)
            charSprite.width = 60;
        charSprite.height = 26;
        charSprite.centered = true;
        charSprite.setIndex(0);
        sprIndex = 1;
        colIndex = 0;
        super.centerButton = new Button(EventIds.confirmLabel, this, 8000, null);
        super.leftButton = new Button(EventIds.backLabel, this, 8001, null);
        // Both touch fields are centred horizontally, 100 and 140 px below the panel top. The ids
        // 8002 and 8003 route their taps back to onEvent.
        nameField = new Button("", this, 8002, null, (AnimationTable.originX + AnimationTable.width / 2) - BaseScreen.buttonWidth / 2, (AnimationTable.originY + 70) + 30);
        levelField = new Button("", this, 8003, null, (AnimationTable.originX + AnimationTable.width / 2) - BaseScreen.buttonWidth / 2, (AnimationTable.originY + 70) + 70);
        // The right soft key starts as the name sprite's own action button, matching focus row 0.
        super.rightButton = charSprite.actionButton;
    }

    public final void enter() {
        // Each visit starts on a frame-dependent preset: class 0 or 1 and sub option 0 to 3, both
        // valid indices into layoutTable.
        sprIndex = Game.frameCounter % 2;
        colIndex = Game.frameCounter % 4;
        super.enter();
    }

    public final void onKeyPressed(int keyCode) {
        // Raw key codes go only to the name sprite, so typed characters affect the name and not
        // the preset rows.
        charSprite.onKeyPressed(keyCode);
    }

    public final void onPause() {
        // Advances the shared animation tick and wraps it back to 100 once it passes three screen
        // widths plus 100, for example after 820 on a 240 px screen.
        if (++AnimationTable.tick > Game.screenWidth * 3 + 100)
            AnimationTable.tick = 100;
        // On wide touch screens the three soft buttons are placed on a bottom strip 26 px above
        // the edge, at -160, -35 and +88 px from centre.
        if (Game.touchMode && Game.screenWidth >= 320) {
            if (super.leftButton != null) {
                super.leftButton.x = Game.screenWidth / 2 - 160;
                super.leftButton.y = Game.screenHeight - 26;
            }
            if (super.centerButton != null) {
                super.centerButton.x = Game.screenWidth / 2 - 35;
                super.centerButton.y = Game.screenHeight - 26;
            }
            if (super.rightButton != null) {
                super.rightButton.x = Game.screenWidth / 2 + 88;
                super.rightButton.y = Game.screenHeight - 26;
            }
        }
        if (levelField != null)
            levelField.onPause();
        if (nameField != null)
            nameField.onPause();
    }

    public final void handleSoftKeys() {
        // Keys 2 and 8 move the focus up and down, wrapping through rowLabels, so row 0 goes up to
        // the last row.
        if (Game.keysDown[2] && --subIndex < 0)
            subIndex = EventIds.rowLabels.length - 1;
        if (Game.keysDown[8] && ++subIndex >= EventIds.rowLabels.length)
            subIndex = 0;
        // Row 0 hands the right soft key and key handling to the name sprite.
        if (subIndex == 0) {
            super.rightButton = charSprite.actionButton;
            charSprite.handleSoftKeys();
        }
        if (subIndex == 1) {
            // Keys 4 and 6 cycle the class, wrapping at both ends. The right soft key is removed
            // while this row has focus.
            if (Game.keysDown[4] && --sprIndex < 0)
                sprIndex = EventIds.classNames.length - 1;
            if (Game.keysDown[6] && ++sprIndex > EventIds.classNames.length - 1)
                sprIndex = 0;
            super.rightButton = null;
        }
        if (subIndex == 2) {
            // The sub option wraps by the length of the first class's labels, so every class is
            // expected to have the same number of sub labels.
            if (Game.keysDown[4] && --colIndex < 0)
                colIndex = EventIds.subLabels[0].length - 1;
            if (Game.keysDown[6] && ++colIndex > EventIds.subLabels[0].length - 1)
                colIndex = 0;
        }
        // A press on the name strip near the panel top returns focus to row 0.
        if (Game.pointerDown && Game.isPointerIn(AnimationTable.originX + 5, AnimationTable.originY + 65, AnimationTable.width - 5, BaseScreen.itemHeight))
            subIndex = 0;
        // The base class must see this frame's input before it is cleared, so the order of these
        // three calls matters.
        super.handleSoftKeys();
        Game.prepareFrame();
        Game.clearInput();
    }

    public final void render(Graphics g) {
        int i = 0;
        try {
            Game.drawBackground(g);
            int stepBackground = 1;
            UiDraw.drawBorderBox(AnimationTable.originX, AnimationTable.originY, AnimationTable.width, AnimationTable.height, g);
            int rowHeight = 40;
            if (Game.screenWidth == 128)
                rowHeight = 20;
            int stepRowHeight = 1;
            // Picks the three layer tables from the current selection. For sprIndex 1 and colIndex
            // 2 the body is table 24, the row layer table 1 and the alt layer table 10.
            int bodyTableIndex = layoutTable[sprIndex][colIndex];
            int rowTableIndex = layoutRow[sprIndex];
            int altTableIndex = layoutRowAlt[sprIndex];
            int stepLayout = 1;
            SlotTable bodyTable = AnimationTable.slotTables[bodyTableIndex];
            SlotTable rowTable = AnimationTable.slotTables[rowTableIndex];
            SlotTable altTable = AnimationTable.slotTables[altTableIndex];
            int centerX = Game.screenWidth / 2;
            int baseY = AnimationTable.originY + 50;
            int stepOrigin = 1;
            // Each layer is placed at the centre x plus its slot x offset plus the entry width,
            // and at baseY minus its slot y offset plus the entry height. Entries [0][k] of
            // Actor.slotIndices give entry index, x offset and y offset. Row and alt are drawn
            // first, so the body paints over them.
            SpriteDrawer.draw(g, rowTable.entries[Actor.slotIndices[0][1][0]].image, centerX + Actor.slotIndices[0][1][1] + rowTable.entries[Actor.slotIndices[0][1][0]].width, baseY - Actor.slotIndices[0][1][2] + rowTable.entries[Actor.slotIndices[0][1][0]].height, 0, 0);
            SpriteDrawer.draw(g, altTable.entries[Actor.slotIndices[0][2][0]].image, centerX + Actor.slotIndices[0][2][1] + altTable.entries[Actor.slotIndices[0][2][0]].width, baseY - Actor.slotIndices[0][2][2] + altTable.entries[Actor.slotIndices[0][2][0]].height, 0, 0);
            SpriteDrawer.draw(g, bodyTable.entries[Actor.slotIndices[0][0][0]].image, centerX + Actor.slotIndices[0][0][1] + bodyTable.entries[Actor.slotIndices[0][0][0]].width, baseY - Actor.slotIndices[0][0][2] + bodyTable.entries[Actor.slotIndices[0][0][0]].height, 0, 0);
            int stepSprites = 1;
            // Keypad mode only: two markers bracket the focused row at y = originY + 76 + row *
            // rowHeight. Rows after the first are raised 5 px.
            if (!Game.touchMode)
                for (int row = 0; row < EventIds.rowLabels.length; row++) {
                    if (subIndex == row) {
                        int yOffset = 0;
                        if (row > 0)
                            yOffset = -5;
                        // While frameCounter % 7 is 4 to 6, each marker shifts 1 px inward, which
                        // gives a small pulse.
                        SpriteDrawer.draw(g, 989, AnimationTable.originX + 10 + (Game.frameCounter % 7 <= 3 ? 0 : 1), (AnimationTable.originY + 76 + row * rowHeight) + yOffset, 2, Colors.highlight);
                        SpriteDrawer.draw(g, 989, (AnimationTable.originX + AnimationTable.width) - 15 - (Game.frameCounter % 7 <= 3 ? 0 : 1), (AnimationTable.originY + 76 + row * rowHeight) + yOffset, 0, Colors.highlight);
                    }
                }

            int stepCursors = 1;
            // In touch mode the fields are real buttons whose labels show the current class and
            // sub option. Otherwise plain boxes are drawn.
            if (Game.touchMode) {
                nameField.label = EventIds.classNames[sprIndex];
                nameField.draw(g);
                levelField.label = EventIds.subLabels[sprIndex][colIndex];
                levelField.draw(g);
            } else {
                UiDraw.drawIconBorderBox(nameField.x, nameField.y, nameField.width, nameField.height, g);
                // The focused box is filled with the mid colour and its border is drawn again over
                // the fill.
                if (subIndex == 1) {
                    g.setColor(UiDraw.colorMid);
                    g.fillRect(nameField.x, nameField.y, nameField.width, nameField.height);
                    UiDraw.drawIconBorderBox(nameField.x, nameField.y, nameField.width, nameField.height, g);
                }
                UiDraw.drawIconBorderBox(levelField.x, levelField.y, levelField.width, levelField.height, g);
                if (subIndex == 2) {
                    g.setColor(UiDraw.colorMid);
                    g.fillRect(levelField.x, levelField.y, levelField.width, levelField.height);
                    UiDraw.drawIconBorderBox(levelField.x, levelField.y, levelField.width, levelField.height, g);
                }
                Fonts.body.drawString(g, EventIds.classNames[sprIndex], AnimationTable.originX + 85, AnimationTable.originY + 66 + rowHeight * 1, 2);
                Fonts.body.drawString(g, EventIds.subLabels[sprIndex][colIndex], AnimationTable.originX + 85, AnimationTable.originY + 66 + rowHeight * 2, 2);
            }
            // Position and label are reapplied every frame so the sprite stays centred with its
            // current width.
            charSprite.x = (AnimationTable.originX + AnimationTable.width / 2) - (charSprite.width / 2);
            charSprite.y = AnimationTable.originY + 62;
            charSprite.label = EventIds.charTitle;
            charSprite.draw(g);
            super.render(g);
            g.setColor(0);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("CreateCharScr.paint(): ").append(i).toString());
            e.printStackTrace();
        }
    }

    public final void onEvent(int eventId, Object payload) {
        switch (eventId) {
            case 8001:
                // Back returns through the navigator when the selection screen is already enabled,
                // and otherwise enters that screen directly.
                if (CharSelectScreen.getInstance().enabled)
                    Game.navigator.goBack();
                else
                    CharSelectScreen.getInstance().enter();
                break;

            case 8000:
                // Sends the name, the class index and the resolved body table. For example,
                // sprIndex 0 with colIndex 1 sends 26.
                ActionSender.getInstance().sendCharCreate(charSprite.getName(), sprIndex, layoutTable[sprIndex][colIndex]);
                break;

            case 8002:
                // Tapping the class field focuses row 1 and steps the class backward. Because
                // focus was just set equal to subIndex, the check reduces to the wrap test, so 0
                // wraps to the last class.
                focus = 1;
                subIndex = 1;
                if (focus == subIndex && --sprIndex < 0) {
                    sprIndex = EventIds.classNames.length - 1;
                    break;
                }
                break;

            case 8003:
                focus = 2;
                subIndex = 2;
                // Tapping the sub option field steps it forward, wrapping past the last label back
                // to 0.
                if (focus == subIndex && ++colIndex > EventIds.subLabels[0].length - 1) {
                    colIndex = 0;
                    break;
                }
                break;
        }
    }
}
