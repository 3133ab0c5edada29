/*
 * MIDlet entry point whose constructor builds the game screen, packet handler, canvas and main
 * menu, while startApp starts the client and shows that screen. It also holds the single instance
 * used by openLinkAndExit and the static item tables that saveItemList serializes into
 * ConfigStore.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

public class GameMidlet extends MIDlet {
    public static byte configVersion = 1;
    public static int port = 14444;
    public static String url = "";
    public static GameMidlet instance;
    public static byte state = 0;
    public static String[] itemNames, itemCodes;
    public static short[] itemLevels;
    public static byte[] itemFlags;
    public static int[] itemCounts;

    /**
     * Any RuntimeException or Error during setup is logged and rethrown. instance is set before
     * the canvas runs.
     */
    public GameMidlet() {
        DebugLog.start(this);
        try {
            Sleeper.init();
            GameScreen.screen = new GameScreen();
            GameSocket.getInstance().setPacketHandler(DefaultRegistrations.build());
            instance = this;
            new GameCanvas().run();
            MainMenu.screenState = 0;
            GameCanvas.menu = new MainMenu();
        } catch (RuntimeException e) {
            DebugLog.logError("GameMidlet()", e);
            throw e;
        } catch (Error e) {
            DebugLog.logError("GameMidlet()", e);
            throw e;
        }
        DebugLog.log("GameMidlet() xong");
    }

    protected void startApp() {
        try {
            if (DebugLog2.logEnabled) DebugLog2.logClientStart();
            DebugLog2.logChannelP31Start();
            GameClient.startGame();
            Display.getDisplay(this).setCurrent(GameScreen.screen);
        } catch (RuntimeException e) {
            DebugLog.logError("startApp", e);
            throw e;
        } catch (Error e) {
            DebugLog.logError("startApp", e);
            throw e;
        }
        DebugLog.log("startApp xong");
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean forced) {}

    /**
     * An empty url does nothing; otherwise the platform is asked to open it and the MIDlet then
     * ends itself. This needs instance already set by the constructor.
     */
    public static void openLinkAndExit(String url) {
        if (!url.equals("")) {
            try {
                instance.platformRequest(url);
                instance.notifyDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads as many bytes as available() reports and decodes them as UTF-8. Any failure, including
     * a missing resource, yields an empty string.
     */
    public static String readResource(String path) {
        InputStream is = "".getClass().getResourceAsStream("/" + path);
        String result;
        try {
            byte[] data = new byte[is.available()];
            is.read(data);
            result = new String(data, "UTF-8");
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Writes the item count as one byte, then for each item its name, code, level, flag and count
     * in that order, so all five arrays must match itemNames' length. The bytes are stored under
     * NJlink before Config2.save runs.
     */
    public static void saveItemList() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(itemNames.length);
            for (int i = 0; i < itemNames.length; i++) {
                dos.writeUTF(itemNames[i]);
                dos.writeUTF(itemCodes[i]);
                dos.writeShort(itemLevels[i]);
                dos.writeByte(itemFlags[i]);
                dos.writeInt(itemCounts[i]);
            }
            ConfigStore.write("NJlink", bos.toByteArray());
            dos.close();
            Config2.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
