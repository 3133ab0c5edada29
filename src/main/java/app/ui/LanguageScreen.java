/*
 * Shows the language selection dialog over the backdrop. activate sets the scene, the dialog
 * geometry and the keys; paint draws one row per language name; handleInput moves or taps the
 * selection. Confirming through event 1000 wipes stored settings, resets game state, saves the
 * chosen row under indLanguage and restarts navigation.
 */
package app.ui;

public final class LanguageScreen extends Screen implements Listener
{
    private int width;
    private int height;
    private int x;
    private int y;
    
    private int selectedRow = -1;
    
    public final void activate()
    {
        GameState.lastScreenHeight = Game.screenHeight;
        // The scene is set from the current mapVariant before a new variant is drawn below, so the
        // new one takes effect from the next activation.
        if (Game.startupPhase == 2)
        {
            Game.setScene(0);
        }
        else
        {
            Game.setScene(WorldMap.mapVariant);
        }
        super.activate();
        if (GameState.background != null)
        {
            GameState.background =null;
        }
        
        // The remainder gives 0 to 8, with 5 and 6 replaced by 4.
        WorldMap.mapVariant = (byte)(int)(System.currentTimeMillis() % 9L);
        if(WorldMap.mapVariant == 5 || WorldMap.mapVariant == 6)
        {
            WorldMap.mapVariant = 4;
        }
        GameState.setInteractive(true);
        GameState.tickCounter = 100;
        width = 170;
        height = 175;
        // The dialog is 170 by 175, or 126 by 160 on 128-wide or short screens. It is centered and
        // raised 10 pixels on screens up to 250 high; on 240 by 320 that gives x 35 and y 72.
        if(Game.screenWidth == 128 || Game.screenHeight <= 208)
        {
            width = 126;
            height = 160;
        }
        x = Game.screenWidth / 2 - width / 2;
        y = Game.screenHeight / 2 - height / 2;
        
        if(Game.screenHeight <= 250)
        {y  -= 10;
        }
        
        centerKey = new SmsCallback((Game.touchScreen ? "" : Labels.okLabel), this, 1000, null);
        rightSoftKey = new SmsCallback(Labels.cancelLabel, Game.listener, 8885, null);
        
        // Touch screens start with no row highlighted; key screens start on row 0.
        selectedRow = -1;
        
        if(!Game.touchScreen) selectedRow = 0;
        
        if(Game.touchScreen && Game.screenWidth >= 320)
        {
            centerKey.x = (Game.screenWidth / 2) - 35;
            rightSoftKey.x = (Game.screenWidth / 2) + 88;
            centerKey.y = rightSoftKey.y = Game.screenHeight - 26;
        }
    }
    
    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        
        Game.renderBackdrop(g);
        
        UiPainter.drawFrame(x, y, width, height, g);
        
        g.setColor(UiPainter.colorBgLight);
        // The title pill is outlined and then filled over the same rectangle, 22 pixels wider than
        // the title text.
        g.drawRoundRect(Game.centerX - Fonts.titleFont.width(Labels.languageTitle) / 2 - 12, y + 7, Fonts.titleFont.width(Labels.languageTitle) + 22, 24, 6, 6);
        g.setColor(UiPainter.colorBgMid);
        g.fillRoundRect(Game.centerX - Fonts.titleFont.width(Labels.languageTitle) / 2 - 12, y + 7, Fonts.titleFont.width(Labels.languageTitle) + 22, 24, 6, 6);
        Fonts.titleFont.draw(g, Labels.languageTitle, Game.centerX, y + 12, 2);
        
        String[] languages = Labels.languageNames;
        
        int lTop = y + 50;
        
        // Rows start 50 pixels below the dialog top, with a 35-pixel pitch and a 28-pixel height.
        for (int i = 0; i < languages.length; i++)
        {
            g.setColor(UiPainter.colorBgLight);
            g.fillRect(x + 10, lTop + i * 35, width - 20, 28);
            g.setColor(5720393);
            g.drawRect(x + 10, lTop + i * 35, width - 20, 28);
            if (i == selectedRow)
            {
                g.setColor( UiPainter.colorBgMid);
                g.fillRect(x + 10, lTop + i * 35, width - 20, 28);
                g.setColor(11053224);
                g.drawRect(x + 10, lTop + i * 35, width - 20, 28);
            }
            Fonts.menuFont.draw(g, languages[i], x + width / 2, lTop + i * 35 + 8, 2);
        }
        
        super.paint(g);
        UiPainter.drawQuickSlots(g, leftSoftKey, centerKey, rightSoftKey);
    }
    
    public static void saveLanguage(int idx)
    {
        SettingsStore.put("indLanguage", idx);
    }
    
    public final void tick()
    {
       ++GameState.tickCounter;
       if (GameState.tickCounter > Game.screenWidth * 3 + 100)
          GameState.tickCounter = 100;
       

       super.tick();
    }
    
    public final void handleInput()
    {
        if (Game.keys[2] || Game.keys[4] || Game.keys[6] || Game.keys[8])
        {
            // Any of keys 2, 4, 6 or 8 flips the selection between rows 0 and 1, so keys reach
            // only those two rows.
            selectedRow = (selectedRow == 0) ?  1 : 0;
        }
        if(Game.pointerReleased)
        {
            // The tap area starts 45 pixels below the dialog top and is 70 pixels tall, two row
            // pitches; a tap at y + 90 gives row 45 / 35 = 1. Each release inside the area
            // confirms, whether or not the row was updated.
            if(Game.hitTest(x + 10, y + 45, width - 10, 70))
            {
                if(Game.pointerPressed)
                {
                    selectedRow = (Game.pointerY - ( y + 45)) / 35;
                }
                onEvent(1000, null);
            }
        }
        super.handleInput();
        Game.consumeInput();
    }
    
    public final void onEvent(int event, Object param)
    {
        switch (event)
        {
            default:
                break;
            case 1000:
                Game.pendingScreen = null;
                // Settings are cleared before the language index is saved, so the new value
                // survives the wipe.
                SettingsStore.clear();
                Game.resetState();
             
                AccountConfig.reset(0);
                saveLanguage(selectedRow);
                Game.navigator.start();
            break;
        }
    }
}
