/*
 * Runs the character-creation screen, where a Cursor widget (charSprite), a row choice and a
 * column choice drive a preview made of three layered sprites. The constructor lays out the panel
 * and buttons, and enter picks a starting row and column from the frame counter. Each frame,
 * handleInput moves focus through selectedItem and changes rowIndex or colIndex, and render draws
 * the preview and captions from those same static indexes. onAction handles the buttons: 8000
 * passes the pick to ActionSender.sendCreateChar, 8001 goes back, and 8002/8003 are touch buttons
 * that cycle the row and column.
 */
package game.core;

public final class CreateCharScreen extends GameScreen implements Listener {
    /**
     * Returned by getInstance; the constructor is public, and every construction rewrites the
     * static fields below.
     */
    private static CreateCharScreen instance;
    private static Cursor charSprite;
    /**
     * Selects the row of optionIds and indexes rowIds and rowKeys; its wrap in handleInput and
     * onAction counts Resources.rowOptions.length entries.
     */
    private static int rowIndex;
    /**
     * Selects the column of optionIds, which has four per row; it wraps using
     * Resources.optionValues[0].length.
     */
    private static int colIndex;
    /**
     * Focused item: 0 is charSprite, 1 the row choice and 2 the column choice; it wraps over
     * Resources.rowTitles.length.
     */
    private static int selectedItem;
    /**
     * Sprite-set ids for the top preview layer, by [rowIndex][colIndex]; e.g. row 1, column 2
     * gives set 24.
     */
    private static int[][] optionIds = {{11, 26, 27, 28}, {2, 23, 24, 25}};
    /**
     * Per-row sprite-set id for the layer drawn first (row 0 gives 9, row 1 gives 0).
     */
    private static int[] rowIds = {9, 0};
    /**
     * Per-row sprite-set id for the middle preview layer.
     */
    private static int[] rowKeys = {10, 1};
    /**
     * Touch button 8002 for the row choice; render sets its caption every frame.
     */
    private Button leftButton3;
    private Button rightButton3;
    /**
     * Set in onAction to the item that a touch button focuses.
     */
    private int actionState = 0;

    /**
     * Creates the screen on the first call and returns that same screen afterwards.
     */
    public static CreateCharScreen getInstance() {
        if (instance == null) {
            instance = new CreateCharScreen();
        }
        return instance;
    }

    public CreateCharScreen() {
        // A 128-pixel-wide screen gets a 128x120 panel at the top; larger screens get 170x190,
        // centred as if it were 220 high.
        if (GameState.screenWidth == 128) {
            GameState2.setSize(128, 120);
            GameState2.panelX = (GameState.screenWidth - 128) / 2;
            GameState2.panelY = 0;
        } else {
            GameState2.setSize(170, 190);
            GameState2.panelX = (GameState.screenWidth - 170) / 2;
            GameState2.panelY = (GameState.screenHeight - 220) / 2;
        }
        rowIndex = 1;
        (charSprite = new Cursor()).title = Resources.charTitle;
        charSprite.width = 100;
        charSprite.x = (GameState2.panelX + 45);
        // Centres charSprite in the panel. render recomputes this every frame, so the narrower
        // width set below for 128-wide screens only takes effect there.
        charSprite.x = GameState2.panelX + GameState2.panelWidth / 2 - charSprite.width / 2;
        charSprite.y = GameState2.panelY + 62;
        if (GameState.screenWidth == 128) {
            charSprite.width = 60;
        }
        charSprite.rowHeight = 26;
        charSprite.visible = true;
        charSprite.setIndex(0);
        rowIndex = 1;
        colIndex = 0;
        // Both soft buttons report to onAction: 8000 confirms and 8001 goes back.
        super.rightButton = new Button(Resources.createLabel, this, 8000, null);
        super.leftButton = new Button(Resources.backLabel, this, 8001, null);
        // Row and column buttons, centred 100 and 140 px below the panel top; on key-driven
        // devices render draws them as plain boxes.
        this.leftButton3 = new Button("", this, 8002, null, GameState2.panelX + GameState2.panelWidth / 2 - GameScreen.buttonWidth / 2, GameState2.panelY + 70 + 30);
        this.rightButton3 = new Button("", this, 8003, null, GameState2.panelX + GameState2.panelWidth / 2 - GameScreen.buttonWidth / 2, GameState2.panelY + 70 + 70);
        // The centre soft button stays charSprite's confirm button until handleInput changes it.
        centerButton = charSprite.confirmButton;
    }

    public final void enter() {
        // Picks a starting preview from the frame counter; e.g. frameTick 7 gives row 1, column 3,
        // which stays inside the 2x4 optionIds table.
        rowIndex = GameState.frameTick % 2;
        colIndex = GameState.frameTick % 4;
        super.enter();
    }

    public final void onKey(int key) {
        // Every key goes straight to charSprite, whatever item has focus.
        charSprite.onKey(key);
    }

    public final void onShow() {
        // Advances the shared animation counter and sets it back to 100 once it passes
        // screenWidth*3+100, e.g. after 820 on a 240-wide screen.
        if (++GameState2.animTick > GameState.screenWidth * 3 + 100) {
            GameState2.animTick = 100;
        }
        if (GameState.touchScreen) {
            // On touch screens at least 320 wide, the three soft buttons share one row 26 px above
            // the bottom edge, at -160, -35 and +88 from the centre.
            if (GameState.screenWidth >= 320) {
                if (super.leftButton != null) {
                    super.leftButton.x = GameState.screenWidth / 2 - 160;
                    super.leftButton.y = GameState.screenHeight - 26;
                }
                if (super.rightButton != null) {
                    super.rightButton.x = GameState.screenWidth / 2 - 35;
                    super.rightButton.y = GameState.screenHeight - 26;
                }
                if (centerButton != null) {
                    centerButton.x = GameState.screenWidth / 2 + 88;
                    centerButton.y = GameState.screenHeight - 26;
                }
            }
        }


        // Updates the two option buttons every frame; they were built with this screen as listener
        // and ids 8002 and 8003.
        if (this.rightButton3 != null) {
            this.rightButton3.update();
        }
        if (this.leftButton3 != null) {
            this.leftButton3.update();
        }
    }

    public final void handleInput() {
        // Two keys move focus back and forward through the items, wrapping at both ends; e.g.
        // stepping back from 0 lands on the last item.
        if (GameState.keysDown[2] && --selectedItem < 0) {
            selectedItem = Resources.rowTitles.length - 1;
        }
        if (GameState.keysDown[8] && ++selectedItem >= Resources.rowTitles.length) {
            selectedItem = 0;
        }
        // With focus on item 0, input goes to charSprite and its confirm button becomes the centre
        // button again.
        if (selectedItem == 0) {
            centerButton = charSprite.confirmButton;
            charSprite.handleInput();
        }
        if (selectedItem == 1) {
            // With focus on item 1, keysDown[4] and keysDown[6] cycle rowIndex with wrap, and the
            // centre button is removed.
            if (GameState.keysDown[4] && --rowIndex < 0) {
                rowIndex = Resources.rowOptions.length - 1;
            }
            if (GameState.keysDown[6] && ++rowIndex > Resources.rowOptions.length - 1) {
                rowIndex = 0;
            }
            centerButton = null;
        }
        if (selectedItem == 2) {
            // With focus on item 2, the same keys cycle colIndex; centerButton keeps whatever it
            // held.
            if (GameState.keysDown[4] && --colIndex < 0) {
                colIndex = Resources.optionValues[0].length - 1;
            }
            if (GameState.keysDown[6] && ++colIndex > Resources.optionValues[0].length - 1) {
                colIndex = 0;
            }
        }
        // A press in the strip starting at panelY+65 returns focus to item 0.
        if (GameState.pointerPressed && GameState.hitTest(GameState2.panelX + 5, GameState2.panelY + 65, GameState2.panelWidth - 5, GameScreen.titleWidth)) {
            selectedItem = 0;
        }
        // The base class reads input before endFrame and clearInput; those two run last, after
        // every check above has read this frame's input.
        super.handleInput();
        GameState.endFrame();
        GameState.clearInput();
    }

    public final void render(Graphics g) {
        int step = 0;

        try {
            GameState.drawBackground(g);
            int one = 1;
            UiDrawer.drawBox(GameState2.panelX, GameState2.panelY, GameState2.panelWidth, GameState2.panelHeight, g);
            int rowHeight = 40;
            if (GameState.screenWidth == 128) {
                rowHeight = 20;
            }

            int two = 1;
            // Picks three sprite sets from the current choice; e.g. row 0, column 2 gives set 27
            // on top, with sets 9 and 10 beneath it.
            int setIndex0 = optionIds[rowIndex][colIndex];
            int setIndex1 = rowIds[rowIndex];
            int setIndex2 = rowKeys[rowIndex];
            int seven = 1;
            SlotArray set0 = GameState2.spriteSets[setIndex0];
            SlotArray set1 = GameState2.spriteSets[setIndex1];
            SlotArray set2 = GameState2.spriteSets[setIndex2];
            int centerX = GameState.screenWidth / 2;
            int baseY = GameState2.panelY + 50;
            int ten = 1;
            // For each layer, Player.layout[0][k] gives the slot, the x offset and the y offset,
            // and the slot adds its own offsets, around the screen centre and panelY+50. set0 is
            // drawn last so it sits on top.
            Sprites.draw(g, set1.slots[Player.layout[0][1][0]].image, centerX + Player.layout[0][1][1] + set1.slots[Player.layout[0][1][0]].offsetX, baseY - Player.layout[0][1][2] + set1.slots[Player.layout[0][1][0]].offsetY, 0, 0);
            Sprites.draw(g, set2.slots[Player.layout[0][2][0]].image, centerX + Player.layout[0][2][1] + set2.slots[Player.layout[0][2][0]].offsetX, baseY - Player.layout[0][2][2] + set2.slots[Player.layout[0][2][0]].offsetY, 0, 0);
            Sprites.draw(g, set0.slots[Player.layout[0][0][0]].image, centerX + Player.layout[0][0][1] + set0.slots[Player.layout[0][0][0]].offsetX, baseY - Player.layout[0][0][2] + set0.slots[Player.layout[0][0][0]].offsetY, 0, 0);
            int eleven = 1;
            // Key-driven devices mark the focused row with a sprite on each side. The sprites
            // shift 1 px when frameTick%7 is 4 to 6, and rows after the first are raised 5 px.
            if (!GameState.touchScreen) {
                for (int row = 0; row < Resources.rowTitles.length; row++) {
                    if (selectedItem == row) {
                        int yOffset = row > 0 ? -5 : 0;
                        Sprites.draw(g, 989, GameState2.panelX + 10 + (GameState.frameTick % 7 > 3 ? 1 : 0), GameState2.panelY + 76 + row * rowHeight + yOffset, 2, Palette.highlight);
                        Sprites.draw(g, 989, GameState2.panelX + GameState2.panelWidth - 15 - (GameState.frameTick % 7 > 3 ? 1 : 0), GameState2.panelY + 76 + row * rowHeight + yOffset, 0, Palette.highlight);
                    }
                }
            }
            int six = 1;
            // Touch devices show the current row and column names as button captions. Other
            // devices draw boxes at the same button positions, filled dark when focused, with the
            // text at rowHeight and 2*rowHeight below panelY+66.
            if (GameState.touchScreen) {
                this.leftButton3.caption = Resources.rowOptions[rowIndex];
                this.leftButton3.draw(g);
                this.rightButton3.caption = Resources.optionValues[rowIndex][colIndex];
                this.rightButton3.draw(g);
            } else {
                UiDrawer.drawBoxOutline(this.leftButton3.x, this.leftButton3.y, this.leftButton3.width, this.leftButton3.height, g);
                if (selectedItem == 1) {
                    g.setColor(UiDrawer.colorTabDark);
                    g.fillRect(this.leftButton3.x, this.leftButton3.y, this.leftButton3.width, this.leftButton3.height);
                    UiDrawer.drawBoxOutline(this.leftButton3.x, this.leftButton3.y, this.leftButton3.width, this.leftButton3.height, g);
                }
                UiDrawer.drawBoxOutline(this.rightButton3.x, this.rightButton3.y, this.rightButton3.width, this.rightButton3.height, g);
                if (selectedItem == 2) {
                    g.setColor(UiDrawer.colorTabDark);
                    g.fillRect(this.rightButton3.x, this.rightButton3.y, this.rightButton3.width, this.rightButton3.height);
                    UiDrawer.drawBoxOutline(this.rightButton3.x, this.rightButton3.y, this.rightButton3.width, this.rightButton3.height, g);
                }
                TextRenderer.font.drawText(g, Resources.rowOptions[rowIndex], GameState2.panelX + 85, GameState2.panelY + 66 + rowHeight * 1, 2);
                TextRenderer.font.drawText(g, Resources.optionValues[rowIndex][colIndex], GameState2.panelX + 85, GameState2.panelY + 66 + rowHeight * 2, 2);
            }
            // Re-centred every frame with charSprite's current width.
            charSprite.x = GameState2.panelX + GameState2.panelWidth / 2 - charSprite.width / 2;
            charSprite.y = GameState2.panelY + 62;
            charSprite.subtitle = Resources.charTitle;
            charSprite.draw(g);
            super.render(g);
            g.setColor(0);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("CreateCharScr.paint(): ").append(step).toString());
            ex.printStackTrace();
        }
    }

    public final void onAction(int id, Object o) {
        switch (id) {
            case 8000:
                // Sends charSprite's selection, the row, and the same optionIds id that render
                // previews.
                ActionSender.getInstance().sendCreateChar(charSprite.getSelected(), rowIndex, optionIds[rowIndex][colIndex]);
                break;
            case 8001:
                // The first back press shows the dialog; pressing back again while it is open
                // returns to the main menu.
                if (Dialog.getInstance().open) {
                    GameState.mainMenu.show();
                } else {
                    Dialog.getInstance().show();
                }
                break;
            case 8002:
                // Row button: focuses item 1 and steps rowIndex back, wrapping from 0 to
                // rowOptions.length-1.
                actionState = 1;
                selectedItem = 1;
                if (actionState == selectedItem) {
                    if (--rowIndex < 0) {
                        rowIndex = Resources.rowOptions.length - 1;
                    }
                }
                break;
            case 8003:
                // Column button: focuses item 2 and steps colIndex forward, wrapping from the last
                // column to 0.
                actionState = 2;
                selectedItem = 2;
                if (actionState == selectedItem) {
                    if (++colIndex > Resources.optionValues[0].length - 1) {
                        colIndex = 0;
                    }
                }
                break;
        }
    }
}
