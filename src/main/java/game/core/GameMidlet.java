/*
 * The application entry point. The constructor builds the core singletons (profile, App canvas,
 * socket handler, game state and store), and startApp sets up tracing and the bot before showing
 * App. Both log any RuntimeException or Error and rethrow it. Static helpers open a URL, read a
 * bundled text resource and persist the link table held in five parallel static arrays.
 */
package game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import lib.Display;
import lib.MIDlet;

public class GameMidlet extends MIDlet {
	
	public static byte defaultFlag = 1;
	public static int serverPort = 14444;
	public static String serverAddress = "";
	public static GameMidlet instance;
	public static byte state;
	/**
	 * The five entry arrays are parallel, indexed together; saveLinks needs all of them to have
	 * the same length.
	 */
	public static String[] entryNames;
	public static String[] entryValues;
	public static short[] entryShorts;
	public static byte[] entryFlags;
	public static int[] entryInts;
	static {
		state = 0;
	}
	
	public GameMidlet() {
		DebugLogger.start(this);
		try {
			P3profile.init();
			App.instance = new App();
			GameSocket.getInstance().setHandler(ImageLoader.create());
			// Assigned only after App and the socket handler are set up, so a failure earlier
			// leaves instance null for openUrl.
			instance = this;
			new GameState().initState();
			Store.version = 0;
			GameState.store = new Store();
		} catch (RuntimeException rte) {
			DebugLogger.logError("GameMidlet()", rte);
			throw rte;
		} catch (Error err) {
			DebugLogger.logError("GameMidlet()", err);
			throw err;
		}
		DebugLogger.log("GameMidlet() xong");
	}
	
	protected void destroyApp(boolean unconditional) {
	}
	
	protected void pauseApp() {
	}
	
	protected void startApp() {
		try {
			if (Trace.logOn) {
				Trace.logClientStart();
			}
			Trace.logClientStartP3();
			BotHelper.initBot();
			Display.getDisplay(this).setCurrent(App.instance);
		} catch (RuntimeException rte) {
			DebugLogger.logError("startApp", rte);
			throw rte;
		} catch (Error err) {
			DebugLogger.logError("startApp", err);
			throw err;
		}
		DebugLogger.log("startApp xong");
	}
	
	/**
	 * An empty URL is ignored. Otherwise the platform is asked to open it and the app signals its
	 * own destruction; exceptions are only printed.
	 */
	public static void openUrl(String url) {
		if (!url.equals("")) {
			try {
				instance.platformRequest(url);
				instance.notifyDestroyed();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
	
	public static String readResource(String filename) {
		String content;
		// A missing resource yields a null stream, whose NullPointerException is caught below, so
		// the method returns "".
		InputStream stream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).toString());
		try {
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			content = new String(buffer, "UTF-8");
		} catch (Exception exception) {
			content = "";
		}
		return content;
	}
	
	/**
	 * Writes the count as one byte, then for each entry the name, value, short, flag byte and int,
	 * and stores the bytes under "NJlink"; any exception is printed and nothing is rethrown.
	 */
	public static void saveLinks() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try {
			dataStream.writeByte(entryNames.length);
			for (int i = 0; i < entryNames.length; i++) {
				dataStream.writeUTF(entryNames[i]);
				dataStream.writeUTF(entryValues[i]);
				dataStream.writeShort(entryShorts[i]);
				dataStream.writeByte(entryFlags[i]);
				dataStream.writeInt(entryInts[i]);
			}
			RecordStore2.writeBytes("NJlink", byteStream.toByteArray());
			dataStream.close();
			Audio.flush();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
