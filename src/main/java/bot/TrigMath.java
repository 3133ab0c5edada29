/*
 * Fixed-point trigonometry over whole degrees, with 1024 standing for 1. sin reads SIN_TABLE
 * directly, while cos, scaleCos and atan2Angle read the tables that initTables fills, so it must
 * run before them. Angles are folded into 0..359 and mapped onto the 0..90 quarter by quadrant.
 * The class also carries an integer distance, a recursive splitter, a remaining-time formatter and
 * random helpers on its own Random.
 */
package bot;

// Cac ham luong giac dung bang tra (he so 1024), xu ly chuoi va so ngau nhien
public final class TrigMath {

    private static short[] SIN_TABLE = {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};

    private static short[] COS_TABLE;

    private static int[] ATAN_TABLE;

    private static java.util.Random rng = new java.util.Random();

    public static void initTables() {
        COS_TABLE = new short[91];
        ATAN_TABLE = new int[91];
        for (int i = 0; i <= 90; i++) {
            // The cosine of i degrees equals the sine of 90 - i, so COS_TABLE is SIN_TABLE
            // reversed.
            COS_TABLE[i] = SIN_TABLE[90 - i];
            // Stores the tangent times 1024 for each degree, rising with the angle. At 90 the
            // cosine is 0, so the entry is set to Integer.MAX_VALUE instead of dividing by zero.
            ATAN_TABLE[i] = COS_TABLE[i] == 0 ? 2147483647 : (SIN_TABLE[i] << 10) / COS_TABLE[i];
        }
    }

    public static final int sin(int angle) {
        int normalized = normalizeAngle(angle);
        if (normalized >= 0 && normalized < 90) {
            return SIN_TABLE[normalized];
        } else if (normalized >= 90 && normalized < 180) {
            return SIN_TABLE[180 - normalized];
        } else if (normalized >= 180 && normalized < 270) {
            return -SIN_TABLE[normalized - 180];
        } else {
            return -SIN_TABLE[360 - normalized];
        }
    }

    public static final int cos(int angle) {
        int normalized = normalizeAngle(angle);
        if (normalized >= 0 && normalized < 90) {
            return COS_TABLE[normalized];
        } else if (normalized >= 90 && normalized < 180) {
            return -COS_TABLE[180 - normalized];
        } else if (normalized >= 180 && normalized < 270) {
            return -COS_TABLE[normalized - 180];
        } else {
            return COS_TABLE[360 - normalized];
        }
    }

    /**
     * Scans for the first degree whose stored tangent reaches |y/x| times 1024, then moves that
     * angle into the quadrant of (x, y). For example, x = -10 and y = 10 give ratio 1024, first
     * reached at 45, and x < 0 with y >= 0 makes it 135. When x = 0, it returns 90 for positive y
     * and 270 otherwise, including y = 0.
     */
    public static final int atan2Angle(int x, int y) {
        if (x == 0) {
            return y > 0 ? 90 : 270;
        }
        int ratio = Math.abs((y << 10) / x);
        int angle = 0;
        while (angle <= 90 && ATAN_TABLE[angle] < ratio) {
            angle++;
        }
        if (angle > 90) {
            angle = 0;
        }
        if (y >= 0 && x < 0) {
            angle = 180 - angle;
        }
        if (y < 0 && x < 0) {
            angle += 180;
        }
        if (y < 0 && x >= 0) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Corrects by a single 360 step, so inputs must be within -360..719 to land in 0..359. For
     * example, 400 becomes 40 and -30 becomes 330.
     */
    public static final int normalizeAngle(int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    public static int scaleCos(int angle, int scale) {
        // Multiplies before shifting, so scaleCos(0, 100) is 1024 * 100 >> 10 = 100.
        return cos(normalizeAngle(angle)) * scale >> 10;
    }

    public static int scaleSin(int angle, int scale) {
        return sin(normalizeAngle(angle)) * scale >> 10;
    }

    public static int randomRange(int min, int max) {
        // The upper bound is exclusive: (3, 6) returns 3, 4 or 5. max must exceed min for nextInt.
        return min + rng.nextInt(max - min);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        // Newton iteration for the integer square root, stopping once two estimates differ by at
        // most 1. For example, (0,0) to (3,4) gives 25, with estimates 13, 6, 5 and a result of 5.
        int distSq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (distSq <= 0) return 0;
        int result = (distSq + 1) / 2;
        int lastResult;
        do {
            lastResult = result;
            result = result / 2 + distSq / (result * 2);
        } while (Math.abs(lastResult - result) > 1);
        return result;
    }

    public static int nextRandomBelow(int bound) {
        return rng.nextInt(bound);
    }

    public static int absValue(int value) {
        return value > 0 ? value : -value;
    }

    // Dat lai goc toa do va vung cat ve toan man hinh
    public static void mirrorSprite(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Recurses once per delimiter, allocates the array at the last piece, and fills it while
     * unwinding. Called with depth 0, ("a,b,c", ",") gives {"a","b","c"}; a larger starting depth
     * leaves that many leading slots null.
     */
    public static String[] splitIndexed(String str, String delimiter, int depth) {
        String[] result;
        int pos = str.indexOf(delimiter);
        int endPos;
        if (pos >= 0) {
            result = splitIndexed(str.substring(pos + delimiter.length()), delimiter, depth + 1);
            endPos = pos;
        } else {
            result = new String[depth + 1];
            endPos = str.length();
        }
        result[depth] = str.substring(0, endPos);
        return result;
    }

    public static String formatRemaining(long futureTime, int offset) {
        // offset is added in milliseconds before whole seconds are taken. Zero or less returns "".
        long remaining = (futureTime + offset - System.currentTimeMillis()) / 1000L;
        if (remaining <= 0L) return "";

        long secondsVal = remaining;
        long hours = 0L;
        long days = 0L;
        long minutes = remaining / 60L;

        // Shows the two largest units, padding the smaller to two digits: 90061 s gives "1d01h",
        // 3725 s gives "1h02m", 125 s gives "2m05s" and 5 s gives "05s". A zero smaller unit is
        // dropped, as in "2d".
        if (remaining >= 86400L) {
            days = remaining / 86400L;
            hours = remaining % 86400L / 3600L;
        } else if (remaining >= 3600L) {
            hours = remaining / 3600L;
            minutes = remaining % 3600L / 60L;
        } else if (remaining >= 60L) {
            minutes = remaining / 60L;
            secondsVal = remaining % 60L;
        }

        if (days > 0L) {
            return hours < 1L ? new StringBuffer().append(days).append("d").toString() : (hours < 10L ? new StringBuffer().append(days).append("d").append("0").append(hours).append("h").toString() : new StringBuffer().append(days).append("d").append(hours).append("h").toString());
        }

        if (hours > 0L) {
            return minutes < 1L ? new StringBuffer().append(hours).append("h").toString() : (minutes < 10L ? new StringBuffer().append(hours).append("h").append("0").append(minutes).append("m").toString() : new StringBuffer().append(hours).append("h").append(minutes).append("m").toString());
        }

        if (minutes > 0L) {
            return secondsVal < 10L ? new StringBuffer().append(minutes).append("m").append("0").append(secondsVal).append("s").toString() : new StringBuffer().append(minutes).append("m").append(secondsVal).append("s").toString();
        }

        return secondsVal < 10L ? new StringBuffer().append("0").append(secondsVal).append("s").toString() : new StringBuffer().append(secondsVal).append("s").toString();
    }
}
