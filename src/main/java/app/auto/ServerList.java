/*
 * Loads the server list and installs it. The list is fetched as text over HTTP with a 14-second
 * limit, falling back to a built-in list when nothing arrives. Comma-separated name:host:port:flag
 * entries are parsed into local arrays and then installed into GameMidlet's parallel arrays
 * together. The table is then saved and the preference and picker views are refreshed. Errors come
 * back as messages, not exceptions. takeResult consumes a pending list under the ready flag.
 */
package app.auto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

import lib.Connector;

public class ServerList
{
	public static ServerList instance = new ServerList();

	/**
	 * volatile so that values written on one thread are seen on others.
	 */
	private static volatile boolean fetchDone;
	private static volatile boolean ready;
	private static volatile String pending;

	public static void addToList()
	{
		TagList.tags.addElement("NST");
	}

	public void showServerDown()
	{
		Game.showDialog("Máy chủ chưa được mở",
				new Button("OK", Game.listener, 2042002, null));
	}

	public void onIdle()
	{
	}

	/**
	 * Blocks the caller for up to 14 s in the fetch. A message is shown only when applying the
	 * list reports an error.
	 */
	public static void refreshServers()
	{
		String raw = fetchDefaultList();
		addToList();
		String message = null;
		Game.notice = null;

		message = buildServerMessage(raw);

		if (message != null)
		{
			Game.showMessage(message);
		}
	}

	/**
	 * A null source installs the built-in list and returns its error as is. Otherwise any error
	 * gets a heading, and success returns null.
	 */
	static String buildServerMessage(String source)
	{
		if (source == null)
		{
			return applyServerList(
					"Bokken:nj1.game.example:14444:0:0,"
							+ "Shuriken:nj2.game.example:14444:0:0,"
							+ "Tessen:nj2.game.example:14444:1:0,"
							+ "Kunai:nj4.game.example:14444:0:0,"
							+ "Katana:nj3.game.example:14444:0:0,"
							+ "Tone:nj5.game.example:14444:0:0,"
							+ "Sanzu:nj5.game.example:14444:1:0,"
							+ "Sensha:203.0.113.1:14444:0:0,"
							+ "Fukiya:nj5.game.example:14444:3:0,"
							+ "Tekkan:203.0.113.2:14445:0:0,"
							+ "Daisho:203.0.113.3:14444:0:0,"
							+ "Bisento:203.0.113.4:14444:0:0,"
							+ "Hirosaki:nj6.game.example:14444:0:0,"
							+ "Haruna:nj8.game.example:14444:0:0,"
							+ "Local:127.0.0.1:14444:0:0");
		}

		String error = applyServerList(source);

		if (error == null)
		{
			return null;
		}

		return "Danh sách máy chủ: " + error;
	}

	public static boolean isReady()
	{
		return ready;
	}

	/**
	 * Returns null while nothing is ready. Otherwise it consumes pending and applies it, so a null
	 * pending falls back to the built-in list.
	 */
	public static String takeResult()
	{
		String[] values = takePending();

		if (values == null)
		{
			return null;
		}

		return buildServerMessage(values[0]);
	}

	/**
	 * Synchronized so that reading pending and clearing the three flags happen as one step for
	 * other synchronized callers.
	 */
	private static synchronized String[] takePending()
	{
		if (!ready)
		{
			return null;
		}

		String source = pending;

		pending = null;
		ready = false;
		fetchDone = false;

		return new String[]{source};
	}

	static String fetchDefaultList()
	{
		return fetchUrl("http://serverlist.example/ipsv.txt");
	}

	/**
	 * Runs httpGet on a new thread and waits up to 14000 ms on the shared one-element arrays,
	 * which the anonymous class can capture as finals. Timeout, interrupt or a failed request give
	 * null. A result that arrives after the deadline is discarded.
	 */
	public static String fetchUrl(final String url)
	{
		final String[] results = new String[1];
		final boolean[] flags = new boolean[1];

		new Thread(new Runnable()
		{
			private final String target = url;
			private final String[] out = results;
			private final boolean[] finished = flags;

			public void run()
			{
				String body = null;

				try
				{
					body = httpGet(target);
				} catch (Throwable e)
				{
				}

				// Value and flag are written under the same lock the waiter holds, and notifyAll
				// wakes it.
				synchronized (out)
				{
					out[0] = body;
					finished[0] = true;
					out.notifyAll();
				}
			}
		}).start();

		long deadline = System.currentTimeMillis() + 14000L;

		synchronized (results)
		{
			// The loop re-checks the flag and recomputes the remaining time after each wake-up,
			// including spurious ones.
			while (!flags[0])
			{
				long remaining = deadline - System.currentTimeMillis();

				if (remaining <= 0)
				{
					return null;
				}

				try
				{
					results.wait(remaining);
				} catch (InterruptedException e)
				{
					return null;
				}
			}

			return results[0];
		}
	}

	/**
	 * Returns null for any status other than 200. All CR and LF bytes are dropped, so lines join:
	 * "A:h:1:0,\nB:h:2:0" becomes "A:h:1:0,B:h:2:0", and entries need commas at line ends.
	 */
	static String httpGet(final String url) throws IOException
	{
		HttpConnection conn = null;
		InputStream input = null;

		try
		{
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);

			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
			{
				return null;
			}

			input = conn.openInputStream();

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[512];
			int n;

			while ((n = input.read(chunk)) != -1)
			{
				for (int i = 0; i < n; i++)
				{
					if (chunk[i] != '\n' && chunk[i] != '\r')
					{
						buffer.write(chunk[i]);
					}
				}
			}

			return new String(buffer.toByteArray(), "UTF-8");
		} finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				} catch (Exception e)
				{
				}
			}

			if (conn != null)
			{
				try
				{
					conn.close();
				} catch (Exception e)
				{
				}
			}
		}
	}

	static String applyServerList(String source)
	{
		String[] names;
		String[] hosts;
		short[] ports;
		byte[] flags;
		int[] values;

		try
		{
			String[] entries = app.auto.GameState.split(source, ",");
			names = new String[entries.length];
			hosts = new String[entries.length];
			ports = new short[entries.length];
			flags = new byte[entries.length];
			values = new int[entries.length];

			for (int i = 0; i < entries.length; i++)
			{
				String[] fields = app.auto.GameState.split(entries[i].trim(), ":");

				if (fields.length < 4)
				{
					throw new Exception("dòng " + (i + 1) + " thiếu trường");
				}

				names[i] = fields[0];
				hosts[i] = fields[1];
				ports[i] = Short.parseShort(fields[2]);
				flags[i] = Byte.parseByte(fields[3]);
				// Each entry's value is just its position in the list.
				values[i] = i;
			}
		} catch (Exception e)
		{
			return "sai định dạng, giữ nguyên danh sách cũ (" + e.getMessage()
					+ ")";
		}

		// All five arrays are replaced together, only after the whole source has parsed.
		GameMidlet.itemNames = names;
		GameMidlet.itemLabels = hosts;
		GameMidlet.itemIds = ports;
		GameMidlet.itemFlags = flags;
		GameMidlet.itemValues = values;

		// A failure here returns a message, but the new list is already installed.
		try
		{
			GameMidlet.saveItemTable();
			Prefs.update();
			Game.onServerListChanged();
			Game.serverPicker.refresh();
		} catch (Exception e)
		{
			return "đã đổi được danh sách nhưng áp dụng lỗi (" + e.getMessage()
					+ ")";
		}

		return null;
	}
}
