/*
 * Integer trigonometry on whole degrees, using fixed-point tables where 1024 stands for one, as
 * the << 10 and >> 10 shifts show. buildTables derives the cosine and tangent tables from the sine
 * quarter-table. It must run before cos, cosScaled or atan2Degrees, which read those tables; sin
 * works without it. sin and cos fold a normalized angle into the first quadrant with sign changes,
 * and atan2Degrees inverts the tangent table by linear search. The rest are helpers for random
 * numbers, integer distance, graphics reset and string formatting.
 */
package app.game;

import java.util.Random;

public final class TrigMath {
    /**
     * Covers 0 to 90 degrees; buildTables reads index 90 - i for i up to 90.
     */
    private static short[] sinTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
    private static short[] cosTable;
    private static int[] tangentTable;
    private static Random random = new Random();

    public static void buildTables() {
        cosTable = new short[91];
        tangentTable = new int[91];

        for(int i = 0; i <= 90; ++i) {
            // cos(i) equals sin(90 - i). At i = 90 this reads sinTable[0], which is 0, so the
            // tangent there is set to Integer.MAX_VALUE rather than dividing by zero.
            cosTable[i] = sinTable[90 - i];
            if (cosTable[i] == 0) {
                tangentTable[i] = Integer.MAX_VALUE;
            } else {
                // The tangent is kept with 10 fractional bits. At 45 degrees sin and cos come from
                // the same entry, so the value is exactly 1024.
                tangentTable[i] = (sinTable[i] << 10) / cosTable[i];
            }
        }

    }

    public static final int sin(int angle) {
        int norm;
        // Quadrants: 0..89 reads the table directly, 90..179 mirrors as 180 - norm, 180..269
        // negates norm - 180, and 270..359 negates 360 - norm. Example: sin(200) is -sinTable[20].
        if ((norm = normalizeAngle(angle)) >= 0 && norm < 90) {
            return sinTable[norm];
        } else if (norm >= 90 && norm < 180) {
            return sinTable[180 - norm];
        } else {
            return norm >= 180 && norm < 270 ? -sinTable[norm - 180] : -sinTable[360 - norm];
        }
    }

    public static final int cos(int angle) {
        int norm;
        if ((norm = normalizeAngle(angle)) >= 0 && norm < 90) {
            return cosTable[norm];
        } else if (norm >= 90 && norm < 180) {
            // Same folding as sin, with cosine negative in the second and third quadrants.
            // Example: cos(135) is -cosTable[45].
            return -cosTable[180 - norm];
        } else {
            return norm >= 180 && norm < 270 ? -cosTable[norm - 180] : cosTable[360 - norm];
        }
    }

    public static final int atan2Degrees(int x, int y) {
        if (x == 0) {
            // On the vertical axis only the sign of y matters; x = 0 with y = 0 also returns 270.
            return y > 0 ? 90 : 270;
        } else {
            // y/x scaled by 1024 and taken in absolute value, so the search works in the first
            // quadrant.
            int tg = Math.abs((y << 10) / x);

            int angle;
            // Picks the smallest angle whose tangent is at least tg. Example: x = 10, y = 10 gives
            // tg 1024 and angle 45.
            for(angle = 0; angle <= 90 && tangentTable[angle] < tg; ++angle) {
            }

            if (angle > 90) {
                angle = 0;
            }

            // Moves the first-quadrant angle into the right quadrant. With angle 45, (-10, 10)
            // gives 135, (-10, -10) gives 225, and (10, -10) gives 315.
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
    }

    public static final int normalizeAngle(int angle) {
        // Only one correction is made in each direction, so the result lies in 0..359 only for
        // inputs from -360 to 719.
        if (angle >= 360) {
            angle -= 360;
        }

        if (angle < 0) {
            angle += 360;
        }

        return angle;
    }

    public static int cosScaled(int angle, int radius) {
        angle = normalizeAngle(angle);
        // The product is shifted right by 10 to undo the table scale. The shift rounds toward
        // negative infinity for negative products.
        return cos(angle) * radius >> 10;
    }

    public static int sinScaled(int angle, int radius) {
        angle = normalizeAngle(angle);
        return sin(angle) * radius >> 10;
    }

    public static int randomRange(int min, int max) {
        // Returns min up to max - 1, excluding max, unlike GameUtil.randomRange. Random.nextInt
        // throws IllegalArgumentException when max is not above min.
        return min + random.nextInt(max - min);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        int result;
        // Squared distance. If it overflows to zero or a negative value, the method returns 0.
        if ((result = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) {
            return 0;
        } else {
            // Integer Newton iteration for the square root, stopping once two estimates differ by
            // at most one. Example: (0,0) to (6,8) gives 100, then 50, 26, 14, 10, 10, returning
            // 10.
            int dist = (result + 1) / 2;

            int prevDist;
            do {
                prevDist = dist;
                dist = dist / 2 + result / (2 * dist);
            } while(Math.abs(prevDist - dist) > 1);

            return dist;
        }
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static int absValue(int value) {
        // Integer.MIN_VALUE negates to itself, so it comes back negative.
        return value > 0 ? value : -value;
    }

    public static void resetOrigin(GraphicsCanvas g) {
        // Cancels the current translation, then clips to the whole GameCanvas screen.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Each level that finds a delimiter recurses on the rest with depth + 1. The last level
     * allocates an array of size depth + 1, and every level fills its own slot on the way back.
     * splitRecursive("a,b,c", ",", 0) gives {"a", "b", "c"}; a non-zero starting depth leaves the
     * first slots null.
     */
    public static String[] splitRecursive(String source, String delimiter, int depth) {
        int pos;
        String[] result;
        if ((pos = source.indexOf(delimiter)) >= 0) {
            String rest = source.substring(pos + delimiter.length());
            String[] restParts = splitRecursive(rest, delimiter, depth + 1);
            result = restParts;
        } else {
            result = new String[depth + 1];
            pos = source.length();
        }

        result[depth] = source.substring(0, pos);
        return result;
    }

    public static String formatRemaining(long endTimeMs, int offsetMs) {
        // offsetMs shifts the end time. remaining is in whole seconds, and "" is returned once it
        // reaches zero.
        long remaining = (endTimeMs + (long)offsetMs - System.currentTimeMillis()) / 1000L;
        if (remaining <= 0L) {
            return "";
        } else {
            long days = 0L;
            long hours = 0L;
            long mins = remaining / 60L;
            long secs = remaining;
            // Only the units the chosen format needs are recomputed; for a day or more, mins and
            // secs keep values that are never printed.
            if (remaining >= 86400L) {
                days = remaining / 86400L;
                hours = remaining % 86400L / 3600L;
            } else if (remaining >= 3600L) {
                hours = remaining / 3600L;
                mins = remaining % 3600L / 60L;
            } else if (remaining >= 60L) {
                mins = remaining / 60L;
                secs = remaining % 60L;
            }

            String result;
            // The days and hours forms zero-pad their second unit and drop it when it is zero.
            // Examples: 90061 s prints "1d01h", 3725 s prints "1h02m", 7200 s prints "2h", 75 s
            // prints "1m15s", and 5 s prints "05s".
            if (days > 0L) {
                if (hours < 1L) {
                    result = new StringBuffer().append(days).append("d").toString();
                } else if (hours < 10L) {
                    result = new StringBuffer().append(days).append("d0").append(hours).append("h").toString();
                } else {
                    result = new StringBuffer().append(days).append("d").append(hours).append("h").toString();
                }
            } else if (hours > 0L) {
                if (mins < 1L) {
                    result = new StringBuffer().append(hours).append("h").toString();
                } else if (mins < 10L) {
                    result = new StringBuffer().append(hours).append("h0").append(mins).append("m").toString();
                } else {
                    result = new StringBuffer().append(hours).append("h").append(mins).append("m").toString();
                }
            } else if (mins > 0L) {
                if (secs < 10L) {
                    result = new StringBuffer().append(mins).append("m0").append(secs).append("s").toString();
                } else {
                    result = new StringBuffer().append(mins).append("m").append(secs).append("s").toString();
                }
            } else if (secs < 10L) {
                result = new StringBuffer().append("0").append(secs).append("s").toString();
            } else {
                result = new StringBuffer().append(secs).append("s").toString();
            }

            return result;
        }
    }
}
