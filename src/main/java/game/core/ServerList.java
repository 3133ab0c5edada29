package game.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

import lib.Connector;

/**
 * Fetches a server list over HTTP with a 14-second limit, or uses a built-in list when that
 * returns null. It parses comma-separated name:host:port:flag entries, swaps them into
 * GameMidlet's parallel entry arrays, then saves and refreshes the menus. buildServerMessage
 * returns null on success or text describing the failure, and refreshServerList shows that text.
 * takePending hands over a result only while ready is set and clears the flags in one synchronized
 * step.
 */
public class ServerList {
	public static ServerList instance = new ServerList();

	private static volatile boolean fetching;

	private static volatile boolean ready;

	private static volatile String result;

	public static void addNstTag() {
		TagList.tags.addElement("NST");
	}

	public void showServerClosed() {
		GameState.showMessage("Máy chủ chưa được mở", new Button("OK", GameState.menuListener, 2042002, null));
	}

	public void onTick() {
	}

	public static void refreshServerList() {
		String serverString = fetchDefaultList();
		addNstTag();
		GameState.pendingText = null;

		String message = buildServerMessage(serverString);
		if (message != null) {
			GameState.showText(message);
		}
	}

	/**
	 * Without downloaded text the built-in list is applied and any failure text is returned
	 * unprefixed. A downloaded list's failure text gets the "Danh sách máy chủ: " prefix.
	 */
	static String buildServerMessage(String serverString) {
		if (serverString == null) {
			serverString =
				      "Bokken:s1.server.example:14444:0:0,"
					+ "Shuriken:s2.server.example:14444:0:0,"
					+ "Tessen:s2.server.example:14444:1:0,"
					+ "Kunai:s4.server.example:14444:0:0,"
					+ "Katana:s3.server.example:14444:0:0,"
					+ "Tone:s5.server.example:14444:0:0,"
					+ "Sanzu:s5.server.example:14444:1:0,"
					+ "Sensha:203.0.113.10:14444:0:0,"
					+ "Fukiya:s5.server.example:14444:3:0,"
					+ "Tekkan:203.0.113.11:14445:0:0,"
					+ "Daisho:203.0.113.12:14444:0:0,"
					+ "Bisento:203.0.113.13:14444:0:0,"
					+ "Hirosaki:s6.server.example:14444:0:0,"
					+ "Haruna:s8.server.example:14444:0:0,"
					+ "Local:127.0.0.1:14444:0:0";
			return applyServerList(serverString);
		}
		String message = applyServerList(serverString);
		return (message == null)
			? null
			: ("Danh sách máy chủ: " + message);
	}

	public static boolean isReady() {
		return ready;
	}

	/**
	 * Returns null until a pending result is ready; each result can be taken only once.
	 */
	public static String takeServerList() {
		String[] args = takePending();
		return (args == null) ? null : buildServerMessage(args[0]);
	}

	private static synchronized String[] takePending() {
		if (!ready) {
			return null;
		}
		String r = result;
		result = null;
		ready = false;
		fetching = false;
		return new String[]{r};
	}

	static String fetchDefaultList() {
		return fetchWithTimeout("http://config.server.example/ipsv.txt");
	}

	/**
	 * Downloads on a separate thread and waits on the shared array for at most 14 seconds. On
	 * timeout or interrupt it returns null while the thread runs on and its late result is
	 * dropped. The done flag covers spurious wakeups and a notify that arrives before the wait
	 * begins.
	 */
	public static String fetchWithTimeout(final String url) {
		final String[] results = new String[1];
		final boolean[] done = new boolean[1];
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data = null;
				try {
					data = downloadText(url);
				} catch (Throwable e) {
				}
				synchronized (results) {
					results[0] = data;
					done[0] = true;
					results.notifyAll();
				}
			}
		}).start();

		long deadline = System.currentTimeMillis() + 14000;
		synchronized (results) {
			while (!done[0]) {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0) {
					return null;
				}
				try {
					results.wait(remaining);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return results[0];
		}
	}

	/**
	 * Any status other than 200 gives null. CR and LF bytes are dropped before decoding, so a list
	 * spread over lines becomes one string; "A:h:1:0,\nB:h:2:0" still reads as two entries.
	 */
	static String downloadText(String url) throws IOException {
		HttpConnection con = null;
		InputStream in = null;
		try {
			con = (HttpConnection) Connector.open(url);
			con.setRequestMethod(HttpConnection.GET);

			if (con.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}

			in = con.openInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[512];
			int n;
			while ((n = in.read(chunk)) != -1) {
				for (int i = 0; i < n; i++) {
					if (chunk[i] != '\n' && chunk[i] != '\r') {
						buf.write(chunk[i]);
					}
				}
			}
			return new String(buf.toByteArray(), "UTF-8");
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception ignored) { }
			}
			if (con != null) {
				try { con.close(); } catch (Exception ignored) { }
			}
		}
	}

	/**
	 * Parses into new arrays and assigns them to GameMidlet only after every entry has parsed, so
	 * one bad entry leaves the old list in place. Each entry needs at least four colon-separated
	 * fields; the port must fit a short and the flag a byte, so port 14444 parses. entryInts
	 * records each entry's position.
	 */
	static String applyServerList(String message) {
		String[] newNames;
		String[] newValues;
		short[] newShorts;
		byte[] newFlags;
		int[] newInts;
		try {
			String[] lines = BotHelper.split(message, ",");

			newNames = new String[lines.length];
			newValues = new String[lines.length];
			newShorts = new short[lines.length];
			newFlags = new byte[lines.length];
			newInts = new int[lines.length];
			for (int i = 0; i < lines.length; i++) {
				String[] fields = BotHelper.split(lines[i].trim(), ":");
				if (fields.length < 4) {
					throw new Exception("dòng " + (i + 1) + " thiếu trường");
				}
				newNames[i] = fields[0];                      // tên server
				newValues[i] = fields[1];                      // host
				newShorts[i] = Short.parseShort(fields[2]);   // port
				newFlags[i] = Byte.parseByte(fields[3]);     // flag
				newInts[i] = i;
			}
		} catch (Exception e) {
			return "sai định dạng, giữ nguyên danh sách cũ (" + e.getMessage() + ")";
		}

		// If saving or refreshing fails after this point, the new arrays remain in use and the
		// returned text says so.
		GameMidlet.entryNames = newNames;
		GameMidlet.entryValues = newValues;
		GameMidlet.entryShorts = newShorts;
		GameMidlet.entryFlags = newFlags;
		GameMidlet.entryInts = newInts;

		try {
			GameMidlet.saveLinks();
			RecordStore2.save();
			GameState.refresh();
			GameState.serverMenu.refresh();
			return null;
		} catch (Exception e) {
			return "đã đổi được danh sách nhưng áp dụng lỗi (" + e.getMessage() + ")";
		}
	}
}
