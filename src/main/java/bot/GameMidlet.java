/*
 * MIDlet entry point. The constructor starts the logger, initialises the sleeper, main screen,
 * socket handler, saved game state and Store; startApp then starts the game and shows the main
 * screen. Both log any RuntimeException or Error and rethrow it so the platform still sees the
 * failure. The static helpers open a web link and quit, read a bundled UTF-8 resource, and save
 * the link arrays to storage.
 */
package bot;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

/**
 * Entry point của ứng dụng, kế thừa MIDlet.
 */
public class GameMidlet extends MIDlet {

    static public byte saveVersion = 1;

    static public int serverPort = 14444;
    static public String serverHost = "";

    public static GameMidlet instance;
    public static byte debugLevel = 0;

    /**
     * Parallel arrays indexed together by saveLinks; linkTitles sets the count, so the other
     * arrays must be at least as long.
     */
    public static String[] linkTitles;
    public static String[] linkUrls;
    public static short[] linkFlags;
    public static byte[] linkKinds;
    public static int[] linkCodes;

    /** Nơi khởi tạo client. */
    public GameMidlet() {
        // Started before the try so failures during setup can still be logged.
        GameLogger.start(this);

        try {
            Sleeper.init();

            Screens.main = new Screens();

            GameSocket.getInstance().setHandler(ImageStore.create());

            // openUrl depends on this reference to reach the running MIDlet.
            instance = this;
            GameState gameState = new GameState();
            gameState.load();
            Store.sequence = 0;

            GameState.store = new Store();
        } catch (RuntimeException e) {
            GameLogger.logError("GameMidlet()", e);
            throw e;
        } catch (Error e) {
            GameLogger.logError("GameMidlet()", e);
            throw e;
        }
        GameLogger.log("GameMidlet() xong");
    }

    /** Hủy ứng dụng. */
    protected void destroyApp(boolean flag) {
    }

    /** Tạm dừng ứng dụng. */
    protected void pauseApp() {
    }

    /** Khởi động ứng dụng. */
    protected void startApp() {
        try {
            if (DebugLog.mapLogOn) DebugLog.logClientStart();
            DebugLog.logP3Start();
            GameData.startGame();
            Display.getDisplay(this).setCurrent(Screens.main);
        } catch (RuntimeException e) {
            GameLogger.logError("startApp", e);
            throw e;
        } catch (Error e) {
            GameLogger.logError("startApp", e);
            throw e;
        }
        GameLogger.log("startApp xong");
    }

    /**
     * Mở link web rồi đóng ứng dụng.
     */
    public static void openUrl(String url) {
        // An empty URL is ignored; a failed request is printed and the app stays open.
        if(!url.equals("")) {
            try {
                GameMidlet.instance.platformRequest(url);
                GameMidlet.instance.notifyDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The resource path is resolved from the classpath root, and the bytes are sized by one
     * available() call and read once. Any exception returns an empty string.
     */
    public static String readResource(String file) {
        InputStream s = "".getClass().getResourceAsStream("/"+file);
        String t = "";
        try {
            byte[] b = new byte[s.available()];
            s.read(b);
            t = new String(b, "UTF-8");
        } catch (Exception e) {}
        return t;
    }

    public static void saveLinks() {
        // Lưu danh sách link vào bộ nhớ
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bao);
        try {
            // The count is written as one byte, followed for each link by title, url, short flag,
            // byte kind and int code, in the order any reader must follow.
            output.writeByte(linkTitles.length);
            for (int i = 0; i < linkTitles.length; i++) {
                output.writeUTF(linkTitles[i]);
                output.writeUTF(linkUrls[i]);
                output.writeShort(linkFlags[i]);
                output.writeByte(linkKinds[i]);
                output.writeInt(linkCodes[i]);
            }
            // The bytes are stored before the stream is closed, and Config2.flush runs afterwards.
            Storage.setBytes("NJlink", bao.toByteArray());

            output.close();
            Config2.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
