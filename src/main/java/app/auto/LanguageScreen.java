/*
 * Language picker. show resets the display mode and lays out a centred box, paint draws a title
 * and one row per language name, and a key press or tap chooses a row. Choosing goes through
 * onAction(1000), which stores the row index as the language preference, saves preferences, resets
 * the game and advances to the next screen.
 */
package app.auto;

public final class LanguageScreen extends GameScreen implements ActionListener {
    private int	    menuWidth;
    private int	    menuHeight;
    private int	    menuX;
    private int	    menuY;
    private int	    selectedIndex = -1;

    public final void show() {
	Game2.lastHeight = Game.screenHeight;
	// Switches the screen using the previous border style, before a new style is picked below.
	if(Game.screenId == 2) Game.setScreen(0);
	else Game.setScreen(GameMap.borderStyleB);

	super.show();
	
	if(Game2.bgImage != null) Game2.bgImage = null;
    
	// Picks a new border style from the clock in the range 0 to 8, with 5 and 6 turned into 4.
	GameMap.borderStyleB = (byte)(System.currentTimeMillis() % 9);
	if(GameMap.borderStyleB == 5 || GameMap.borderStyleB == 6) GameMap.borderStyleB = 4;
	
	Game2.setMenuMode(true);

	Game2.idleTicks = 100;	
	
	menuWidth = 170;
	menuHeight = 140+35;
	// Displays 128 wide or at most 208 tall get a 126 by 160 box instead of 170 by 175. Screens up
	// to 250 tall also lift the box by 10 pixels.
	if(Game.screenWidth == 128 || Game.screenHeight <= 208) {
	    menuWidth = 100 + 26;
	    menuHeight = 90+35+35;
	}
	menuX = (Game.screenWidth/2) - (menuWidth/2);
	menuY = (Game.screenHeight/2) - (menuHeight/2);
	if(Game.screenHeight <= 250) menuY -= 10;
	centerButton = new Button(Game.touch ? "" : Resources.startLabel, this, 1000, null);
	rightButton = new Button(Resources.exitLabel, Game.listener, 8885, null);
	// On touch no row is highlighted at first; with keys the first row is.
	selectedIndex = -1;
	if(!Game.touch) selectedIndex = 0;
	
	if(Game.touch && Game.screenWidth >= 320) {
	    centerButton.x = Game.screenWidth/2 - 35;
	    rightButton.x  = Game.screenWidth/2 + 88;
	    centerButton.y = rightButton.y = Game.screenHeight - 26;
	}
    }
    
    public final void paint(Graphics g) {
	g.setColor(0);
	g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
	Game.drawBackground(g);
	HudRenderer.drawFrame(menuX, menuY, menuWidth, menuHeight, g);
	g.setColor(HudRenderer.colorMuted);
	// The title box is 22 pixels wider than the title text and starts 12 pixels left of it.
	g.drawRoundRect(Game.centerX - Font.titleFont.stringWidth(Resources.titleLabel)/2 - 12, menuY + 7, Font.titleFont.stringWidth(Resources.titleLabel) + 22, 24, 6, 6);
	g.setColor(HudRenderer.colorFill);
	g.fillRoundRect(Game.centerX - Font.titleFont.stringWidth(Resources.titleLabel)/2 - 12, menuY + 7, Font.titleFont.stringWidth(Resources.titleLabel) + 22, 24, 6, 6);
	Font.titleFont.drawString(g, Resources.titleLabel, Game.centerX, menuY + 12, 2);
	int menuOriginY = menuY + 50;
	int h = 28, lineH = 35;
	
	String[] languageNames = Resources.languageNames;
        for(int i = 0; i < languageNames.length; i++) {
            g.setColor(HudRenderer.colorMuted);
            g.fillRect(menuX + 10, menuOriginY + ((i) * lineH), menuWidth - 20, h);
	    g.setColor(5720393);
            g.drawRect(menuX + 10, menuOriginY + ((i) * (lineH)), menuWidth - 20, h);
            if(i == selectedIndex) {
		g.setColor(HudRenderer.colorFill);
		g.fillRect(menuX + 10, menuOriginY + ((i) * lineH), menuWidth - 20, h);
		g.setColor(11053224);
            	g.drawRect(menuX + 10, menuOriginY + ((i) * (lineH)), menuWidth - 20, h);
            }
            Font.smallFont.drawString(g, languageNames[i], menuX + (menuWidth / 2), menuOriginY + ((i) * (lineH)) + h/4 + 1, 2);
        }
        
	super.paint(g);
	HudRenderer.drawPlayerSlots(g, leftButton, centerButton, rightButton);
    }
    
    public static void saveLanguage(int language) {
	Prefs.putInt("indLanguage", language);
    }
    
    public final void onUpdate() {
        if(++Game2.idleTicks > (Game.screenWidth*3)+100) Game2.idleTicks = 100;
	super.onUpdate();
    }

    public final void handleButtons() {
	if(Game.keys[2] || Game.keys[ 4] || Game.keys[ 6] || Game.keys[ 8]){
	    // Any of the four direction keys toggles between rows 0 and 1.
	    selectedIndex = selectedIndex == 0 ? 1 : 0;
	}
	if(Game.clicked) {
            // The hit area covers two 35-pixel rows starting at menuY + 45. A tap 40 pixels below
            // that start gives row 1.
            if(Game.hitRect(menuX+10, menuY+45, menuWidth-10, 70)) {
		// The selection follows the pointer row, then continues with that selection.
		selectedIndex = (Game.pointerY - (menuY+45)) / 35;
                onAction(1000, null);
            }
	}
        super.handleButtons();
	Game.clearPointer();
    }

    public final void onAction(int actionId, Object none) {
	switch(actionId) {
            case 1000: { //continue
                Game.session = null;
                // A touch user who never picked a row still has -1, so no language is stored but
                // the screen still continues.
                if(selectedIndex >= 0) saveLanguage(selectedIndex);
                Prefs.save();
                Game.reset();
                //next screen
                Music.play(0);
                Game.screenManager.advance();
            }
            break;
	}
    }
}
