/*
 * Fetches a comma-separated server list over HTTP with a 14-second timeout, parses each entry as
 * name:host:port:flag, and installs the result into GameMidlet's server arrays before reloading
 * dependent screens. When the fetch yields nothing, the built-in fallback list is applied instead.
 * pollList takes a pending list text and clears it under the class lock, so each stored text is
 * returned once, and takeServerList formats it the same way. Callers get back a message to show,
 * or null when nothing needs reporting.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import lib.Connector;

import nso.GameMidlet;

public class ServerList {

	public static ServerList instance = new ServerList();

	private static final String LIST_URL = "http://serverlist.example/ipsv.txt";


	private static volatile boolean ready;

	private static volatile boolean hasList;

	private static volatile String listText;
	public static void addNstTag() {
		LogList.entries.addElement("NST");
	}


	public void showServerError() {
		Game.showDialog("Máy chủ chưa được mở", new Button("OK", Game.listener, 2042002, null));
	}

	public void onClose() {
	}

	/**
	 * Blocks the caller's thread for up to 14 seconds, then applies the fetched or fallback list
	 * and shows any resulting message.
	 */
	public static void refreshServers() {
		String fetched = fetchList();
		addNstTag();
		Game.pendingServerList = null;
		String msg = formatList(fetched);
		if (msg != null) {
			Game.showMessage(msg);
		}
	}


	/**
	 * A null text means the fetch failed: the fallback is applied and its result returned without
	 * a prefix. Otherwise a parse or apply error comes back prefixed, and success gives null.
	 */
	static String formatList(String text) {
		if (text == null) {
			text = applyServerList("Bokken:nj1.server.example:14444:0:0,Shuriken:nj2.server.example:14444:0:0,Tessen:nj2.server.example:14444:1:0,Kunai:nj4.server.example:14444:0:0,Katana:nj3.server.example:14444:0:0,Tone:nj5.server.example:14444:0:0,Sanzu:nj5.server.example:14444:1:0,Sensha:203.0.113.10:14444:0:0,Fukiya:nj5.server.example:14444:3:0,Tekkan:203.0.113.11:14445:0:0,Daisho:203.0.113.12:14444:0:0,Bisento:203.0.113.13:14444:0:0,Hirosaki:nj6.server.example:14444:0:0,Haruna:nj8.server.example:14444:0:0,Local:127.0.0.1:14444:0:0");
			return text;
		}
		String msg = applyServerList(text);
		return msg == null ? null : "Danh sách máy chủ: " + msg;
	}


	public static boolean isReady() {
		return hasList;
	}


	/**
	 * Returns null when no list is pending, else the message from applying it.
	 */
	public static String takeServerList() {
		String[] l = pollList();
		if (l == null) return null;
		return formatList(l[0]);
	}

	private static synchronized String[] pollList() {
		if (hasList == false) return null;

		String text = listText;
		listText = null;
		hasList = false;
		ready = false;
		return new String[] { text };
	}


	static String fetchList() {

		return fetchWithTimeout(LIST_URL);
	}

	/**
	 * Downloads on a new thread while the caller waits on holder for at most 14000 ms; on timeout
	 * or interrupt null is returned and the worker keeps running, its later result discarded.
	 * Looping on done covers wakeups before the worker finishes and a worker that finished before
	 * wait was entered.
	 */
	public static String fetchWithTimeout(final String url) {
		final String[] holder = new String[1];
		final boolean[] done = new boolean[1];
		new Thread(new Runnable() {
			public void run() {
				String got = null;
				try {
					got = download(url);
				} catch (Throwable t) {

				}
				// Result and done flag are published under the same lock the waiting thread holds
				// while checking them.
				synchronized (holder) {
					holder[0] = got;
					done[0] = true;
					holder.notifyAll();
				}
			}
		}).start();

		long deadline = System.currentTimeMillis() + 14000;
		synchronized (holder) {
			while (!done[0]) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) return null;
				try {
					holder.wait(wait);
				} catch (InterruptedException ie) {
					return null;
				}
			}
			return holder[0];
		}
	}


	/**
	 * Any status other than 200 yields null. CR and LF bytes are dropped, so entries must be
	 * separated by commas rather than line breaks.
	 */
	static String download(String url) throws IOException {
		HttpConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);
			int code = conn.getResponseCode();
			if (code != HttpConnection.HTTP_OK) return null;

			in = ((InputConnection) conn).openInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) != -1) {
				for (int i = 0; i < n; i++) {

					if (buf[i] == '\n' || buf[i] == '\r') continue;
					bo.write(buf[i]);
				}
			}
			return new String(bo.toByteArray(), "UTF-8");
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception ig) {}
			}
			if (conn != null) {
				try { ((Connection) conn).close(); } catch (Exception ig) {}
			}
		}
	}


	/**
	 * Parses every entry into temporary arrays before assigning any of them, so a malformed entry
	 * leaves the old list in place. Each entry needs at least four colon-separated fields, the
	 * port must fit a short and the flag a byte; "A:h:14444:0" gives port 14444 and flag 0.
	 */
	static String applyServerList(String text) {
		String[] names;
		String[] hosts;
		short[] ports;
		byte[] flags;
		int[] indexes;
		try {
			String[] parts = AppUtil.split(text, ",");
			names = new String[parts.length];
			hosts = new String[parts.length];
			ports = new short[parts.length];
			flags = new byte[parts.length];
			indexes = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				String[] f = AppUtil.split(parts[i].trim(), ":");
				if (f.length < 4) throw new Exception("dòng " + (i + 1) + " thiếu trường");
				names[i] = f[0];
				hosts[i] = f[1];
				ports[i] = Short.parseShort(f[2]);
				flags[i] = Byte.parseByte(f[3]);
				indexes[i] = i;
			}
		} catch (Exception pe) {
			return "sai định dạng, giữ nguyên danh sách cũ (" + pe.getMessage() + ")";
		}

		// Once the arrays are replaced, a failure in the reload steps returns an error but the new
		// list stays installed.
		GameMidlet.serverNames = names;
		GameMidlet.serverHosts = hosts;
		GameMidlet.serverPorts = ports;
		GameMidlet.serverFlags = flags;
		GameMidlet.serverIndexes = indexes;
		try {
			GameMidlet.reloadServers();
			ResourceLocator.reload();
			Game.refreshScreen();
			Game.serverPanel.refresh();
			return null;
		} catch (Exception e) {
			return "đã đổi được danh sách nhưng áp dụng lỗi (" + e.getMessage() + ")";
		}
	}
}
