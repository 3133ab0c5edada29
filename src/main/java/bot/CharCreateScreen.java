/*
 * Runs a character-creation screen whose chosen class row and variant column are static fields, so
 * every instance and later visits share the same selection. A cursor picks which control the keys
 * change: 0 is the preview panel, 1 the class row and 2 the variant column. handleSoftKeys moves
 * the cursor and indices from key flags, and render draws the layered sprite preview from those
 * indices. Touch buttons and soft keys report back through onEvent with action ids 8000 to 8003.
 * The start action passes the preview selection, the class row and the sprite id to
 * ActionDispatcher.
 */
package bot;

/**
 * Character creation screen.
 * Displays character sprite preview with class selector (row/col)
 * and action buttons for start/back.
 */
public final class CharCreateScreen extends Screen implements ActionListener {

    /**
     * Shared instance returned by getInstance; the public constructor can still build other
     * instances, and all of them share the static selection fields.
     */
    private static CharCreateScreen instance;

    /**
     * Builds the screen on the first call and returns that same object afterwards.
     */
    public static CharCreateScreen getInstance() {
        if (instance == null) {
            instance = new CharCreateScreen();
        }
        return instance;
    }

    // ── Character sprite IDs [row=class][col=variant] ──────────────────
    private static int[][] characterIds = {
        { 11, 26, 27, 28 },
        {  2, 23, 24, 25 }
    };

    // ── Extra sprite layer IDs per class ───────────────────────────────
    private static int[] firstIds  = { 9, 0 };
    /**
     * Indexed by rowIndex like firstIds, and render draws both layers behind the class sprite, so
     * each array needs one entry per row of characterIds.
     */
    private static int[] secondIds = { 10, 1 };

    // ── Selection state ────────────────────────────────────────────────
    private static int rowIndex = 0;              // class row (0-1)
    /**
     * Indexes both characterIds[rowIndex] and Resources.itemNames[rowIndex], but wraps against
     * itemNames[0].length, so every row of both tables must be at least that long.
     */
    private static int colIndex = 0;              // sub-class column (0-3)
    /**
     * handleSoftKeys wraps this over Resources.menuLabels.length, and render draws the selector
     * arrows beside the matching row.
     */
    private static int cursor = 0;                // vertical cursor

    // ── Preview panel ──────────────────────────────────────────────────
    private static CharPreview charPreview;

    // ── Touch buttons ──────────────────────────────────────────────────
    private Button rowButton;
    private Button colButton;
    /**
     * Set by the touch buttons in onEvent to the cursor value they select.
     */
    private int pressedId = 0;

    // ══════════════════════════════════════════════════════════════════

    public CharCreateScreen() {
        // A 128-wide screen gets a compact 128x120 view at the top. Other widths get a 170x190
        // view centered horizontally and vertically against a height of 220; e.g. 240x320 gives
        // origin (35, 50).
        if (GameState.screenWidth == 128) {
            GameCanvas.setSize(128, 120);
            GameCanvas.originX = (GameState.screenWidth - 128) / 2;
            GameCanvas.originY = 0;
        } else {
            GameCanvas.setSize(170, 190);
            GameCanvas.originX = (GameState.screenWidth - 170) / 2;
            GameCanvas.originY = (GameState.screenHeight - 220) / 2;
        }

        // Selection defaults to class row 1, variant 0, but onEnter later overwrites both from
        // frameTick.
        rowIndex = 1;
        charPreview = new CharPreview();
        charPreview.title = Resources.selectTitle;
        charPreview.width = 100;
        charPreview.x = GameCanvas.originX + 45;
        // Centers the preview using width 100, before the narrower 60 is applied on a 128-wide
        // screen.
        charPreview.x = GameCanvas.originX + GameCanvas.viewWidth / 2 - charPreview.width / 2;
        charPreview.y = GameCanvas.originY + 62;
        if (GameState.screenWidth == 128) {
            charPreview.width = 60;
        }
        charPreview.height = 26;
        charPreview.visible = true;
        charPreview.setSelected(0);
        rowIndex = 1;
        colIndex = 0;

        // These action ids must match the cases in onEvent: 8000 starts with the current choice,
        // 8001 goes back, and 8002 and 8003 are the row and column touch buttons.
        centerKey = new Button(Resources.startLabel, this, 8000, null);
        leftSoftKey = new Button(Resources.backLabel, this, 8001, null);

        // The row and column buttons sit 40 pixels apart below the preview. In keyboard mode
        // render uses only their bounds, to draw framed panels.
        rowButton = new Button("", this, 8002, null,
                GameCanvas.originX + GameCanvas.viewWidth / 2 - buttonWidth / 2,
                GameCanvas.originY + 70 + 30);
        colButton = new Button("", this, 8003, null,
                GameCanvas.originX + GameCanvas.viewWidth / 2 - buttonWidth / 2,
                GameCanvas.originY + 70 + 70);

        // The right soft key is borrowed from the preview panel; handleSoftKeys restores it when
        // cursor is 0 and clears it when cursor is 1.
        rightSoftKey = charPreview.actionButton;
    }

    @Override
    public final void onEnter() {
        // Picks the starting class and variant from the frame counter; e.g. frameTick 7 gives row
        // 1 and column 3. Both stay in range because the moduli match the two rows and four
        // columns of characterIds.
        rowIndex = GameState.frameTick % 2;
        colIndex = GameState.frameTick % 4;
        super.onEnter();
    }

    @Override
    public final void onKey(int key) {
        // Raw key presses go only to the preview panel; the cursor and selectors are driven by the
        // GameState.keys flags in handleSoftKeys.
        charPreview.handleKey(key);
    }

    @Override
    public final void onUpdate() {
        // Advances the shared frame counter and wraps it back to 100 once it passes three screen
        // widths plus 100, e.g. 1060 on a 320-wide screen.
        GameCanvas.frameCounter++;
        if (GameCanvas.frameCounter > GameState.screenWidth * 3 + 100) {
            GameCanvas.frameCounter = 100;
        }

        // On wide touch screens the three soft keys are placed every frame in a row 26 pixels
        // above the bottom edge, offset from the screen center.
        if (GameState.touch && GameState.screenWidth >= 320) {
            if (leftSoftKey != null) {
                leftSoftKey.x = GameState.screenWidth / 2 - 160;
                leftSoftKey.y = GameState.screenHeight - 26;
            }
            if (centerKey != null) {
                centerKey.x = GameState.screenWidth / 2 - 35;
                centerKey.y = GameState.screenHeight - 26;
            }
            if (rightSoftKey != null) {
                rightSoftKey.x = GameState.screenWidth / 2 + 88;
                rightSoftKey.y = GameState.screenHeight - 26;
            }
        }

        if (colButton != null)  colButton.update();
        if (rowButton != null)  rowButton.update();
    }

    @Override
    public final void handleSoftKeys() {
        // Key flag 2 moves the cursor back and key flag 8 moves it forward, wrapping at both ends
        // of Resources.menuLabels.
        if (GameState.keys[2]) {
            if (--cursor < 0) cursor = Resources.menuLabels.length - 1;
        }
        if (GameState.keys[8]) {
            if (++cursor >= Resources.menuLabels.length) cursor = 0;
        }
        // While the cursor is on the preview, its own button is the right soft key and next is
        // called on every pass.
        if (cursor == 0) {
            rightSoftKey = charPreview.actionButton;
            charPreview.next();
        }
        // Key flags 4 and 6 step the class row down or up, wrapping over Resources.categoryNames.
        // That list must have no more entries than characterIds has rows, since render indexes
        // characterIds with the same value.
        if (cursor == 1) {
            if (GameState.keys[4]) {
                if (--rowIndex < 0) rowIndex = Resources.categoryNames.length - 1;
            }
            if (GameState.keys[6]) {
                if (++rowIndex > Resources.categoryNames.length - 1) rowIndex = 0;
            }
            rightSoftKey = null;
        }
        // Same stepping for the variant column; the right soft key keeps whatever value it had
        // when the cursor arrived here.
        if (cursor == 2) {
            if (GameState.keys[4]) {
                if (--colIndex < 0) colIndex = Resources.itemNames[0].length - 1;
            }
            if (GameState.keys[6]) {
                if (++colIndex > Resources.itemNames[0].length - 1) colIndex = 0;
            }
        }
        // A tap released in the band just below the preview's top returns the cursor to the
        // preview.
        if (GameState.pointerReleased) {
            if (GameState.pointerIn(GameCanvas.originX + 5, GameCanvas.originY + 65,
                    GameCanvas.viewWidth - 5, barHeight)) {
                cursor = 0;
            }
        }
        // Key and touch flags are cleared after the base class has handled the soft keys, so each
        // press acts only once.
        super.handleSoftKeys();
        GameState.resetKeys();
        GameState.clearTouch();
    }

    @Override
    public final void render(Graphics k) {
        try {
            GameState.drawBackground(k);

            // Main panel border
            UiPainter.drawBorderBox(GameCanvas.originX, GameCanvas.originY,
                    GameCanvas.viewWidth, GameCanvas.viewHeight, k);

            // Selector row spacing
            int rowOffset = 40;
            // Vertical gap between selector rows: 40 pixels, or 20 on a 128-wide screen.
            if (GameState.screenWidth == 128) {
                rowOffset = 20;
            }

            // Current selections
            int activeClass  = characterIds[rowIndex][colIndex];
            // The two extra layers depend only on the class row, while the main sprite id depends
            // on both row and column.
            int activeFirst  = firstIds[rowIndex];
            int activeSecond = secondIds[rowIndex];

            // Load sprite sets
            SlotArray spr2 = GameCanvas.spriteSets[activeClass];
            // Sprite ids index GameCanvas.spriteSets directly; a missing set throws, and the catch
            // below ends the frame early.
            SlotArray spr3 = GameCanvas.spriteSets[activeFirst];
            SlotArray spr4 = GameCanvas.spriteSets[activeSecond];

            // Sprites are anchored at the horizontal screen center, 50 pixels below the view top.
            // Each layer adds x from avatarParts[0][n][1], is raised by [n][2], and adds the
            // offsets of the slot chosen by [n][0].
            int drawX = GameState.screenWidth / 2;
            int drawY = GameCanvas.originY + 50;

            // Draw second/third sprites (behind)
            Painter.drawSprite(k,
                    (spr3.slots[Player.avatarParts[0][1][0]].image),
                    drawX + Player.avatarParts[0][1][1] + spr3.slots[Player.avatarParts[0][1][0]].offsetX,
                    drawY - Player.avatarParts[0][1][2] + spr3.slots[Player.avatarParts[0][1][0]].offsetY,
                    0, 0);
            // Layers are drawn first, second, then class sprite, so each later layer covers the
            // earlier ones.
            Painter.drawSprite(k,
                    (spr4.slots[Player.avatarParts[0][2][0]].image),
                    drawX + Player.avatarParts[0][2][1] + spr4.slots[Player.avatarParts[0][2][0]].offsetX,
                    drawY - Player.avatarParts[0][2][2] + spr4.slots[Player.avatarParts[0][2][0]].offsetY,
                    0, 0);

            // Draw class sprite (front)
            Painter.drawSprite(k,
                    (spr2.slots[Player.avatarParts[0][0][0]].image),
                    drawX + Player.avatarParts[0][0][1] + spr2.slots[Player.avatarParts[0][0][0]].offsetX,
                    drawY - Player.avatarParts[0][0][2] + spr2.slots[Player.avatarParts[0][0][0]].offsetY,
                    0, 0);

            // Keyboard cursor
            if (!GameState.touch) {
                // Draws left and right selector frames beside the cursor row. They move 1 pixel
                // inward when frameTick mod 7 is above 3, and rows after the first are raised 5
                // pixels; e.g. cursor 2 with rowOffset 40 gives y = originY + 151.
                for (int rowOff = 0; rowOff < Resources.menuLabels.length; rowOff++) {
                    if (cursor == rowOff) {
                        int rowShift = rowOff > 0 ? -5 : 0;
                        Painter.drawFrame(k, 989,
                                GameCanvas.originX + 10 + ((GameState.frameTick % 7 > 3) ? 1 : 0),
                                GameCanvas.originY + 76 + rowOff * rowOffset + rowShift, 2,
                                ImageSet.selector);
                        Painter.drawFrame(k, 989,
                                GameCanvas.originX + GameCanvas.viewWidth - 15
                                        - ((GameState.frameTick % 7 > 3) ? 1 : 0),
                                GameCanvas.originY + 76 + rowOff * rowOffset + rowShift, 0,
                                ImageSet.selector);
                    }
                }
            }

            // Touch mode buttons
            if (GameState.touch) {
                // Touch mode puts the current names on the buttons. itemNames is indexed by row as
                // well as column, so each category has its own variant names.
                rowButton.label = Resources.categoryNames[rowIndex];
                rowButton.draw(k);
                colButton.label = Resources.itemNames[rowIndex][colIndex];
                colButton.draw(k);
            } else {
                // Keyboard mode — styled panels
                UiPainter.drawBorderBoxAccent(rowButton.x, rowButton.y, rowButton.width, rowButton.height, k);
                // The focused panel is refilled and re-bordered over the plain border drawn first,
                // which highlights it.
                if (cursor == 1) {
                    k.setColor(UiPainter.colorPanel);
                    k.fillRect(rowButton.x, rowButton.y, rowButton.width, rowButton.height);
                    UiPainter.drawBorderBoxAccent(rowButton.x, rowButton.y, rowButton.width, rowButton.height, k);
                }
                UiPainter.drawBorderBoxAccent(colButton.x, colButton.y, colButton.width, colButton.height, k);
                if (cursor == 2) {
                    k.setColor(UiPainter.colorPanel);
                    k.fillRect(colButton.x, colButton.y, colButton.width, colButton.height);
                    UiPainter.drawBorderBoxAccent(colButton.x, colButton.y, colButton.width, colButton.height, k);
                }
                // Names are drawn centered at originX + 85 on rows one and two of the rowOffset
                // grid.
                Font.bodyFont.drawString(k,
                        Resources.categoryNames[rowIndex], GameCanvas.originX + 85,
                        GameCanvas.originY + 66 + rowOffset * 1, 2);
                Font.bodyFont.drawString(k,
                        Resources.itemNames[rowIndex][colIndex], GameCanvas.originX + 85,
                        GameCanvas.originY + 66 + rowOffset * 2, 2);
            }

            // Draw character preview panel (reuse)
            charPreview.x = GameCanvas.originX + GameCanvas.viewWidth / 2 - charPreview.width / 2;
            // Position is recomputed every frame from the current width, which also re-centers the
            // panel after its width is changed on a 128-wide screen.
            charPreview.y = GameCanvas.originY + 62;
            charPreview.subtitle = Resources.selectTitle;
            charPreview.draw(k);

            super.render(k);
            k.setColor(0);
        } catch (Exception ex) {
            // Any exception while drawing ends the frame early; it is printed and not rethrown.
            System.out.println("CreateCharScr.paint(): " + 0);
            ex.printStackTrace();
        }
    }

    @Override
    public final void onEvent(int actionId, Object data) {
        switch (actionId) {
            // Start sends the preview's selected id, the class row and the main sprite id of the
            // chosen class and variant.
            case 8000:
                // Start button pressed — confirm character
                ActionDispatcher.getInstance().selectCharacter(charPreview.getSelectedId(), rowIndex, characterIds[rowIndex][colIndex]);
                break;

            // Back moves to the next screen if character info is already loaded; otherwise it only
            // asks for it to load.
            case 8001:
                // Back button pressed
                if (CharacterInfo.getInstance().loaded) {
                    GameState.screenManager.showNext();
                } else {
                    CharacterInfo.getInstance().load();
                }
                break;

            case 8002:
                // Row touch button
                pressedId = 1;
                // A row tap focuses the row and steps it back one class, wrapping to the last
                // category.
                cursor = 1;
                if (pressedId == cursor) {
                    if (--rowIndex < 0) {
                        rowIndex = Resources.categoryNames.length - 1;
                    }
                }
                break;

            case 8003:
                // Column touch button
                pressedId = 2;
                // A column tap focuses the column and steps it forward one variant, wrapping to 0.
                cursor = 2;
                if (pressedId == cursor) {
                    if (++colIndex > Resources.itemNames[0].length - 1) {
                        colIndex = 0;
                    }
                }
                break;

            default:
                break;
        }
    }
}
