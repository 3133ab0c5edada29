/*
 * Character creation screen, kept as one shared instance. The player types a name into an input
 * panel, then steps through a side and an option before submitting all three. The constructor
 * sizes the window and builds the panel and four buttons, whose ids 8000 to 8003 come back through
 * onAction. handleButtons moves the focused row (menuIndex) and changes the indices, paint draws
 * the layered preview and labels from those same indices, and onAction submits or leaves. Most
 * fields are static, so their values are shared by every instance and kept between shows.
 */
package app.auto;

public final class CharCreateScreen extends GameScreen implements ActionListener {
    private static CharCreateScreen instance;
    
    public CharCreateScreen() {
	// A 128-pixel-wide display gets a 128 by 120 window at the top edge. Any other display gets a
	// 170 by 190 window, centred horizontally and placed (screenHeight - 220) / 2 from the top.
	if(Game.screenWidth == 128) {
	    Game2.setSize(128, 120);
	    Game2.originX = (Game.screenWidth - 128) / 2;
	    Game2.originY = 0;
	} else {
	    Game2.setSize(170, 190);
	    Game2.originX = (Game.screenWidth - 170) / 2;
	    Game2.originY = (Game.screenHeight - 220) / 2;
	}
	sideIndex = 1;
	panel = new InputScreen();
	panel.title = Resources.titleText;
	panel.width = 100;
	panel.x = Game2.originX + 45;
	// Centres the panel using its width of 100. The narrowing to 60 on small displays comes after
	// this, but paint recomputes x every frame from the current width.
	panel.x = Game2.originX+(Game2.panelWidth/2) - (panel.width/2);
	panel.y = Game2.originY + 62;
	if(Game.screenWidth == 128) //small display
	{
	    panel.width = 60;
	}
	panel.height = 26;
	panel.visible = true;
	panel.setSelected(0);
	sideIndex = 1;
	optionIndex = 0;
	centerButton = new Button(Resources.createLabel, this, 8000, null);
	leftButton = new Button(Resources.backLabel, this, 8001, null);
	// The name and option fields sit centred under the panel at originY + 100 and originY + 140;
	// paint fills in their labels.
	nameField = new Button("", this, 8002, null, Game2.originX+(Game2.panelWidth/2) - (buttonWidth/2), Game2.originY+70+30);
	optionButton = new Button("", this, 8003, null, Game2.originX+(Game2.panelWidth/2) - (buttonWidth/2), Game2.originY+70+70);
	// The right soft button is the panel's own OK button, not one of the screen's action ids.
	rightButton = panel.okButton;
    }

    /**
     * Creates the screen on the first call only; later calls return the same object with its
     * selections intact.
     */
    public static CharCreateScreen getInstance() {
	if(instance == null) instance = new CharCreateScreen();

	return instance;
    }
    private static InputScreen panel;
    private static int sideIndex;
    private static int optionIndex = 0;
    private static int menuIndex;
    private      Button nameField;
    private      Button optionButton;

    /**
     * Rows are indexed by sideIndex and columns by optionIndex. The chosen value is both the slot
     * group drawn in front in paint and the id submitted on create.
     */
    private static int[][] optionIds = {
	{11,26,27,28},
	{ 2,23,24,25},
    };
    /**
     * For each side, sideIds and sideOrder name the two slot groups drawn behind the option layer.
     */
    private static int[] sideIds = {
	  9,  0
    };
    private static int[] sideOrder = {
	 10,  1
    };
    
    /**
     * Picks a starting side and option from the frame counter. For example, frameCount 7 gives
     * side 1 and option 3, which selects optionIds[1][3] = 25.
     */
    public final void show() {
	sideIndex = Game.frameCount % 2;
        optionIndex = Game.frameCount % 4;
	super.show();
    }
    
    public final void onKey(int code) {
	panel.onKey(code);
    }
    
    public final void onUpdate() {
        // Counts idle ticks and wraps back to 100 once past screenWidth * 3 + 100, e.g. beyond 820
        // on a 240-pixel screen.
        if(++Game2.idleTicks > (Game.screenWidth*3)+100) Game2.idleTicks = 100;
	// On touch screens at least 320 wide, the three soft buttons are pinned to a row 26 pixels
	// above the bottom, spread around the centre.
	if(Game.touch && Game.screenWidth >= 320) {
	    if(super.leftButton != null) {
		super.leftButton.x = Game.screenWidth/2 - 160;
		super.leftButton.y = Game.screenHeight - 26;
	    }
	    if(super.centerButton != null) {
		super.centerButton.x = Game.screenWidth/2 - 35;
		super.centerButton.y = Game.screenHeight - 26;
	    }
	    if(super.rightButton != null) {
		super.rightButton.x = Game.screenWidth/2 + 88;
		super.rightButton.y = Game.screenHeight - 26;
	    }
	}
	if(optionButton != null) optionButton.onUpdate();
	if(nameField != null) nameField.onUpdate();
    }

    public final void handleButtons() {
	// Keys 2 and 8 move focus through the menu titles, wrapping at both ends.
	if(Game.keys[2]) { if(--menuIndex < 0) menuIndex = Resources.menuTitles.length-1; }
        if(Game.keys[8]) { if(++menuIndex >= Resources.menuTitles.length) menuIndex = 0; }
        if(menuIndex == 0) {
	    rightButton = panel.okButton;
            panel.handleButtons();
	}
        if(menuIndex == 1) {
            // While the side row has focus, keys 4 and 6 cycle the side with wrap-around, and the
            // right button is removed.
            if(Game.keys[4]) { if(--sideIndex < 0) sideIndex = Resources.sideLabels.length-1; }
            if(Game.keys[6]) { if(++sideIndex > Resources.sideLabels.length-1) sideIndex = 0; }
            rightButton = null;
	}
        if(menuIndex == 2) {
            // Both sides cycle within the length of the first row of option labels.
            if(Game.keys[4]) { if(--optionIndex < 0) optionIndex = Resources.optionLabels[0].length-1; }
            if(Game.keys[6]) { if(++optionIndex > Resources.optionLabels[0].length-1) optionIndex = 0; }
	}
	if(Game.clicked) {
	    // A tap on the band at the top of the fields returns focus to the name panel.
	    if(Game.hitRect(Game2.originX + 5, Game2.originY + 65, Game2.panelWidth - 5, barHeight)) {
		menuIndex = 0;
	    }
        }
	super.handleButtons();
	// Keys and pointer are cleared after handling, so the same press is not acted on again next
	// tick.
	Game.clearKeys();
	Game.clearPointer();
    }

    private int lastSelected = 0;

    public final void paint(Graphics g) {
	int i=0,j;
	try {
	Game.drawBackground(g);
	HudRenderer.drawFrame(Game2.originX, Game2.originY, Game2.panelWidth, Game2.panelHeight, g);
        int itXOff = 1;
	int lineH = 40;
	if(Game.screenWidth == 128) lineH = 20;
	int titleYOff = 50;
        int optionId = optionIds[sideIndex][optionIndex];
        int imgId = sideIds[sideIndex];
        int imgOrderId = sideOrder[sideIndex];
	int faceSz = 1;
	
	SlotGroup optionsSlotGroup = Game2.slotGroups[optionId];
	SlotGroup imgSlotGroup = Game2.slotGroups[imgId];
	SlotGroup imgOrderSlotGroup = Game2.slotGroups[imgOrderId];
	j = 0;
	// Draws three layers back to front: the side image, the side's second group, then the chosen
	// option. Each layoutOffsets entry holds a slot index, an x offset added to the screen centre
	// and a y offset subtracted from the title line.
	Image2.drawImage(g, imgSlotGroup.slots[Player.layoutOffsets[j][1][0]].imageId, Game.screenWidth/2 + Player.layoutOffsets[j][1][1] + imgSlotGroup.slots[Player.layoutOffsets[j][1][0]].offsetX, Game2.originY+titleYOff   -Player.layoutOffsets[j][1][2] + imgSlotGroup.slots[Player.layoutOffsets[j][1][0]].offsetY, 0, 0);
	Image2.drawImage(g, imgOrderSlotGroup.slots[Player.layoutOffsets[j][2][0]].imageId, Game.screenWidth/2 + Player.layoutOffsets[j][2][1] + imgOrderSlotGroup.slots[Player.layoutOffsets[j][2][0]].offsetX, Game2.originY+titleYOff   -Player.layoutOffsets[j][2][2] + imgOrderSlotGroup.slots[Player.layoutOffsets[j][2][0]].offsetY, 0, 0);
	Image2.drawImage(g, optionsSlotGroup.slots[Player.layoutOffsets[j][0][0]].imageId, Game.screenWidth/2 + Player.layoutOffsets[j][0][1] + optionsSlotGroup.slots[Player.layoutOffsets[j][0][0]].offsetX, Game2.originY+titleYOff   -Player.layoutOffsets[j][0][2] + optionsSlotGroup.slots[Player.layoutOffsets[j][0][0]].offsetY, 0, 0);
	faceSz = 1;
	if(!Game.touch) for(int row = 0; row < Resources.menuTitles.length; row++) {	
	    if(menuIndex == row) {
		int yOff = 0;
		if(row > 0) yOff = -5;
		// Markers bracket the focused row and shift one pixel inward on frames 4 to 6 of every 7,
		// giving a small pulse. Rows after the first are raised by 5 pixels.
		Image2.drawImage(g, 989, Game2.originX + 10 + ((Game.frameCount % 7) > 3 ? 1 : 0), Game2.originY + 76 + (row * lineH)+yOff, 2, Color.highlight);
		Image2.drawImage(g, 989, Game2.originX + (Game2.panelWidth - 15) - ((Game.frameCount % 7) > 3 ? 1 : 0), Game2.originY + 76 + (row * lineH)+yOff, 0, Color.highlight);
	    }
	}
	if(Game.touch) {
	    nameField.label = Resources.sideLabels[sideIndex];
	    nameField.paint(g);
	    optionButton.label = Resources.optionLabels[sideIndex][optionIndex];
	    optionButton.paint(g);
	} else {
	    HudRenderer.drawInsetFrame(nameField.x, nameField.y, nameField.width, nameField.height, g);
	    // The focused field is filled and then framed again so it stands out.
	    if(menuIndex == 1) {
		g.setColor(HudRenderer.colorFill);
		g.fillRect(nameField.x, nameField.y, nameField.width, nameField.height);
		HudRenderer.drawInsetFrame(nameField.x, nameField.y, nameField.width, nameField.height, g);
	    }
	    HudRenderer.drawInsetFrame(optionButton.x, optionButton.y, optionButton.width, optionButton.height, g);
	    if(menuIndex == 2) {
		g.setColor(HudRenderer.colorFill);
		g.fillRect(optionButton.x, optionButton.y, optionButton.width, optionButton.height);
		HudRenderer.drawInsetFrame(optionButton.x, optionButton.y, optionButton.width, optionButton.height, g);
	    }
	    Font.smallFont.drawString(g, Resources.sideLabels[sideIndex], Game2.originX + 85, Game2.originY + 56 +10 + lineH*1, 2);
	    Font.smallFont.drawString(g, Resources.optionLabels[sideIndex][optionIndex], Game2.originX + 85, Game2.originY + 56 +10 + lineH*2, 2);
	}
	// Recomputed each frame so the panel follows the current panel width and window origin.
	panel.x = Game2.originX+(Game2.panelWidth/2) - (panel.width/2);
	panel.y = Game2.originY + 62;
	panel.subtitle = Resources.titleText;
	panel.paint(g);
	super.paint(g);
	g.setColor(0);
	} catch(Exception e) {
	    System.out.println("CreateCharScr.paint(): "+i);
	    e.printStackTrace();
	}
    }

    public final void onAction(int actionId, Object none) {
	switch(actionId) {
            case 8000: {	//ok - create char
		// Sends the panel text with the side index and the option id, not the option index.
		Downloader.getInstance().submit(panel.getText(), sideIndex, optionIds[sideIndex][optionIndex]);
            }
            break;
            case 8001: { //back
       	    // If still logged in, goes on to the next screen; otherwise starts a new login.
       	    if(Session.getInstance().loggedIn)	//still connected
		Game.screenManager.advance();
		else Session.getInstance().login();
            }
            break;
            case 8002: { //namelabel and toggle
		lastSelected = 1;
		menuIndex = 1;
		// lastSelected and menuIndex are both 1 here, so each tap focuses the side row and steps
		// the side back by one, wrapping from 0 to the last label.
		if(lastSelected == menuIndex) if(--sideIndex < 0) sideIndex = Resources.sideLabels.length-1;
            }
            break;
            case 8003: { //optionlabel and toggle
		lastSelected = 2;
		menuIndex = 2;
		// In the same way, each tap focuses the option row and steps the option forward, wrapping
		// after the last one.
		if(lastSelected == menuIndex) if(++optionIndex > Resources.optionLabels[0].length-1) optionIndex = 0;
            }
            break;
	}
    }
}
