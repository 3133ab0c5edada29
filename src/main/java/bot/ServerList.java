/*
 * Fetches a comma-separated server list over HTTP within a 14 s limit and parses it. On success it
 * replaces the GameMidlet link arrays, saves them and rebuilds the menus. A failed fetch falls
 * back to a built-in list, and a malformed list keeps the old arrays and returns a message.
 * Separately, pendingList and pending form a one-slot handoff: takePendingServers consumes the
 * stored text once and applies it the same way.
 */
package bot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import lib.Connector;

public class ServerList {
	public static ServerList instance = new ServerList();
	private static volatile boolean ready;

	private static volatile boolean pending;
	private static volatile String pendingList;

	public static void addNstTag() {
		Menu.items.addElement("NST");
	}

	public void showServerDown() {
		Game.showDialog("M\u00E1y ch\u1EE7 ch\u01B0a \u0111\u01B0\u1EE3c m\u1EDF",
				new Button("OK", Game.dialogScreen, 2042002, null));
	}

	public void onCancel() {
		// bo qua
	}

	/**
	 * Blocks the caller for up to 14 s inside fetchServerList. NST is appended to Menu.items on
	 * every call, whether or not the fetch worked.
	 */
	public static void refreshServerList() {
		String data = ServerList.fetchServerList();
		ServerList.addNstTag();
		Game.serverMessage = null;
		String msg = ServerList.buildServerMessage(data);
		if (msg != null) {
			Game.showMessage(msg);
		}
	}

	/**
	 * When data is null, the built-in list is applied and that call's result is returned without
	 * the prefix. A success therefore returns null on both paths.
	 */
	static String buildServerMessage(String data) {
		if (data == null) {
			return applyServerList(
					"Bokken:s1.game.example:14444:0:0,Shuriken:s2.game.example:14444:0:0,Tessen:s2.game.example:14444:1:0,Kunai:s4.game.example:14444:0:0,Katana:s3.game.example:14444:0:0,Tone:s5.game.example:14444:0:0,Sanzu:s5.game.example:14444:1:0,Sensha:203.0.113.10:14444:0:0,Fukiya:s5.game.example:14444:3:0,Tekkan:203.0.113.11:14445:0:0,Daisho:203.0.113.12:14444:0:0,Bisento:203.0.113.13:14444:0:0,Hirosaki:s6.game.example:14444:0:0,Haruna:s8.game.example:14444:0:0,Local:127.0.0.1:14444:0:0");
		}
		String error = applyServerList(data);
		return error == null ? null : "Danh s\u00E1ch m\u00E1y ch\u1EE7: " + error;
	}

	/**
	 * Returns pending, not ready.
	 */
	public static boolean isReady() {
		return pending;
	}

	/**
	 * A null result means either nothing was pending or the list applied cleanly; a string is the
	 * error from buildServerMessage.
	 */
	public static String takePendingServers() {
		String[] imgSlot = takePendingArray();
		if (imgSlot == null) {
			return null;
		}
		return buildServerMessage(imgSlot[0]);
	}

	/**
	 * Synchronized so that reading and clearing pendingList happen as one step, and each stored
	 * list is taken only once. The array wrapper separates "nothing pending" (null) from a pending
	 * null list, which then takes the built-in fallback.
	 */
	private synchronized static String[] takePendingArray() {
		if (!pending) {
			return null;
		}
		String data = pendingList;
		pendingList = null;
		pending = false;
		ready = false;
		return new String[] { data };
	}

	static String fetchServerList() {
		return fetchWithTimeout("http://list.example/ipsv.txt");
	}

	/**
	 * Runs fetchUrl on a new thread and waits on the result array until the worker sets done or
	 * 14000 ms pass. A timeout or interruption returns null while the worker keeps running, and
	 * its later result is discarded.
	 */
	public static String fetchWithTimeout(final String url) {
		final String[] result = new String[1];
		final boolean[] done = new boolean[1];
		new Thread(new Runnable() {
			private final String target = url;
			private final String[] resultBox = result;
			private final boolean[] doneFlag = done;

			public void run() {
				String s = null;
				try {
					s = ServerList.fetchUrl(target);
				} catch (Throwable t) {
					s = null;
				}
				synchronized (resultBox) {
					resultBox[0] = s;
					doneFlag[0] = true;
					resultBox.notifyAll();
				}
			}
		}).start();
		// The deadline is fixed once, so an early wakeup shortens the remaining wait instead of
		// restarting it. For example, after a wakeup at 5 s the next wait is 9000 ms.
		long deadline = System.currentTimeMillis() + 14000L;
		synchronized (result) {
			while (!done[0]) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0L) {
					return null;
				}
				try {
					result.wait(wait);
				} catch (InterruptedException e) {
					return null;
				}
			}
			// A null here can also mean the fetch threw or returned a status other than 200.
			return result[0];
		}
	}

	static String fetchUrl(String url) throws IOException {
		HttpConnection c = null;
		InputStream is = null;
		try {
			c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			int code = c.getResponseCode();
			// Any status other than 200 yields null, which buildServerMessage treats like a failed
			// fetch and answers with the built-in list.
			if (code != 200) {
				return null;
			}
			is = ((InputConnection) c).openInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = is.read(buf)) != -1) {
				for (int i = 0; i < n; i++) {
					// CR and LF bytes are dropped, so entries split across lines are joined and
					// must still be separated by commas. For example, "A:h:1:0,\nB:h:2:0" becomes
					// "A:h:1:0,B:h:2:0".
					if (buf[i] != '\n' && buf[i] != '\r') {
						bos.write(buf[i]);
					}
				}
			}
			// Decoded as UTF-8 only after all bytes are collected, so a multibyte character split
			// across two reads stays intact.
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (c != null) {
				try {
					((Connection) c).close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Apply the server list (entries separated by ',') to the GameMidlet server
	 * arrays and rebuild the Game menus. Returns null on success, otherwise the
	 * failure message.
	 */
	/*
	 * format: name:host:port:type[:...], entries separated by ','
	 */
	static String applyServerList(String text) {
		// Parses into local arrays first, so a bad entry leaves the current GameMidlet arrays
		// untouched.
		String[] titles;
		String[] urls;
		short[] kinds;
		byte[] codes;
		int[] flags;
		try {
			String[] parts = GameState.splitString(text, ",");
			titles = new String[parts.length]; // name
			urls = new String[parts.length]; // host
			kinds = new short[parts.length]; // port
			codes = new byte[parts.length]; // type
			flags = new int[parts.length]; // entry index
			for (int i = 0; i < parts.length; i++) {
				// fields: name:host:port:type
				String[] fields = GameState.splitString(parts[i].trim(), ":");
				// An entry with fewer than four fields rejects the whole list, and fields after
				// the fourth are ignored. For example, "N:h:14444:0:9" gives title N, host h, port
				// 14444 and type 0.
				if (fields.length < 4)
					throw new Exception("d\u00F2ng " + (i + 1) + " thi\u1EBFu tr\u01B0\u1EDDng");
				titles[i] = fields[0];
				urls[i] = fields[1];
				// A port outside the short range, such as 70000, or a type outside the byte range
				// throws and rejects the whole list.
				kinds[i] = Short.parseShort(fields[2]);
				codes[i] = Byte.parseByte(fields[3]);
				flags[i] = i;
			}
		} catch (Exception e) {
			return "sai \u0111\u1ECBnh d\u1EA1ng, gi\u1EEF nguy\u00EAn danh s\u00E1ch c\u0169 (" + e.getMessage() + ")";
		}

		// Commit and apply to the menu.
		GameMidlet.linkTitles = titles;
		// The arrays are published under different names: ports go to linkFlags, types to
		// linkKinds and indexes to linkCodes. AccountAutoLogin checks its 1-based server number
		// against linkTitles.length.
		GameMidlet.linkUrls = urls;
		GameMidlet.linkFlags = kinds;
		GameMidlet.linkKinds = codes;
		GameMidlet.linkCodes = flags;
		// The arrays have already been replaced when this runs, so a failure here leaves the new
		// list in place, and the returned message reports that.
		try {
			GameMidlet.saveLinks();
			Storage.save();
			Game.rebuild();
			Game.serverMenu.refresh();
			return null;
		} catch (Exception e) {
			return "\u0111\u00E3 \u0111\u1ED5i \u0111\u01B0\u1EE3c danh s\u00E1ch nh\u01B0ng \u00E1p d\u1EE5ng l\u1ED7i (" + e.getMessage() + ")";
		}
	}
}
