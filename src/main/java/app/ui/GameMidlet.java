package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

public class GameMidlet extends MIDlet {
    public static byte saveVersion = 1;
    public static int appId = 14444;
    public static String platformUrl = "";
    public static GameMidlet instance;
    public static byte saveFlag = 0;
    public static String[] itemNames;
    public static String[] itemLabels;
    public static short[] itemCodes;
    public static byte[] itemKinds;
    public static int[] itemCounts;

    /**
     * instance is set after the message handler is installed and before the game starts. Failures
     * are logged, then rethrown.
     */
    public GameMidlet() {
        DebugLog.start(this);
        try {
            BotUtil.init();
            MainMenu.instance = new MainMenu();
            GameConnection.getInstance().setHandler(MessageHandler.createHandler());
            instance = this;
            new Game().startGame();
            Store.state = 0;
            Game.store = new Store();
        } catch (RuntimeException e) {
            DebugLog.logError("GameMidlet()", e);
            throw e;
        } catch (Error e) {
            DebugLog.logError("GameMidlet()", e);
            throw e;
        }

        DebugLog.log("GameMidlet() xong");
    }

    protected void destroyApp(boolean b) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        try {
            if (DebugLog2.loggingEnabled) {
                DebugLog2.logClientStart();
            }

            DebugLog2.logTask1011Start();
            BotActions.initBots();
            Display.getDisplay(this).setCurrent(MainMenu.instance);
        } catch (RuntimeException e) {
            DebugLog.logError("startApp", e);
            throw e;
        } catch (Error e) {
            DebugLog.logError("startApp", e);
            throw e;
        }

        DebugLog.log("startApp xong");
    }

    /**
     * An empty string does nothing. A successful platform request ends the app through
     * notifyDestroyed.
     */
    public static void openUrl(String s) {
        if (!s.equals("")) {
            try {
                instance.platformRequest(s);
                instance.notifyDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The path is resolved from the resource root. It reads available() bytes in one call. Any
     * failure, including a missing resource, yields "".
     */
    public static String readResourceText(String file) {
        InputStream is = ("").getClass().getResourceAsStream("/"+ file);
        String content = "";

        try {
            byte data[] = new byte[is.available()];
            is.read(data);
            content = new String(data, "UTF-8");
        } catch (Exception e) {
        }

        return content;
    }

    /**
     * Record layout is a count byte, then per entry UTF name, UTF label, short code, byte kind and
     * int count. All five arrays must be at least as long as itemNames.
     */
    public static void saveItemList() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(itemNames.length);
            for (int i = 0; i < itemNames.length; i++) {
                dos.writeUTF(itemNames[i]);
                dos.writeUTF(itemLabels[i]);
                dos.writeShort(itemCodes[i]);
                dos.writeByte(itemKinds[i]);
                dos.writeInt(itemCounts[i]);
            }
            SettingsStore.put("NJlink", baos.toByteArray());
            dos.close();
            AccountConfig.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
