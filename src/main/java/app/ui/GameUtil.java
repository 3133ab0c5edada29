/*
 * Static helpers for random numbers, length-prefixed byte reads, string replace and split, number
 * and duration text, and SMS or URL requests. Each byte reader reads an int length, rejects a
 * negative one and copies the body in chunks of up to 4096 bytes. On any failure it prints the
 * stack trace and returns null instead of throwing.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

public final class GameUtil {
	private static Random random = new Random();

	public static int randomBelow(int maxExclusive) {
		return random.nextInt(maxExclusive);
	}

	/**
	 * Gives base-spread..base+spread-1, so base 100 with spread 5 gives 95..104, and spread 0
	 * returns base.
	 */
	public static int randomJitter(int base, int spread) {
		return randomRange(base - spread, base + spread - 1);
	}

	/**
	 * Both ends are inclusive: (3, 5) draws 3 + nextInt(3), so 3..5. When min >= max, min is
	 * returned.
	 */
	public static int randomRange(int min, int max) {
		if (min >= max) {
			return min;
		}
		return min + random.nextInt(max - min + 1);
	}

	public static byte[] readPacketBytes(Packet packet) {
		try {
			int length = packet.getInput().readInt();
			if (length < 0) {
				throw new IOException("length " + length);
			}
			// Capacity is capped at 4096, so a huge declared length allocates nothing up front.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
			while (out.size() < length) {
				byte[] chunk = new byte[Math.min(4096, length - out.size())];
				// read may return fewer bytes than asked, so only n are copied and the loop asks
				// again; -1 means the body ended early.
				int n = packet.getInput().read(chunk);
				if (n < 0) {
					throw new EOFException();
				}
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] readPacketBytesSafe(Packet packet) {
		try {
			int length = packet.getInput().readInt();
			if (length < 0) {
				throw new IOException("length " + length);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
			while (out.size() < length) {
				byte[] chunk = new byte[Math.min(4096, length - out.size())];
				int n = packet.getInput().read(chunk);
				if (n < 0) {
					throw new EOFException();
				}
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same framing, with the length read as four big-endian bytes.
	 */
	public static byte[] readStreamBytes(DataInputStream in) {
		try {
			int length = in.readInt();
			if (length < 0) {
				throw new IOException("length " + length);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
			while (out.size() < length) {
				byte[] chunk = new byte[Math.min(4096, length - out.size())];
				int n = in.read(chunk);
				if (n < 0) {
					throw new EOFException();
				}
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * from must be non-empty: indexOf of an empty string is always 0, so the loop would never end.
	 * replaceAll("a-b-c", "-", "+") gives "a+b+c", and inserted text is not searched again.
	 */
	public static String replaceAll(String source, String from, String to) {
		StringBuffer buffer = new StringBuffer();
		int index;
		while ((index = source.indexOf(from)) != -1) {
			buffer.append(source.substring(0, index) + to);
			source = source.substring(index + from.length());
		}
		buffer.append(source);
		return buffer.toString();
	}

	public static String formatThousands(String value) {
		String result = "";
		String prefix = "";
		if (value.equals("")) {
			return result;
		}
		if (value.charAt(0) == '-') {
			prefix = "-";
			value = value.substring(1);
		}
		// A dot goes before each digit a positive multiple of 3 places from the end, so "-1234567"
		// becomes "-1.234.567".
		for (int i = value.length() - 1; i >= 0; i--) {
			if ((value.length() - 1 - i) % 3 == 0 && value.length() - 1 - i > 0) {
				result = value.charAt(i) + "." + result;
			} else {
				result = value.charAt(i) + result;
			}
		}
		return prefix + result;
	}

	public static void sendSms(String text, short port) {
		SmsLauncher.sendSms(text, new StringBuffer().append("sms://").append(port).toString(), new SmsCallback("",
				Game.getName(), 88827, null), new SmsCallback("", Game.getName(), 88828, null));
	}

	public static void openUrl(String url) {
		try {
			GameMidlet.instance.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This runs even when platformRequest throws, so every call ends the MIDlet.
			GameMidlet.instance.notifyDestroyed();
		}
	}

	public static String formatDuration(int seconds) {
		String result = "";
		int remain = seconds;
		int minutes = 0;
		int hours = 0;
		int days = 0;
		if (remain >= 60) {
			minutes = remain / 60;
			remain %= 60;
		}
		if (minutes >= 60) {
			hours = minutes / 60;
			minutes %= 60;
		}
		if (hours >= 24) {
			days = hours / 24;
			hours %= 24;
		}
		// 90061 s gives "1d1h", 3725 s gives "1h2'" and 125 s gives "02:05"; only the last form
		// pads to two digits.
		if (days > 0) {
			result = new StringBuffer().append(result).append(days).append("d").toString();
			result = new StringBuffer().append(result).append(hours).append("h").toString();
		} else if (hours > 0) {
			result = new StringBuffer().append(result).append(hours).append("h").toString();
			result = new StringBuffer().append(result).append(minutes).append("'").toString();
		} else {
			if (minutes > 9) {
				result = new StringBuffer().append(result).append(minutes).toString();
			} else {
				result = new StringBuffer().append(result).append("0").append(minutes).toString();
			}
			result = new StringBuffer().append(result).append(":").toString();
			if (remain > 9) {
				result = new StringBuffer().append(result).append(remain).toString();
			} else {
				result = new StringBuffer().append(result).append("0").append(remain).toString();
			}
		}
		return result;
	}

	/**
	 * separator must be non-empty, as in replaceAll. The tail is always added, so "a,,b" gives
	 * "a", "", "b", and text with no separator gives one element.
	 */
	public static String[] splitString(String source, String separator) {
		SyncVector parts = new SyncVector();
		int index = source.indexOf(separator);
		while (index >= 0) {
			parts.addElement(source.substring(0, index));
			source = source.substring(index + separator.length());
			index = source.indexOf(separator);
		}
		parts.addElement(source);
		String[] array = new String[parts.size()];
		if (parts.size() > 0) {
			for (int i = 0; i < parts.size(); i++) {
				array[i] = (String) parts.elementAt(i);
			}
		}
		return array;
	}
}
