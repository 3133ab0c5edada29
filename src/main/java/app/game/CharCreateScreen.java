/*
 * Runs the character creation screen: a name field, a race row and a per-race choice row, above a
 * preview built from three sprites. The race index and column index are static and shared by key
 * handling, touch actions and painting. Together they pick one cell of choiceTable, which is both
 * the previewed body sprite and the value sent to the server on create. handleSoftKeys moves
 * between rows 0 to 2 and steps their values, paint reads them each frame, and onAction handles
 * the four menu items by id.
 */
package app.game;

public final class CharCreateScreen extends LayoutMetrics implements Listener {

    /**
     * Builds the instance on the first call and returns that same one afterwards; the constructor
     * is public too, and all instances share the static fields.
     */
    public static CharCreateScreen getInstance() {
        if (CharCreateScreen.instance == null) {
            CharCreateScreen.instance = new CharCreateScreen();
        }
        return CharCreateScreen.instance;
    }

    private MenuItem raceButton;
    private MenuItem choiceButton;

    public CharCreateScreen() {
        // Screens exactly 128 wide get a fixed 128 by 120 panel at the top; any other width gets a
        // 170 by 190 panel, centred across and placed vertically as if it were 220 tall. Example:
        // a 240 by 320 screen gives panelX (240 - 170) / 2 = 35 and panelY (320 - 220) / 2 = 50.
        if (GameCanvas.screenWidth == 128) {
            ActorList.setSize(128, 120);
            ActorList.panelX = (GameCanvas.screenWidth - 128) / 2;
            ActorList.panelY = 0;
        } else {
            ActorList.setSize(170, 190);
            ActorList.panelX = (GameCanvas.screenWidth - 170) / 2;
            ActorList.panelY = (GameCanvas.screenHeight - 220) / 2;
        }
        raceIndex = 1;
        CharCreateScreen.charWidget = new ScrollMenu();
        CharCreateScreen.charWidget.title = Labels.titleText;
        CharCreateScreen.charWidget.width = 100;
        CharCreateScreen.charWidget.x = ActorList.panelX + 45;
        // This centring replaces the x set just above; paint recomputes x each frame, so the
        // narrower width set below for 128-wide screens is applied there.
        CharCreateScreen.charWidget.x = ActorList.panelX + ActorList.panelWidth / 2 - CharCreateScreen.charWidget.width / 2;
        CharCreateScreen.charWidget.y = ActorList.panelY + 62;
        if (GameCanvas.screenWidth == 128) {
            CharCreateScreen.charWidget.width = 60;
        }
        CharCreateScreen.charWidget.height = 26;
        CharCreateScreen.charWidget.hasBorder = true;
        CharCreateScreen.charWidget.scrollTo(0);
        CharCreateScreen.raceIndex = 1;
        CharCreateScreen.columnIndex = 0;
        // Create (8000) and Back (8001) are the soft keys; 8002 and 8003 are the on-screen race
        // and choice buttons, centred on buttonWidth at 100 and 140 px below the panel top.
        leftButton = new MenuItem(Labels.createText, this, 8000, null);
        centerButton = new MenuItem(Labels.backText, this, 8001, null);
        raceButton = new MenuItem("", this, 8002, null, ActorList.panelX + ActorList.panelWidth / 2 - LayoutMetrics.buttonWidth / 2, ActorList.panelY + 70 + 30);
        choiceButton = new MenuItem("", this, 8003, null, ActorList.panelX + ActorList.panelWidth / 2 - LayoutMetrics.buttonWidth / 2, ActorList.panelY + 70 + 70);
        // The right soft key starts as the name field's submit item, which matches the initial row
        // 0.
        rightButton = CharCreateScreen.charWidget.submit;
    }

    /**
     * Replaces the constructor's picks with a start race from the frame counter's parity (0 or 1)
     * and a column from frame % 4 (0 to 3), which stays inside the 2 by 4 choiceTable and the
     * two-entry side tables.
     */
    public final void enter() {
        raceIndex = GameCanvas.frame % 2;
        columnIndex = GameCanvas.frame % 4;
        super.enter();
    }

    public final void onKeyPressed(int keyCode) {
        // Key codes go only to the name field here; row and value changes are read from
        // GameCanvas.keys in handleSoftKeys.
        CharCreateScreen.charWidget.handleKey(keyCode);
    }

    public final void onPause() {
        // frameTicks counts up and wraps back to 100 once it passes three screen widths plus 100,
        // e.g. past 820 on a 240-wide screen.
        if (++ActorList.frameTicks > GameCanvas.screenWidth * 3 + 100) {
            ActorList.frameTicks = 100;
        }
        // On touch screens at least 320 wide, the three soft buttons are pinned 26 px above the
        // bottom edge, at offsets -160, -35 and +88 from the centre.
        if (GameCanvas.hasTouch && GameCanvas.screenWidth >= 320) {
            if (centerButton != null) {
                centerButton.x = GameCanvas.screenWidth / 2 - 160;
                centerButton.y = GameCanvas.screenHeight - 26;
            }
            if (leftButton != null) {
                leftButton.x = GameCanvas.screenWidth / 2 - 35;
                leftButton.y = GameCanvas.screenHeight - 26;
            }
            if (rightButton != null) {
                rightButton.x = GameCanvas.screenWidth / 2 + 88;
                rightButton.y = GameCanvas.screenHeight - 26;
            }
        }
        // The race and choice buttons are updated on every pause tick, whether the screen is
        // touch-driven or not.
        if (choiceButton != null) {
            choiceButton.update();
        }
        if (raceButton != null) {
            raceButton.update();
        }
    }

    public final void handleSoftKeys() {
        // keys[2] and keys[8] move rowIndex back and forward over Labels.menuRows, wrapping at
        // both ends; keys[4] and keys[6] then step the value of the selected row.
        if (GameCanvas.keys[2]) {
            if (--rowIndex < 0) {
                rowIndex = Labels.menuRows.length - 1;
            }
        }
        if (GameCanvas.keys[8]) {
            if (++rowIndex >= Labels.menuRows.length) {
                rowIndex = 0;
            }
        }
        // The name field ticks and owns the right soft key only while row 0 is selected.
        if (rowIndex == 0) {
            rightButton = CharCreateScreen.charWidget.submit;
            CharCreateScreen.charWidget.tick();
        }
        if (rowIndex == 1) {
            // race
            if (GameCanvas.keys[4]) {
                if (--CharCreateScreen.raceIndex < 0) {
                    CharCreateScreen.raceIndex = Labels.raceNames.length - 1;
                }
            }
            if (GameCanvas.keys[6]) {
                if (++CharCreateScreen.raceIndex > Labels.raceNames.length - 1) {
                    CharCreateScreen.raceIndex = 0;
                }
            }
            // The race row has no submit item, so the right soft key is removed; row 2 keeps
            // whatever right key the previous row left.
            rightButton = null;
        }
        if (rowIndex == 2) {
            if (GameCanvas.keys[4]) {
                if (--CharCreateScreen.columnIndex < 0) {
                    // The column wraps by the first race's choice count, whatever the race.
                    CharCreateScreen.columnIndex = Labels.choiceNames[0].length - 1;
                }
            }
            if (GameCanvas.keys[6]) {
                if (++CharCreateScreen.columnIndex > Labels.choiceNames[0].length - 1) {
                    CharCreateScreen.columnIndex = 0;
                }
            }
        }
        // A press inside the strip starting 65 px below the panel top, where the name field sits,
        // selects row 0.
        if (GameCanvas.pointerPressed && GameCanvas.pointerIn(ActorList.panelX + 5, ActorList.panelY + 65, ActorList.panelWidth - 5, menuBarHeight)) {
            rowIndex = 0;
        }
        super.handleSoftKeys();
        // The pointer is cleared after the base class has seen it, so one press is not handled
        // again on the next frame.
        GameCanvas.endUpdate();
        GameCanvas.clearPointer();
    }

    public final void paint(final GraphicsCanvas g2) {
        int stage = 0;
        try {
            GameCanvas.beginPaint(g2);
            UiRenderer.drawFrame(ActorList.panelX, ActorList.panelY, ActorList.panelWidth, ActorList.panelHeight, g2);
            int rowSpacing = 40;
            if (GameCanvas.screenWidth == 128) {
                rowSpacing = 20;
            }
            // The race picks a row of choiceTable and one entry of each side table, and the column
            // picks a cell in that row. Example: race 1, column 2 gives body 24 with side sprites
            // 0 and 1; race 0, column 0 gives body 11 with 9 and 10.
            final int bodyIndex = CharCreateScreen.choiceTable[CharCreateScreen.raceIndex][CharCreateScreen.columnIndex];
            final int leftIndex = CharCreateScreen.leftIndices[CharCreateScreen.raceIndex];
            final int rightIndex = CharCreateScreen.rightIndices[CharCreateScreen.raceIndex];
            final SlotArray bodySprite = ActorList.sprites[bodyIndex];
            final SlotArray leftSprite = ActorList.sprites[leftIndex];
            final SlotArray rightSprite = ActorList.sprites[rightIndex];
            final int centerX = GameCanvas.screenWidth / 2;
            final int baseY = ActorList.panelY + 50;
            // Each part is drawn at its entry in PlayerState.slotOffsets[0]: the first value is
            // the slot index, the second an x offset added to the centre, the third a y offset
            // subtracted from baseY. The slot's level and quality fields add a further x and y
            // shift. The body is drawn last, so it sits over the two side sprites.
            ImageCache.draw(g2, leftSprite.slots[PlayerState.slotOffsets[0][1][0]].id, centerX + PlayerState.slotOffsets[0][1][1] + leftSprite.slots[PlayerState.slotOffsets[0][1][0]].level, baseY - PlayerState.slotOffsets[0][1][2] + leftSprite.slots[PlayerState.slotOffsets[0][1][0]].quality, 0, 0);
            ImageCache.draw(g2, rightSprite.slots[PlayerState.slotOffsets[0][2][0]].id, centerX + PlayerState.slotOffsets[0][2][1] + rightSprite.slots[PlayerState.slotOffsets[0][2][0]].level, baseY - PlayerState.slotOffsets[0][2][2] + rightSprite.slots[PlayerState.slotOffsets[0][2][0]].quality, 0, 0);
            ImageCache.draw(g2, bodySprite.slots[PlayerState.slotOffsets[0][0][0]].id, centerX + PlayerState.slotOffsets[0][0][1] + bodySprite.slots[PlayerState.slotOffsets[0][0][0]].level, baseY - PlayerState.slotOffsets[0][0][2] + bodySprite.slots[PlayerState.slotOffsets[0][0][0]].quality, 0, 0);
            if (!GameCanvas.hasTouch) {
                for (int row = 0; row < Labels.menuRows.length; ++row) {
                    if (rowIndex == row) {
                        // Rows below the first are raised 5 px. The arrows shift 1 px on frames
                        // where frame % 7 is 4, 5 or 6.
                        final int rowShift = (row > 0) ? -5 : 0;
                        // The arrows sit 76 px below the panel top plus one rowSpacing per row;
                        // with 40 px spacing, row 2 lands at panelY + 76 + 80 - 5 = panelY + 151.
                        ImageCache.draw(g2, 989, ActorList.panelX + 10 + ((GameCanvas.frame % 7 > 3) ? 1 : 0), ActorList.panelY + 76 + row * rowSpacing + rowShift, 2, Palette.highlight);
                        ImageCache.draw(g2, 989, ActorList.panelX + ActorList.panelWidth - 15 - ((GameCanvas.frame % 7 > 3) ? 1 : 0), ActorList.panelY + 76 + row * rowSpacing + rowShift, 0, Palette.highlight);
                    }
                }
            }
            // Touch screens show the labels inside the tappable buttons; key-driven screens draw
            // plain frames and text, and fill the selected row's frame blue.
            if (GameCanvas.hasTouch) {
                raceButton.textId = Labels.raceNames[raceIndex];
                raceButton.draw(g2);
                choiceButton.textId = Labels.choiceNames[raceIndex][columnIndex];
                choiceButton.draw(g2);
            } else {
                UiRenderer.drawFrameHighlight(raceButton.x, raceButton.y, raceButton.width, raceButton.height, g2);
                if (CharCreateScreen.rowIndex == 1) {
                    g2.setColor(UiRenderer.colorBgBlue);
                    g2.fillRect(raceButton.x, raceButton.y, raceButton.width, raceButton.height);
                    // The frame is drawn again after the fill so that the fill does not cover its
                    // border.
                    UiRenderer.drawFrameHighlight(raceButton.x, raceButton.y, raceButton.width, raceButton.height, g2);
                }
                UiRenderer.drawFrameHighlight(choiceButton.x, choiceButton.y, choiceButton.width, choiceButton.height, g2);
                if (CharCreateScreen.rowIndex == 2) {
                    g2.setColor(UiRenderer.colorBgBlue);
                    g2.fillRect(choiceButton.x, choiceButton.y, choiceButton.width, choiceButton.height);
                    UiRenderer.drawFrameHighlight(choiceButton.x, choiceButton.y, choiceButton.width, choiceButton.height, g2);
                }
                // Names are centred at panelX + 85, one rowSpacing per row below panelY + 66.
                TextDrawer.smallFont.drawText(g2, Labels.raceNames[CharCreateScreen.raceIndex], ActorList.panelX + 85, ActorList.panelY + 66 + rowSpacing * 1, 2);
                TextDrawer.smallFont.drawText(g2, Labels.choiceNames[CharCreateScreen.raceIndex][CharCreateScreen.columnIndex], ActorList.panelX + 85, ActorList.panelY + 66 + rowSpacing * 2, 2);
            }
            // Recomputed each frame from the current panel position and widget width.
            charWidget.x = ActorList.panelX + ActorList.panelWidth / 2 - charWidget.width / 2;
            charWidget.y = ActorList.panelY + 62;
            charWidget.caption = Labels.titleText;
            charWidget.draw(g2);
            super.paint(g2);
            g2.setColor(0);
        }
        catch (Exception ex) {
            // Any failure while drawing is logged with the stage marker, and the rest of the frame
            // is skipped.
            System.out.println(new StringBuffer().append("CreateCharScr.paint(): ").append(stage).toString());
            ex.printStackTrace();
        }
    }

    public final void onAction(final int id, final Object data) {
        switch (id) {
            case 8000: 
                {
                    // Sends the typed name, the race index and the chosen choiceTable cell, which
                    // is the same value that picks the previewed body sprite.
                    ActionSender.getInstance().sendCreateCharacter(CharCreateScreen.charWidget.getText(), CharCreateScreen.raceIndex, CharCreateScreen.choiceTable[CharCreateScreen.raceIndex][CharCreateScreen.columnIndex]);
                    break;
                }
            case 8001: 
                {
                    // Without a character list held, Back goes to the login screen (toggle).
                    if (AudioManager.getInstance().musicEnabled) {
                        GameCanvas.screens.back();
                    } else {
                        AudioManager.getInstance().toggle();
                    }
                    break;
                }
            case 8002: 
                {
                    // focusedButton2 and rowIndex are both set to 1 just before the test. So a tap
                    // always selects the race row and steps the race back one, wrapping from 0 to
                    // the last race name.
                    focusedButton2 = 1;
                    CharCreateScreen.rowIndex = 1;
                    if (focusedButton2 == CharCreateScreen.rowIndex && --CharCreateScreen.raceIndex < 0) {
                        CharCreateScreen.raceIndex = Labels.raceNames.length - 1;
                        break;
                    }
                    break;
                }
            case 8003: 
                {
                    focusedButton2 = 2;
                    CharCreateScreen.rowIndex = 2;
                    // In the same way, a tap on the choice button selects row 2 and steps the
                    // column forward, wrapping past the last entry of choiceNames[0] back to 0.
                    if (focusedButton2 == CharCreateScreen.rowIndex && ++CharCreateScreen.columnIndex > Labels.choiceNames[0].length - 1) {
                        CharCreateScreen.columnIndex = 0;
                    }
                    break;
                }
        }
    }
    private static CharCreateScreen instance;
    private static ScrollMenu charWidget;
    private static int raceIndex;
    private static int columnIndex;
    private static int rowIndex;
    /**
     * Rows follow the race index and columns the choice index; each cell is a sprite index into
     * ActorList.sprites and also the value sent on create.
     */
    private static int[][] choiceTable = {{11, 26, 27, 28}, {2, 23, 24, 25}};
    private int focusedButton2 = 0;
    /**
     * Per-race sprite indices drawn on either side of the body in the preview.
     */
    private static int[] leftIndices = {9, 0};
    private static int[] rightIndices = {10, 1};
}
