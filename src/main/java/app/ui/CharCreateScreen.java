/*
 * Runs the character creation screen: the player picks a race and a class, sees the matching
 * sprites, and picks an entry in a scroll menu, then confirms to send a create request. Three rows
 * share the static menuIndex: row 0 passes input to charMenu, and rows 1 and 2 cycle raceIndex and
 * classIndex. paint and onEvent read the same statics. The race and class pair becomes a
 * combination id through choiceTable, which both paint (for the sprite set) and the confirm event
 * (for the request) use, so both indexes must stay inside its 2 by 4 shape.
 */
package app.ui;

public final class CharCreateScreen extends Screen implements Listener
{
    /**
     * Single shared instance, created lazily by getInstance. The public constructor can still make
     * others, and each one rebuilds the static charMenu.
     */
    private static CharCreateScreen instance = null;
    private static ScrollMenu charMenu;
    private static int raceIndex = 0;
    private static int classIndex = 0;
    private static int menuIndex = 0;

    /**
     * Combination ids indexed as [raceIndex][classIndex]; for race 1 and class 2 the value is 24.
     * Its row and column counts bound the valid race and class indexes.
     */
    private static int[][] choiceTable = new int[][] { { 11, 26, 27, 28 }, {2, 23,24,25}};

    /**
     * Image set ids per race index: raceIds gives the race sprite set, and classIds, also indexed
     * by race in paint, gives the class sprite set.
     */
    private static int[] raceIds = new int[]{ 9,0};
    private static int[] classIds = new int[]{ 10,1};

    private SmsCallback raceButton;
    private SmsCallback classButton;
    /**
     * Set by the race and class button events just before they compare it with menuIndex.
     */
    private int lastChoice =0;

    public static CharCreateScreen getInstance()
    {
        if (instance == null)
        {
            instance = new CharCreateScreen();
        }
        return instance;
    }

    public CharCreateScreen()
    {
        // Screens 128 pixels wide get a 128 by 120 view at the top. Other screens get a 170 by 190
        // view centered horizontally, with the vertical offset computed from a 220-pixel height;
        // on a 240 by 320 screen that gives viewX 35 and viewY 50.
        if (Game.screenWidth == 128)
        {
            GameState.setViewSize(128, 120);
            GameState.viewX = (Game.screenWidth - 128) / 2;
            GameState.viewY = 0;
        }
        else
        {
            GameState.setViewSize(170, 190);
            GameState.viewX = (Game.screenWidth - 170) / 2;
            GameState.viewY = ((Game.screenHeight - 220) / 2);
        }

        raceIndex = 1;

        charMenu = new ScrollMenu();
        charMenu.title = Labels.title;
        charMenu.width = 100;
        charMenu.x = GameState.viewX + 45;
        // Recomputes x to center the 100-pixel menu in the view, replacing the value above; with
        // viewX 35 and view width 170 this gives 35 + 85 - 50 = 70. The width is narrowed to 60
        // afterwards on small screens, and paint centers the menu again each frame.
        charMenu.x = ((GameState.viewX + GameState.viewWidth / 2) - charMenu.width / 2);
        charMenu.y = GameState.viewY + 62;

        if (Game.screenWidth == 128)
        {
            charMenu.width = 60;
        }
        charMenu.height = 26;
        charMenu.visible = true;
        charMenu.setSelected(0);

        raceIndex = 1;
        classIndex = 0;

        // Event codes 8000 to 8003 come back to onEvent as confirm, back, race button and class
        // button. The race and class buttons sit 100 and 140 pixels below the view top, centered
        // using the base class soft key width.
        centerKey = new SmsCallback(Labels.confirmLabel, this, 8000, null);
        leftSoftKey = new SmsCallback(Labels.backLabel, this, 8001, null);
        raceButton = new SmsCallback("", this, 8002, null, GameState.viewX + GameState.viewWidth / 2 - softKeyWidth / 2, GameState.viewY + 70 + 30);
        classButton = new SmsCallback("", this, 8003, null, (GameState.viewX + GameState.viewWidth / 2) - softKeyWidth / 2, GameState.viewY + 70 + 70);

        // The menu's own soft key serves as the right soft key while row 0 is active; handleInput
        // swaps it in and out by row.
        rightSoftKey = charMenu.softKey;
    }

    public final void activate()
    {
        // Seeds the choices from the frame counter, giving a race of 0 or 1 and a class of 0 to 3,
        // which stays inside choiceTable's shape.
        raceIndex = (Game.frameCount % 2);
        classIndex = (Game.frameCount % 4);
        super.activate();
    }

    public final void handleKey(int keyCode)
    {
        charMenu.handleKey(keyCode);
    }

    public final void tick()
    {
       // Shared counter that runs up to three screen widths plus 100 and then restarts at 100; on
       // a 240-pixel screen it cycles between 100 and 820.
       ++GameState.tickCounter;
       if (GameState.tickCounter > Game.screenWidth * 3 + 100)
          GameState.tickCounter = 100;

        // On wide touch screens the three soft keys are pinned 26 pixels above the bottom edge at
        // fixed offsets from the horizontal center. This runs every tick, so a change in screen
        // size is picked up.
        if (Game.touchScreen && Game.screenWidth >= 320)
        {
            if (leftSoftKey != null)
            {
                leftSoftKey.x = Game.screenWidth / 2 - 160;
                leftSoftKey.y = Game.screenHeight - 26;
            }
            if (centerKey != null)
            {
                centerKey.x = Game.screenWidth / 2 - 35;
                centerKey.y = Game.screenHeight - 26;
            }
            if (rightSoftKey != null)
            {
                rightSoftKey.x = Game.screenWidth / 2 + 88;
                rightSoftKey.y = Game.screenHeight - 26;
            }
        }

        if (classButton != null)
        {
            classButton.tick();
        }
        if (raceButton != null)
        {
            raceButton.tick();
        }
    }

    public final void handleInput()
    {
        // Key 2 moves to the previous row and key 8 to the next, wrapping around the menuItems
        // count.
        if (Game.keys[2])
        {
            menuIndex -= 1;
            if (menuIndex < 0)
            {
                menuIndex = Labels.menuItems.length - 1;
            }
        }

        if (Game.keys[8])
        {
            menuIndex += 1;
            if (menuIndex >= Labels.menuItems.length)
            {
                menuIndex = 0;
            }
        }

        // Only row 0 passes input to the scroll menu and restores its soft key; row 1 removes the
        // right soft key.
        if (menuIndex == 0)
        {
            rightSoftKey = charMenu.softKey;
            charMenu.handleInput();
        }

        if (menuIndex == 1)
        {
            // Keys 4 and 6 step the race down or up, wrapping at both ends of raceNames.
            if (Game.keys[4])
            {
                raceIndex -= 1;
                if (raceIndex < 0)
                {
                    raceIndex = Labels.raceNames.length - 1;
                }
            }

            if (Game.keys[6])
            {
                raceIndex += 1;
                if (raceIndex > Labels.raceNames.length - 1)
                {
                    raceIndex = 0;
                }
            }

            rightSoftKey = null;
        }

        if (menuIndex == 2)
        {
            // The class range comes from the first race's list in classNames, whichever race is
            // selected.
            if (Game.keys[4])
            {
                classIndex -= 1;
                if (classIndex < 0)
                {
                    classIndex = Labels.classNames[0].length - 1;
                }
            }

            if (Game.keys[6])
            {
                classIndex += 1;
                if (classIndex > Labels.classNames[0].length - 1)
                {
                    classIndex = 0;
                }
            }
        }

        // A pointer release over the band 65 pixels below the view top, one rowHeight tall,
        // selects the menu row.
        if (Game.pointerReleased)
        {
            if (Game.hitTest(GameState.viewX + 5, GameState.viewY + 65, GameState.viewWidth - 5, rowHeight))
            {
                menuIndex = 0;
            }
        }
        // The base class sees the input first. Only then are pointer and key state cleared, so
        // each press is handled within one call.
        super.handleInput();

        Game.resetPointer();
        Game.consumeInput();
    }

    public final void paint(Graphics g) {
        int stage = 0;
        // All drawing sits inside one try. Any exception, such as an index outside the sprite or
        // name tables, is logged with the stage value, and the rest of that frame's drawing is
        // skipped.
        try
        {
            // ----- Background and main frame -----
            int drawY = 0;
            Game.renderBackdrop(g);
            UiPainter.drawFrame(GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight, g);

            // Spacing between list rows
            int rowY = 40;
            // Row pitch is 40 pixels, or 20 on 128-pixel-wide screens; it places the arrows and
            // the non-touch labels.
            if (Game.screenWidth == 128)
            {
                rowY = 20;
            }

            // ----- Select current class / race and their sprite frames -----
            drawY = 1;
            // With race 1 and class 2 this picks image set 24 for the combination, 0 for the race
            // and 1 for the class.
            int idx = choiceTable[raceIndex][classIndex];
            int raceFrameIndex = raceIds[raceIndex];
            int classFrameIndex = classIds[raceIndex];

            int octPhase = 1;
            RoleFrames raceFrame = GameState.imageSets[raceFrameIndex];
            RoleFrames classFrame = GameState.imageSets[classFrameIndex];
            RoleFrames choiceFrame = GameState.imageSets[idx];

            int centerX = Game.screenWidth / 2;
            int baseY = GameState.viewY + 50;

            // Draw race sprite
            int spriteSlotIndex =  GameCharacter.spriteIndex[0][1][0];
            // Each sprite uses the slot given by GameCharacter.spriteIndex[0][n][0]. It is placed
            // at the screen center plus that entry's x value and the slot's own offset, and raised
            // by the entry's y value from a base 50 pixels below the view top.
            SpriteRenderer.draw(g,
                    raceFrame.slots[spriteSlotIndex].image,
                    centerX + GameCharacter.spriteIndex[0][1][1] + raceFrame.slots[spriteSlotIndex].offsetX,
                    baseY - GameCharacter.spriteIndex[0][1][2] +  raceFrame.slots[spriteSlotIndex].offsetY,
                    0, 0);

            // Draw class sprite
            spriteSlotIndex =  GameCharacter.spriteIndex[0][2][0];
            SpriteRenderer.draw(g,
                    classFrame.slots[spriteSlotIndex].image,
                    centerX + GameCharacter.spriteIndex[0][2][1] + classFrame.slots[spriteSlotIndex].offsetX,
                    baseY - GameCharacter.spriteIndex[0][2][2] + classFrame.slots[spriteSlotIndex].offsetY,
                    0, 0);

            // Draw sprite of the chosen race/class combination
            spriteSlotIndex =  GameCharacter.spriteIndex[0][0][0];

            // Drawn last, so the combination sprite lies on top of the race and class sprites.
            SpriteRenderer.draw(g,
                    choiceFrame.slots[spriteSlotIndex].image,
                    centerX + GameCharacter.spriteIndex[0][0][1] + choiceFrame.slots[spriteSlotIndex].offsetX,
                    baseY - GameCharacter.spriteIndex[0][0][2] + choiceFrame.slots[spriteSlotIndex].offsetY,
                    0, 0);

            // ----- Arrows beside the selected row (non-touch) -----
            drawY = 1;
            int arrowPhase = 0;
            // Without touch input, the selected row gets a marker image on each side, and rows
            // after the first are lifted 5 pixels. Both markers shift one pixel inward when the
            // frame count modulo 7 is 4, 5 or 6, so they twitch for three frames in seven.
            if (!Game.touchScreen)
            {
                for (int menuPos = 0; menuPos < Labels.menuItems.length; menuPos++)
                {
                    if (menuIndex == menuPos)
                    {
                        int arrowOffset = 0;
                        if (menuPos > 0) arrowOffset = -5;

                        SpriteRenderer.draw(g,
                                989,
                                GameState.viewX + 10 + ((Game.frameCount % 7 > 3) ? 1 : 0),
                                GameState.viewY + 76 + menuPos * rowY + arrowOffset,
                                2,
                                Palette.highlight);

                        SpriteRenderer.draw(g,
                                989,
                                GameState.viewX + GameState.viewWidth - 15 - ((Game.frameCount % 7 > 3) ? 1 : 0),
                                GameState.viewY + 76 + menuPos * rowY + arrowOffset,
                                0,
                                Palette.highlight);
                    }
                }
            }

            // ----- Draw race and class selection text widget -----
            drawY = 1;
            // On touch screens the buttons carry the race and class names and paint themselves.
            // Otherwise the same rectangles are drawn as inset frames, and the names are drawn 85
            // pixels into the view, one and two row pitches down.
            if (Game.touchScreen)
            {
                raceButton.label = Labels.raceNames[raceIndex];
                raceButton.paint(g);

                classButton.label = Labels.classNames[raceIndex][classIndex];
                classButton.paint(g);

            }
            else
            {
                // Inner frame for race text
                UiPainter.drawInsetFrame(raceButton.x, raceButton.y, raceButton.width, raceButton.height, g);
                // The selected row is filled, and its frame is drawn again so the border stays
                // visible over the fill.
                if (menuIndex == 1)
                {
                    g.setColor( UiPainter.colorBgMid);
                    g.fillRect(raceButton.x, raceButton.y, raceButton.width, raceButton.height);
                    UiPainter.drawInsetFrame(raceButton.x, raceButton.y, raceButton.width, raceButton.height, g);
                }

                // Inner frame for class text
                UiPainter.drawInsetFrame(classButton.x, classButton.y, classButton.width, classButton.height, g);
                if (menuIndex == 2)
                {
                    g.setColor( UiPainter.colorBgMid);
                    g.fillRect(classButton.x, classButton.y, classButton.width, classButton.height);
                    UiPainter.drawInsetFrame(classButton.x, classButton.y, classButton.width, classButton.height, g);
                }

                // Draw race and class labels
                Fonts.menuFont.draw(g, Labels.raceNames[raceIndex], GameState.viewX + 85, GameState.viewY + 66 + rowY * 1, 2);
                Fonts.menuFont.draw(g, Labels.classNames[raceIndex][classIndex], GameState.viewX + 85, GameState.viewY + 66 + rowY * 2, 2);
            }

            // ----- Draw core character menu (main scroll menu) -----
            charMenu.x = GameState.viewX + GameState.viewWidth / 2 - charMenu.width / 2;
            // The menu is re-centered every frame from the current view position and its width.
            charMenu.y = GameState.viewY + 62;
            charMenu.caption = Labels.title;
            charMenu.paint(g);

            super.paint(g);

            g.setColor(0);
        }
        catch(Exception e)
        {
            System.out.println("CreateCharScr.paint(): " + stage);
            e.printStackTrace();
        }
    }

    public final void onEvent(int code, Object event)
    {
        switch (code)
        {
            case 8000:
                // Confirm sends the scroll menu's selected entry, the race index, and the
                // combination id from choiceTable in place of the class index.
                PacketSender.getInstance().sendCreateCharacter(charMenu.getSelected(), raceIndex, (choiceTable[raceIndex])[classIndex]);
                break;

            case 8001:
                // Back starts the navigator when audio is enabled; otherwise it only calls play on
                // the audio manager and stays on this screen.
                if (AudioManager.getInstance().enabled)
                {
                    Game.navigator.start();
                    break;
                }

                AudioManager.getInstance().play();
                break;

            case 8002:
                // Both values are set to 1 right before the comparison, so each race button tap
                // selects row 1 and steps the race back by one, wrapping to the last name.
                lastChoice = 1;
                menuIndex = 1;
                if (lastChoice == menuIndex)
                {
                    --raceIndex;
                    if (raceIndex < 0) raceIndex = Labels.raceNames.length - 1;

                }
                break;

            case 8003:
                // Each class button tap selects row 2 and steps the class forward by one, wrapping
                // to 0 past the first race's class count.
                lastChoice = 2;
                menuIndex = 2;
                if (lastChoice == menuIndex)
                {
                    ++classIndex;
                    if (classIndex > Labels.classNames[0].length - 1) classIndex = 0;

                }
                break;

        }
    }
}
