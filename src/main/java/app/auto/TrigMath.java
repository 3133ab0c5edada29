/*
 * Integer trigonometry in whole degrees, with values scaled by 1024: a quarter-wave sine table is
 * mirrored into all four quadrants. initTables derives cosine and tangent tables from it and must
 * run before cos, scaledCos or atan2Angle, or those read a null table. atan2Angle inverts the
 * tangent table by a linear search, and distance takes an integer square root by Newton iteration.
 * The rest are helpers for random numbers, resetting graphics, splitting strings and formatting
 * countdowns.
 */
package app.auto;

import java.util.Random;

public final class TrigMath {
    // Bảng sin 91 giá trị nguyên (0..90°, điểm cố định *1024)
    private static short[] sinTable = {
        0,      18,     36,     54,     71,     89,     107,    125,    143,    160,    178,    195,    213,    230,    248,    265,
        282,    299,    316,    333,    350,    367,    384,    400,    416,    433,    449,    465,    481,    496,    512,    527,
        543,    558,    573,    587,    602,    616,    630,    644,    658,    672,    685,    698,    711,    724,    737,    749,
        761,    773,    784,    796,    807,    818,    828,    839,    849,    859,    868,    878,    887,    896,    904,    912,
        920,    928,    935,    943,    949,    956,    962,    968,    974,    979,    984,    989,    994,    998,    1002,   1005,
        1008,   1011,   1014,   1016,   1018,   1020,   1022,   1023,   1023,   1024,   1024
    };

    // Bảng cos/tan (91 phần tử), tạo trong initTables
    private static short[] cosTable;
    /**
     * Holds tan scaled by 1024; index 45 is (724<<10)/724 = 1024.
     */
    private static int[] tanTable;

    // Điền bảng cos/tan từ bảng sin
    public static void initTables() {
        cosTable = new short[91];
        tanTable = new int[91];
        for (int i = 0; i <= 90; i++) {
            // Uses cos(i) = sin(90-i), so cosTable[90] is 0, and that row's tangent is pinned to
            // Integer.MAX_VALUE, which also ends the atan2Angle search.
            cosTable[i] = sinTable[90 - i];
            if (cosTable[i] == 0) {
                tanTable[i] = 2147483647; // tan 90° coi như vô cực
            } else {
                tanTable[i] = (sinTable[i] << 10) / cosTable[i];
            }
        }
    }

    /**
     * For 90..179 it mirrors around 90, so sin(150) = sinTable[30] = 512; for 180..359 it negates
     * the mirrored quarter.
     */
    public static final int sin(int degrees) {
        degrees = normalizeAngle(degrees);
        if (degrees >= 0 && degrees < 90) {
            return sinTable[degrees];
        }
        if (degrees >= 90 && degrees < 180) {
            return sinTable[180 - degrees];
        }
        if (degrees >= 180 && degrees < 270) {
            return -sinTable[degrees - 180];
        }
        return -sinTable[360 - degrees];
    }

    /**
     * The sign follows the quadrant: positive for 0..89 and 270..359, negative between them.
     */
    public static final int cos(int degrees) {
        degrees = normalizeAngle(degrees);
        if (degrees >= 0 && degrees < 90) {
            return cosTable[degrees];
        }
        if (degrees >= 90 && degrees < 180) {
            return -cosTable[180 - degrees];
        }
        if (degrees >= 180 && degrees < 270) {
            return -cosTable[degrees - 180];
        }
        return cosTable[360 - degrees];
    }

    /**
     * Returns the angle of vector (x,y) in 0..359; x = 0 gives 90 for positive y and 270
     * otherwise, including y = 0.
     */
    public static final int atan2Angle(int x, int y) {
        if (x == 0) {
            return (y > 0) ? 90 : 270;
        }
        int ratio = Math.abs((y << 10) / x);
        int angle;
        // Picks the first angle whose tangent reaches |y/x|·1024, so x = y = 1024 gives ratio 1024
        // and angle 45; the signs of x and y then move it into its quadrant.
        for (angle = 0; angle <= 90 && tanTable[angle] < ratio; ++angle) {
        }
        if (angle > 90) {
            angle = 0;
        }
        if (y >= 0 && x < 0) {
            angle = 180 - angle;
        }
        if (y < 0 && x < 0) {
            angle = 180 + angle;
        }
        if (y < 0 && x >= 0) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Adds or subtracts 360 at most once, so only inputs from -360 to 719 come out in 0..359.
     */
    public static final int normalizeAngle(int degrees) {
        if (degrees >= 360) {
            degrees -= 360;
        }
        if (degrees < 0) {
            degrees += 360;
        }
        return degrees;
    }

    public static int scaledCos(int degrees, int radius) {
        degrees = normalizeAngle(degrees);
        // Returns radius times the cosine, so scaledCos(60, 100) = (512*100)>>10 = 50.
        return (cos(degrees) * radius) >> 10;
    }

    public static int scaledSin(int degrees, int radius) {
        degrees = normalizeAngle(degrees);
        return (sin(degrees) * radius) >> 10;
    }

    public static int randomBetween(int min, int max) {
        // The result lies in [min, max); Random.nextInt throws IllegalArgumentException when max
        // <= min.
        return min + random.nextInt(max - min);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        int diff = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (diff <= 0) return 0;
        
        // Phương pháp Heron tính căn bậc hai nguyên
        int n = (diff + 1) / 2;
        int result;
        // Runs Newton steps until successive guesses differ by at most 1; for points (0,0) and
        // (3,4), diff is 25, the guesses go 13, 6, 5, and 5 is returned.
        do {
            result = n;
            n = n / 2 + diff / (n * 2);
        } while (Math.abs(result - n) > 1);
        return n;
    }

    private static Random random = new Random();

    public static int randomInt(int max) {
        return random.nextInt(max);
    }

    public static int abs(int val) {
        return (val > 0) ? val : -val;
    }

    // Đưa gốc toạ độ về 0 và đặt vùng cắt toàn màn hình
    public static void resetPosition(Graphics g) {
        // Undoes any accumulated translation before clipping, so the clip rectangle is in screen
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    // Tách chuỗi đệ quy theo delimiter; depth là vị trí phần tử hiện tại
    public static String[] splitRecursive(String source, String delimiter, int depth) {
        // Callers pass depth 0: each level recurses on the remainder, the last level allocates
        // depth+1 slots, and each level fills its own slot on the way back, so ("a,b", ",", 0)
        // yields {"a", "b"}.
        int index = source.indexOf(delimiter);
        String[] result;

        if (index >= 0) {
            result = splitRecursive(source.substring(index + delimiter.length()), delimiter, depth + 1);
        } else {
            result = new String[depth + 1];
            index = source.length();
        }

        result[depth] = source.substring(0, index);
        return result;
    }

    // Chuỗi thời gian còn lại tới endTime + additional (ms)
    public static String formatRemaining(long endTime, int additional) {
        // Counts whole seconds left and returns an empty string at zero or below; 3725 s gives
        // hours 1 and minutes 2, so "1h02m", while 65 s gives "1m05s" and 5 s gives "05s".
        long remaining = (endTime + (long) additional - System.currentTimeMillis()) / 1000;
        if (remaining <= 0) return "";

        long hours;
        long minutes;
        long seconds;
        long days;

        if (remaining >= 86400) {
            days = remaining / 86400;
            hours = (remaining % 86400) / 3600;
            minutes = remaining / 60;
            seconds = remaining;
        } else if (remaining >= 3600) {
            hours = remaining / 3600;
            minutes = (remaining % 3600) / 60;
            days = 0;
            seconds = remaining;
        } else if (remaining >= 60) {
            minutes = remaining / 60;
            seconds = remaining % 60;
            days = 0;
            hours = 0;
        } else {
            seconds = remaining;
            days = 0;
            hours = 0;
            minutes = remaining / 60;
        }

        // Shows at most two units, the second zero-padded: days with hours, hours with minutes, or
        // minutes with seconds; a zero second unit is dropped in the first two cases, so exactly 2
        // days prints "2d".
        if (days > 0) {
            return (hours < 1) 
                ? (days + "d") 
                : ((hours < 10) 
                    ? (days + "d0" + hours + "h") 
                    : (days + "d" + hours + "h"));
        } else if (hours > 0) {
            return (minutes < 1) 
                ? (hours + "h") 
                : ((minutes < 10) 
                    ? (hours + "h0" + minutes + "m") 
                    : (hours + "h" + minutes + "m"));
        } else if (minutes > 0) {
            return (seconds < 10) 
                ? (minutes + "m0" + seconds + "s") 
                : (minutes + "m" + seconds + "s");
        } else {
            return (seconds < 10) 
                ? ("0" + seconds + "s") 
                : (seconds + "s");
        }
    }
}
