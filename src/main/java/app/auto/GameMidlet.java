/*
 * Boots the application as a MIDlet. The constructor wires up the shared objects (host canvas,
 * connection handler, game loop and store) and publishes itself in the static instance. startApp
 * then loads bot settings and puts the host canvas on screen. The static helpers depend on that
 * instance or on bundled resources.
 */
package app.auto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

public class GameMidlet extends MIDlet {

	public static byte sessionFlag = 1;
	public static int port = 14444;
	public static String host = "";
	public static GameMidlet instance;
	public static byte profile = 0;
	public static String[] itemNames;
	public static String[] itemLabels;
	public static short[] itemIds;
	public static byte[] itemFlags;
	public static int[] itemValues;

	/**
	 * Any RuntimeException or Error during setup is logged and rethrown, so a failed start still
	 * aborts construction. instance is assigned after the connection handler is installed and
	 * before the Game is started.
	 */
	public GameMidlet() {
		DebugLog.start(this);

		try {
			Pause.init();

			AppHost.main = new AppHost();

			GameConnection.getInstance().setHandler(ImageDecoder.create());

			GameMidlet.instance = this;

			new Game().start();

			Store.version = 0;

			Game.store = new Store();

		} catch (RuntimeException ex) {
			DebugLog.logError("GameMidlet()", ex);
			throw ex;
		} catch (Error err) {
			DebugLog.logError("GameMidlet()", err);
			throw err;
		}

		DebugLog.log("GameMidlet() xong");
	}

	protected void destroyApp(boolean unconditional) {
	}

    protected void pauseApp() {
    }

	/**
	 * Settings are initialized before the host canvas becomes current; failures are logged and
	 * rethrown in the same way as in the constructor.
	 */
	protected void startApp() {
		try {
			if (DebugLog2.logOn) {
				DebugLog2.logClientStart();
			}
			DebugLog2.logClientStartP3();

			BotSettings.initialize();

			Display.getDisplay(this).setCurrent(AppHost.main);
		} catch (RuntimeException ex) {
			DebugLog.logError("startApp", ex);
			throw ex;
		} catch (Error err) {
			DebugLog.logError("startApp", err);
			throw err;
		}

		DebugLog.log("startApp xong");
	}

	/**
	 * An empty URL is ignored. Otherwise the platform request is followed by notifyDestroyed, so
	 * the app exits after handing off the URL. The constructor must already have set instance.
	 */
	public static void openUrl(String url) {
		if (!url.equals("")) {
			try {
				instance.platformRequest(url);
				instance.notifyDestroyed();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A missing resource makes getResourceAsStream return null. The resulting exception, like any
	 * other failure, yields an empty string.
	 */
	public static String readResource(String filename) {
		InputStream stream = "".getClass().getResourceAsStream("/" + filename);

		String result;

		try {
			byte[] bytes = new byte[stream.available()];

			stream.read(bytes);

			result = new String(bytes, "UTF-8");
		} catch (Exception ex) {
			result = "";
		}

		return result;
	}

	/**
	 * Record layout: a count byte, then for each item a UTF name, UTF label, short id, byte flag
	 * and int value. All five arrays must be at least as long as itemNames. Only the low 8 bits of
	 * the count are stored, so 300 items store 44. Music.save runs only if the record was written
	 * without an exception.
	 */
	public static void saveItemTable() {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);

		try {
			out.writeByte(GameMidlet.itemNames.length);

			for (int i = 0; i < GameMidlet.itemNames.length; i++) {
				out.writeUTF(GameMidlet.itemNames[i]);
				out.writeUTF(GameMidlet.itemLabels[i]);
				out.writeShort(GameMidlet.itemIds[i]);
				out.writeByte(GameMidlet.itemFlags[i]);
				out.writeInt(GameMidlet.itemValues[i]);
			}

			// DataOutputStream writes straight through to the ByteArrayOutputStream, so taking the
			// bytes before close loses nothing.
			Prefs.putBytes("NJlink", data.toByteArray());

			out.close();

			Music.save();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
