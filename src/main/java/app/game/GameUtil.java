/*
 * Mixed helpers. They draw random ints from one shared Random, read length-prefixed bytes from a
 * packet or stream, and do literal string replace and split. They also format dotted thousands and
 * short durations, and make platform calls that send an SMS or open a URL and then end the MIDlet.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

public final class GameUtil {
    private static Random random = new Random();

    public static int nextInt(int bound) {
        return random.nextInt(bound);
    }

    /**
     * The result is in center - spread .. center + spread - 1; (0, 7) gives -7..6.
     */
    public static int randomOffset(int center, int spread) {
        return randomRange(center - spread, center + spread - 1);
    }

    /**
     * Inclusive at both ends: randomRange(3, 5) returns 3, 4 or 5. When min is not below max it
     * returns min without using the Random.
     */
    public static int randomRange(int min, int max) {
        if (min >= max) return min;
        return min + random.nextInt(max - min + 1);
    }

    public static byte[] readBytes(Packet msg) {
        try {
            // Reads an int length, then copies up to that many bytes in chunks of at most 4096. A
            // negative length or any exception returns null; a zero length returns an empty array.
            int size = msg.getReader().readInt();
            if (size < 0) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 4096));
            byte[] chunk = new byte[Math.min(size, 4096)];
            int remaining = size;
            while (remaining > 0) {
                // The last chunk is shrunk to the remaining count, so no byte past the stated
                // length is consumed.
                if (remaining < chunk.length) chunk = new byte[remaining];
                int n = msg.getReader().read(chunk);
                // If the reader ends early the loop stops, and the returned array is shorter than
                // the stated length.
                if (n <= 0) break;
                out.write(chunk, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] readPrefixedBytes(Packet msg) {
        try {
            int size = msg.getReader().readInt();
            if (size < 0) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 4096));
            byte[] chunk = new byte[Math.min(size, 4096)];
            int remaining = size;
            while (remaining > 0) {
                if (remaining < chunk.length) chunk = new byte[remaining];
                int n = msg.getReader().read(chunk);
                if (n <= 0) break;
                out.write(chunk, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] readStreamBytes(DataInputStream stream) {
        try {
            // DataInputStream.readInt takes four big-endian bytes as the length; the chunked copy
            // then works as in readBytes.
            int size = stream.readInt();
            if (size < 0) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 4096));
            byte[] chunk = new byte[Math.min(size, 4096)];
            int remaining = size;
            while (remaining > 0) {
                if (remaining < chunk.length) chunk = new byte[remaining];
                int n = stream.read(chunk);
                if (n <= 0) break;
                out.write(chunk, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plain substring replacement, not a regex. Matches are found left to right, never overlap and
     * are not rescanned, so replaceAll("aXbXc", "X", "-") gives "a-b-c". oldStr must be non-empty,
     * since indexOf("") is always 0 and the loop would never end.
     */
    public static String replaceAll(String src, String oldStr, String newStr) {
        StringBuffer result = new StringBuffer();

        int pos;
        while((pos = src.indexOf(oldStr)) != -1) {
            result.append(src.substring(0, pos) + newStr);
            src = src.substring(pos + oldStr.length());
        }

        result.append(src);
        return result.toString();
    }

    /**
     * Inserts a dot before every third digit counted from the right and keeps a leading minus.
     * "-1234567" gives "-1.234.567", and "" gives "".
     */
    public static String formatThousands(String value) {
        String result = "";
        String prefix = "";

        if (value.equals("")) {
            return result;
        } else {
            if (value.charAt(0) == '-') {
                prefix = "-";
                value = value.substring(1);
            }

            for(int i = value.length() - 1; i >= 0; --i) {
                // length - 1 - i counts the digits already placed from the right. The dot goes
                // after the digit at counts 3, 6 and so on, so it sits between groups.
                if ((value.length() - 1 - i) % 3 == 0 && value.length() - 1 - i > 0) {
                    result = new StringBuffer().append(value.charAt(i)).append(".").append(result).toString();
                } else {
                    result = new StringBuffer().append(value.charAt(i)).append(result).toString();
                }
            }

            result = new StringBuffer().append(prefix).append(result).toString();
            return result;
        }
    }

    public static void sendSms(String target, short port) {
        SmsHelper.sendSms(target, new StringBuffer().append("sms://").append(port).toString(), new MenuItem("", GameCanvas.getInstance(), 88827, null), new MenuItem("", GameCanvas.getInstance(), 88828, null));
    }

    public static void openUrl(String url) {
        try {
            GameMidlet.instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the MIDlet ends whether or not platformRequest throws.
            GameMidlet.instance.notifyDestroyed();
        }

    }

    public static String formatDuration(int seconds) {
        String result = "";
        int mins = 0;
        // A larger unit is split off only above 60 seconds, above 60 minutes or above 24 hours.
        // Example: 3725 s becomes 62 min 5 s, then 1 h 2 min, and prints "1h2'". 125 s prints
        // "02:05", and 90000 s prints "1d1h".
        if (seconds > 60) {
            mins = seconds / 60;
            seconds %= 60;
        }

        int hours = 0;
        if (mins > 60) {
            hours = mins / 60;
            mins %= 60;
        }

        int days = 0;
        if (hours > 24) {
            days = hours / 24;
            hours %= 24;
        }

        if (days > 0) {
            result = new StringBuffer().append(result).append(days).toString();
            result = new StringBuffer().append(result).append("d").toString();
            result = new StringBuffer().append(result).append(hours).append("h").toString();
        } else if (hours > 0) {
            result = new StringBuffer().append(result).append(hours).toString();
            result = new StringBuffer().append(result).append("h").toString();
            result = new StringBuffer().append(result).append(mins).append("'").toString();
        } else {
            if (mins > 9) {
                result = new StringBuffer().append(result).append(mins).toString();
            } else {
                result = new StringBuffer().append(result).append("0").append(mins).toString();
            }

            result = new StringBuffer().append(result).append(":").toString();
            if (seconds > 9) {
                result = new StringBuffer().append(result).append(seconds).toString();
            } else {
                result = new StringBuffer().append(result).append("0").append(seconds).toString();
            }
        }

        return result;
    }

    /**
     * Keeps empty pieces and always returns at least one element: "a,,b" gives {"a", "", "b"}, and
     * "ab" gives {"ab"}. The delimiter must be non-empty, for the same reason as in replaceAll.
     */
    public static String[] splitString(String source, String delimiter) {
        SyncVector tokens = new SyncVector();

        int pos;
        while((pos = source.indexOf(delimiter)) >= 0) {
            tokens.addElement(source.substring(0, pos));
            source = source.substring(pos + delimiter.length());
        }

        tokens.addElement(source);
        String[] arr = new String[tokens.size()];
        if (tokens.size() > 0) {
            for(int i = 0; i < tokens.size(); ++i) {
                arr[i] = (String)tokens.elementAt(i);
            }
        }

        return arr;
    }
}
