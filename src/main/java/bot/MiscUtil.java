/*
 * Unrelated helpers that share one Random: random numbers in a range, length-prefixed byte
 * reading, string replacement and splitting, number and duration formatting, and hand-offs for SMS
 * and URLs. The three public byte readers all delegate to readLengthPrefixed and turn any
 * exception into null.
 */
package bot;

// Tap hop cac ham tien ich va xu ly chuoi
public final class MiscUtil {

    private static java.util.Random rng = new java.util.Random();


    public static int nextRandom(int bound) {
        return rng.nextInt(bound);
    }


    /**
     * Tra ve gia tri ngau nhien trong khoang [base - spread, base + spread - 1] (gom ca 2 dau);
     * (0, 7) cho [-7, 6].
     */
    public static int randomJitter(int base, int spread) {
        return randomInRange(base - spread, base + spread - 1);
    }

    public static int randomInRange(int lo, int hi) {
        // Both ends are inclusive: (3,5) returns 3 + nextInt(3), so 3, 4 or 5. When lo is not
        // below hi, lo is returned without drawing.
        if (lo >= hi) return lo;
        return lo + rng.nextInt(hi - lo + 1);
    }

    /**
     * Reads a big-endian int length, then that many bytes through a buffer of at most 4096 bytes,
     * so a large declared length is not allocated up front. A negative length throws. If the
     * stream ends early, the bytes read so far are returned, and a zero length gives an empty
     * array.
     */
    private static byte[] readLengthPrefixed(java.io.DataInputStream in) throws java.io.IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new java.io.IOException("length " + length);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(Math.min(length, 4096));
        byte[] chunk = new byte[Math.min(length, 4096)];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Any exception is printed and turned into null, so callers must test for null.
     * readPrefixedBytesCopy behaves the same way.
     */
    public static byte[] readPrefixedBytes(Packet packet) {
        try {
            return readLengthPrefixed(packet.getInput());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static byte[] readPrefixedBytesCopy(Packet packet) {
        try {
            return readLengthPrefixed(packet.getInput());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Doc bytes tu DataInputStream truc tiep, khong co Packet
     */
    public static byte[] readStreamBytes(java.io.DataInputStream in) {
        try {
            return readLengthPrefixed(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Thay the tat ca lan xuat hien cua search trong text bang replacement
     */
    public static String replaceAllOccurrences(String text, String search, String replacement) {
        // Each pass appends the text before the match plus the replacement, then drops through the
        // match, so ("a-b-c", "-", "+") gives "a+b+c". search must be non-empty, because an empty
        // one is found at index 0 every time and text never shrinks.
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int idx;
        while ((idx = text.indexOf(search)) != -1) {
            sb.append(new StringBuffer().append(text.substring(0, idx)).append(replacement).toString());
            text = text.substring(idx + search.length());
        }
        sb.append(text);
        return sb.toString();
    }

    /**
     * Chen dau cham sau moi 3 chu so (cho so tien)
     */
    public static String formatWithSeparators(String number) {
        // Walks the digits from the right and puts a dot before every third one. "-1234567"
        // becomes "-1.234.567", "123" stays "123", and "" returns "" at once.
        String result = "";
        String prefix = "";
        if (number.equals("")) return result;
        if (number.charAt(0) == 45) {  // dau tru
            prefix = "-";
            number = number.substring(1);
        }
        for (int i = number.length() - 1; i >= 0; i--) {
            if ((number.length() - 1 - i) % 3 == 0 && number.length() - 1 - i > 0) {
                result = new StringBuffer().append(number.charAt(i)).append(".").append(result).toString();
            } else {
                result = new StringBuffer().append(number.charAt(i)).append(result).toString();
            }
        }
        return new StringBuffer().append(prefix).append(result).toString();
    }

    /**
     * Gui tin nhan SMS
     */
    public static void sendSms(String to, short port) {
        Messenger.sendSms(to, new StringBuffer().append("sms://").append(port).toString(), new Button("", GameState.getInstance(), 88827, null), new Button("", GameState.getInstance(), 88828, null));
    }

    /**
     * Mo URL qua platformRequest roi dong ung dung
     */
    public static void openPlatformUrl(String url) {
        try {
            GameMidlet.instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the application is destroyed even when platformRequest throws.
            GameMidlet.instance.notifyDestroyed();
        }
    }

    /**
     * A unit rolls up only when it exceeds its limit: 125 gives "02:05", 3725 gives "1h2'" and
     * 90000 gives "1d1h". Under an hour the result is zero-padded mm:ss; above that the smaller
     * unit is unpadded.
     */
    public static String formatDuration(int seconds) {
        int days = 0;
        int hours = 0;
        int minutes = 0;
        String timeStr = "";
        if (seconds > 60) {
            minutes = seconds / 60;
            seconds %= 60;
        }
        if (minutes > 60) {
            hours = minutes / 60;
            minutes %= 60;
        }
        if (hours > 24) {
            days = hours / 24;
            hours %= 24;
        }
        if (days > 0) {
            timeStr = new StringBuffer().append(timeStr).append(days).toString();
            timeStr = new StringBuffer().append(timeStr).append("d").toString();
            timeStr = new StringBuffer().append(timeStr).append(hours).append("h").toString();
        } else if (hours > 0) {
            timeStr = new StringBuffer().append(timeStr).append(hours).toString();
            timeStr = new StringBuffer().append(timeStr).append("h").toString();
            timeStr = new StringBuffer().append(timeStr).append(minutes).append("'").toString();
        } else {
            if (minutes > 9) {
                timeStr = new StringBuffer().append(timeStr).append(minutes).toString();
            } else {
                timeStr = new StringBuffer().append(timeStr).append("0").append(minutes).toString();
            }
            timeStr = new StringBuffer().append(timeStr).append(":").toString();
            if (seconds > 9) {
                timeStr = new StringBuffer().append(timeStr).append(seconds).toString();
            } else {
                timeStr = new StringBuffer().append(timeStr).append("0").append(seconds).toString();
            }
        }
        return timeStr;
    }

    /**
     * Keeps empty pieces and always returns at least one: "a,,b" gives {"a","","b"} and "a," gives
     * {"a",""}. The delimiter must be non-empty, or the loop never advances.
     */
    public static String[] splitString(String str, String delimiter) {
        int pos = str.indexOf(delimiter);
        SyncVector vec = new SyncVector();
        while (pos >= 0) {
            vec.addElement(str.substring(0, pos));
            str = str.substring(pos + delimiter.length());
            pos = str.indexOf(delimiter);
        }
        vec.addElement(str);
        String[] parts = new String[vec.size()];
        if (vec.size() > 0) {
            for (int i = 0; i < vec.size(); i++) {
                parts[i] = (String) vec.elementAt(i);
            }
        }
        return parts;
    }
}
