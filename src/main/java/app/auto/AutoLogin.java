/*
 * Logs in automatically from the resource /acc.txt. The account line is picked by the mer.slot
 * property and must hold user,pass,server. The file is read once, on the first login-screen call.
 * That call fills in the credentials, selects the 1-based server and fires the screen's 1003
 * action. A later character-select call picks the first existing character and fires 1000. Static
 * flags keep each step to a single run: loaded, enabled, done (login fired) and skipped (character
 * select handled). onCharSelect acts only after onLoginScreen has set done.
 */
package app.auto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class AutoLogin
{
	/**
	 * Set by load even when loading fails, so the file and property are read only once per run.
	 */
	private static boolean loaded;
	private static boolean enabled;

	private static String username = "";
	private static String password = "";

	private static int slot = 1;
	private static int serverIndex = -1;

	/**
	 * Set once the login attempt starts; it is never cleared, so a later return to the login
	 * screen is left manual.
	 */
	private static boolean done;
	private static boolean skipped;

	public static void onLoginScreen(Music screen)
	{
		if (done)
		{
			return;
		}

		ensureLoaded();

		if (!enabled)
		{
			return;
		}

		if (screen == null || Game.currentScreen != screen)
		{
			return;
		}

		if (GameMidlet.itemNames == null
				|| GameMidlet.itemNames.length == 0)
		{
			return;
		}

		// serverIndex is 1-based: with 5 entries, values 1 to 5 pass and 6 disables auto login.
		if (!isValidServer(GameMidlet.itemNames.length))
		{
			disable("server " + serverIndex + " ngoai dai 1.."
					+ GameMidlet.itemNames.length);
			return;
		}

		// Set before the try, so an exception during login does not cause a retry on every later
		// call.
		done = true;

		try
		{
			// selectServer takes a zero-based index, so server 1 maps to 0.
			Music.selectServer(serverIndex - 1);
			Music.username = username;
			Music.password = password;

			System.out.println("[ACC] auto login user=\"" + username
					+ "\" server=" + serverIndex + " slot=" + slot);

			screen.perform(1003, null);
		} catch (Throwable e)
		{
			System.out.println("[ACC] loi khi auto login: "
					+ e.getClass().getName());
		}
	}

	/**
	 * Auto vao nhan vat dau tien o man chon nhan vat. Chi chay neu dang co flag
	 * {@link #done} (vua auto login) - khong lam gi neu khong bat AutoLogin.
	 *
	 * Account chua co nhan vat thi giu flow tao nhan vat cu.
	 */
	public static void onCharSelect(Session screen)
	{
		if (shouldSkip())
		{
			return;
		}

		if (screen == null || Game.currentScreen != screen)
		{
			return;
		}

		if (screen.charNames == null)
		{
			return;
		}

		// For charNames {null, "A"}, this gives 1; an array that is all null gives -1.
		int index = firstNonNullIndex(screen.charNames);

		if (index < 0)
		{
			// Account chua co nhan vat: giu flow tao nhan vat
			skipped = true;
			System.out.println("[ACC] account chua co nhan vat -> giu flow tao nhan vat");
			return;
		}

		// Set before perform, so a selection that throws is not retried.
		skipped = true;

		try
		{
			screen.selectedIndex = index;

			System.out.println("[ACC] auto chon nhan vat slot=" + index
					+ " ten=\"" + screen.charNames[index] + "\"");

			screen.perform(1000, null);
		} catch (Throwable e)
		{
			System.out.println("[ACC] loi khi auto chon nhan vat: "
					+ e.getClass().getName());
		}
	}

	/**
	 * True once character select has been handled, when no auto login was fired, when the config
	 * is disabled, or while ActionHelper.busy is set.
	 */
	static boolean shouldSkip()
	{
		return skipped || !done || !enabled || ActionHelper.busy;
	}

	static int firstNonNullIndex(String[] strings)
	{
		if (strings == null)
		{
			return -1;
		}

		for (int i = 0; i < strings.length; i++)
		{
			if (strings[i] != null)
			{
				return i;
			}
		}

		return -1;
	}

	static boolean isValidServer(int count)
	{
		return (serverIndex >= 1 && serverIndex <= count);
	}

	/**
	 * Null, blank, non-numeric and values below 1 all fall back to slot 1; " 3 " gives 3.
	 */
	static int parseSlot(String raw)
	{
		if (raw == null)
		{
			return 1;
		}

		String text = raw.trim();

		if (text.length() == 0)
		{
			return 1;
		}

		try
		{
			int value = Integer.parseInt(text);

			if (value < 1)
			{
				return 1;
			}

			return value;
		} catch (Exception e)
		{
			return 1;
		}
	}

	/**
	 * Returns the index-th non-blank line, counting from 1, trimmed. For "a\n\n b\r\n" with index
	 * 2, the result is "b": the blank line is not counted and trim removes the \r.
	 */
	static String getLine(String content, int index)
	{
		if (content == null || index < 1)
		{
			return null;
		}

		int lineCount = 0;
		int start = 0;
		int length = content.length();

		// Runs to i == length so that a last line with no trailing newline is still emitted.
		for (int i = 0; i <= length; i++)
		{
			if (i < length && content.charAt(i) != '\n')
			{
				continue;
			}

			String line = content.substring(start, i).trim();

			start = i + 1;

			if (line.length() == 0)
			{
				continue;
			}

			lineCount++;

			if (lineCount == index)
			{
				return line;
			}
		}

		return null;
	}

	/**
	 * Needs exactly two commas and three non-empty fields. "u, p ,2" gives {"u","p","2"}; "u,p"
	 * and "u,p,2,x" give null, so a password cannot contain a comma.
	 */
	static String[] parseAccount(String line)
	{
		if (line == null)
		{
			return null;
		}

		int first = line.indexOf(',');

		if (first < 0)
		{
			return null;
		}

		int second = line.indexOf(',', first + 1);

		if (second < 0)
		{
			return null;
		}

		int third = line.indexOf(',', second + 1);

		if (third >= 0)
		{
			return null;
		}

		String user = line.substring(0, first).trim();
		String pass = line.substring(first + 1, second).trim();
		String server = line.substring(second + 1).trim();

		if (user.length() == 0 || pass.length() == 0
				|| server.length() == 0)
		{
			return null;
		}

		return new String[]{user, pass, server};
	}

	/**
	 * Only checks for at least 1; the upper bound is checked against the live server count at
	 * login time.
	 */
	static int parseServer(String raw)
	{
		if (raw == null)
		{
			return -1;
		}

		try
		{
			int value = Integer.parseInt(raw.trim());

			if (value < 1)
			{
				return -1;
			}

			return value;
		} catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Clears all account state first, so any failure leaves enabled false and empty credentials.
	 * The slot is parsed before the content check so that every message can report it.
	 */
	static boolean load(String content, String property)
	{
		loaded = true;
		enabled = false;

		username = "";
		password = "";
		serverIndex = -1;
		slot = parseSlot(property);

		if (content == null)
		{
			disable("khong doc duoc /acc.txt");
			return false;
		}

		String line = getLine(stripBom(content), slot);

		if (line == null)
		{
			disable("/acc.txt khong co dong " + slot);
			return false;
		}

		String[] values = parseAccount(line);

		if (values == null)
		{
			disable("dong " + slot + " sai dinh dang (can user,pass,so_server)");
			return false;
		}

		int index = parseServer(values[2]);

		if (index < 0)
		{
			disable("dong " + slot + " co so server khong hop le");
			return false;
		}

		username = values[0];
		password = values[1];
		serverIndex = index;
		enabled = true;
		return true;
	}

	private static void ensureLoaded()
	{
		if (loaded) return;

		load(readAccountFile(), readSlotProperty());
	}

	/**
	 * A non-blank application property wins over the system property. A null result from both lets
	 * parseSlot pick slot 1.
	 */
	private static String readSlotProperty()
	{
		String app = readAppProperty();

		if (app != null && app.trim().length() > 0)
		{
			return app;
		}

		try
		{
			return System.getProperty("mer.slot");
		} catch (Throwable e)
		{
			return null;
		}
	}

	private static String readAppProperty()
	{
		try
		{
			return GameMidlet.instance == null ? null
					: GameMidlet.instance.getAppProperty("mer.slot");
		} catch (Throwable e)
		{
			return null;
		}
	}

	/**
	 * Reads the whole resource as UTF-8. Any failure yields null, which load reports as an
	 * unreadable file.
	 */
	private static String readAccountFile()
	{
		InputStream stream = null;

		try
		{
			stream = "".getClass().getResourceAsStream("/acc.txt");

			if (stream == null)
			{
				return null;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int read;

			// Stops on end of stream (-1) and also on a zero-length read.
			while ((read = stream.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}

			return new String(out.toByteArray(), "UTF-8");
		} catch (Throwable e)
		{
			return null;
		} finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			} catch (Throwable e)
			{
			}
		}
	}

	/**
	 * A UTF-8 byte order mark decodes to U+FEFF. Removing it keeps it out of the first username.
	 */
	private static String stripBom(String content)
	{
		if (content != null && content.length() > 0
				&& content.charAt(0) == '\uFEFF')
		{
			return content.substring(1);
		}

		return content;
	}

	/**
	 * Clears only enabled; done and skipped are left as they are.
	 */
	private static void disable(String reason)
	{
		enabled = false;
		System.out.println("[ACC] tat auto login: " + reason
				+ " -> giu man dang nhap tay");
	}
}
