package app.auto;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class GameUtil {
    private static Random random;

    /**
     * n must be positive, otherwise Random.nextInt throws.
     */
    public static int randomBelow(int n) {
        return random.nextInt(n);
    }

    // Trả về ngẫu nhiên trong khoảng [base - spread, base + spread - 1]; (0, 7) cho [-7, +6].
    public static int randomOffset(int base, int spread) {
        return randomInRange(base - spread, base + spread - 1);
    }

    // Số ngẫu nhiên trong [minInclusive, maxInclusive]; nếu min >= max thì trả min.
    public static int randomInRange(int minInclusive, int maxInclusive) {
        if (minInclusive >= maxInclusive) {
            return minInclusive;
        }
        return minInclusive + random.nextInt(maxInclusive - minInclusive + 1);
    }

    static {
        random = new Random();
    }

    // Đọc mảng byte có 4 byte độ dài trước; lỗi thì trả null.
    public static byte[] readByteArray(Packet packet) {
        try {
            int length = packet.getReader().readInt();
            // Checking the prefix against available() rejects negative or oversized lengths before
            // the buffer is allocated.
            if (length < 0 || length > packet.getReader().available()) {
                throw new IOException("invalid length: " + length);
            }
            byte[] arr = new byte[length];
            packet.getReader().read(arr);
            return arr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Bản trùng của readByteArray (logic y hệt).
    public static byte[] readByteArrayAlt(Packet packet) {
        try {
            int length = packet.getReader().readInt();
            if (length < 0 || length > packet.getReader().available()) {
                throw new IOException("invalid length: " + length);
            }
            byte[] arr = new byte[length];
            packet.getReader().read(arr);
            return arr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Đọc mảng byte có 4 byte độ dài trước từ DataInputStream; lỗi thì trả null.
    public static byte[] readByteArrayFrom(DataInputStream in) {
        try {
            int length = in.readInt();
            if (length < 0 || length > in.available()) {
                throw new IOException("invalid length: " + length);
            }
            byte[] arr = new byte[length];
            in.read(arr);
            return arr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Thay toàn bộ chuỗi from bằng to.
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

    // Chèn dấu chấm ngăn cách hàng nghìn trong chuỗi số (xử lý dấu âm đầu).
    public static String formatThousands(String numberStr) {
        String result = "";
        String sign = "";
        if (numberStr.equals("")) {
            return result;
        }
        if (numberStr.charAt(0) == '-') {
            sign = "-";
            numberStr = numberStr.substring(1);
        }
        for (int i = numberStr.length() - 1; i >= 0; --i) {
            if ((numberStr.length() - 1 - i) % 3 == 0 && numberStr.length() - 1 - i > 0) {
                result = numberStr.charAt(i) + "." + result;
            } else {
                result = numberStr.charAt(i) + result;
            }
        }
        return sign + result;
    }

    // Gửi SMS qua SmsService tới địa chỉ "sms://" + port.
    public static void sendSms(String destAddr, short port) {
        SmsService.sendSms(destAddr,
            "sms://" + port,
            new Button("", Game.getInstance(), 88827, null),
            new Button("", Game.getInstance(), 88828, null));
    }

    // platformRequest rồi notifyDestroyed (luôn thoát ứng dụng).
    public static void openUrl(String url) {
        try {
            GameMidlet.instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameMidlet.instance.notifyDestroyed();
        }
    }

    // Đổi số giây thành chuỗi dạng MM:SS, Xh Y' hoặc XdYh.
    public static String formatDuration(int seconds) {
        int minutes = 0;
        if (seconds > 60) {
            minutes = seconds / 60;
            seconds %= 60;
        }
        int hours = 0;
        if (minutes > 60) {
            hours = minutes / 60;
            minutes %= 60;
        }
        int days = 0;
        if (hours > 24) {
            days = hours / 24;
            hours %= 24;
        }
        String str = "";
        if (days > 0) {
            str = str + days;
            str = str + "d";
            str = str + hours + "h";
        } else if (hours > 0) {
            str = str + hours;
            str = str + "h";
            str = str + minutes + "'";
        } else {
            str = ((minutes > 9) ? (str + minutes) : (str + "0" + minutes));
            str += ":";
            str = ((seconds > 9) ? (str + seconds) : (str + "0" + seconds));
        }
        return str;
    }

    // Cắt chuỗi thành mảng theo delimiter.
    public static String[] splitString(String source, String delimiter) {
        SyncVector parts = new SyncVector();
        int index = source.indexOf(delimiter);
        while (index >= 0) {
            parts.addElement(source.substring(0, index));
            source = source.substring(index + delimiter.length());
            index = source.indexOf(delimiter);
        }
        parts.addElement(source);
        String[] result = new String[parts.size()];
        if (parts.size() > 0) {
            for (int i = 0; i < parts.size(); ++i) {
                result[i] = (String) parts.elementAt(i);
            }
        }
        return result;
    }
}
