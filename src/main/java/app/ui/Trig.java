/*
 * Integer trigonometry on whole degrees, using tables in fixed point with 10 fraction bits, plus
 * distance, random, split and countdown helpers. initTables derives cosTable and atanTable from
 * sinTable, and it must run before cos, cosScaled or atan2Deg read them. sin and cos fold an angle
 * into the first-quadrant table and fix the sign, while atan2Deg inverts the ratio by scanning
 * atanTable.
 */
package app.ui;

import java.util.Random;

public final class Trig {
	private static short[] sinTable = new short[] { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230,
			248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573,
			587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839,
			849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994,
			998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };
	private static short[] cosTable;
	private static int[] atanTable;
	private static Random random = new Random();

	public static void initTables() {
		cosTable = new short[91];
		atanTable = new int[91];
		for (int i = 0; i <= 90; i++) {
			cosTable[i] = sinTable[90 - i];
			if (cosTable[i] == 0) {
				atanTable[i] = Integer.MAX_VALUE;
			} else {
				// The ratio is shifted 10 bits to keep the fixed point. cosTable[90] copies
				// sinTable[0], which is 0, so atanTable[90] is Integer.MAX_VALUE and ends the
				// atan2Deg scan.
				atanTable[i] = (sinTable[i] << 10) / cosTable[i];
			}
		}
	}

	public static final int sin(int angle) {
		angle = normalizeAngle(angle);
		// Other quadrants mirror or negate the first-quadrant entry: sin(200) returns
		// -sinTable[20] and cos(100) returns -cosTable[80].
		if (angle >= 0 && angle < 90) {
			return sinTable[angle];
		} else if (angle >= 90 && angle < 180) {
			return sinTable[180 - angle];
		} else if (angle >= 180 && angle < 270) {
			return -sinTable[angle - 180];
		}
		return -sinTable[360 - angle];
	}

	public static final int cos(int angle) {
		angle = normalizeAngle(angle);
		if (angle >= 0 && angle < 90) {
			return cosTable[angle];
		} else if (angle >= 90 && angle < 180) {
			return -cosTable[180 - angle];
		} else if (angle >= 180 && angle < 270) {
			return -cosTable[angle - 180];
		}
		return cosTable[360 - angle];
	}

	public static final int atan2Deg(int x, int y) {
		// (0, y) gives 90 for y > 0 and 270 otherwise, including (0, 0).
		if (x == 0) {
			return y > 0 ? 90 : 270;
		}
		// This is |y/x| in the table's fixed point. The scan stops at the first index whose entry
		// is not below it, giving angle a. The signs then place it: x < 0, y >= 0 gives 180-a;
		// both negative gives 180+a; y < 0, x >= 0 gives 360-a.
		int numerator = Math.abs((y << 10) / x);
		int index = 0;
		while (index <= 90 && atanTable[index] < numerator) {
			index++;
		}
		int angle = index > 90 ? 0 : index;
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
	 * Wraps by one turn only, so the result is in 0..359 just for inputs from -360 to 719; 400
	 * becomes 40.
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

	public static int cosScaled(int angle, int radius) {
		return (cos(normalizeAngle(angle)) * radius) >> 10;
	}

	public static int sinScaled(int angle, int radius) {
		return (sin(normalizeAngle(angle)) * radius) >> 10;
	}

	/**
	 * max is exclusive, unlike GameUtil.randomRange: (3, 5) gives 3 or 4.
	 */
	public static int randomRange(int min, int max) {
		return min + random.nextInt(max - min);
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		int value = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
		if (value <= 0) {
			return 0;
		}
		// Integer Newton steps on the squared distance stop once a step changes by at most 1. From
		// (0,0) to (3,4) this goes 25, 13, 6, 5.
		int inc = (value + 1) / 2;
		int previous;
		do {
			previous = inc;
			inc = previous / 2 + (value / (previous * 2));
		} while (Math.abs(previous - inc) > 1);
		return inc;
	}

	public static int randomBelow(int maxExclusive) {
		return random.nextInt(maxExclusive);
	}

	public static int abs(int value) {
		return value > 0 ? value : -value;
	}

	public static void recenterSprite(GameGraphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/**
	 * The deepest call finds no separator and allocates index + 1 slots, and each level fills its
	 * own slot on return. Called with 0, ("a,b", ",", 0) yields "a", "b".
	 */
	public static String[] splitRecursive(String source, String separator, int index) {
		String[] parts;
		int next = source.indexOf(separator);
		if (next >= 0) {
			parts = splitRecursive(source.substring(next + separator.length()), separator, index + 1);
		} else {
			parts = new String[index + 1];
			next = source.length();
		}
		parts[index] = source.substring(0, next);
		return parts;
	}

	public static String formatTimeLeft(long targetTime, int offsetMillis) {
		// Shows the two largest units with the smaller one padded. 3725 s gives "1h02m", 90061 s
		// gives "1d01h", 65 s gives "1m05s" and 7 s gives "07s"; no time left gives "".
		long totalSeconds = (targetTime + offsetMillis - System.currentTimeMillis()) / 1000L;
		if (totalSeconds <= 0L) {
			return "";
		}
		long days = 0L;
		long hours = 0L;
		long minutes = totalSeconds / 60L;
		long seconds = totalSeconds;
		if (totalSeconds >= 86400L) {
			days = totalSeconds / 86400L;
			hours = (totalSeconds % 86400L) / 3600L;
		} else if (totalSeconds >= 3600L) {
			hours = totalSeconds / 3600L;
			minutes = (totalSeconds % 3600L) / 60L;
		} else if (totalSeconds >= 60L) {
			minutes = totalSeconds / 60L;
			seconds = totalSeconds % 60L;
		}
		if (days > 0L) {
			return hours < 1L ? new StringBuffer().append(days).append("d").toString() : hours < 10L ? new StringBuffer()
					.append(days).append("d0").append(hours).append("h").toString() : new StringBuffer()
					.append(days).append("d").append(hours).append("h").toString();
		} else if (hours > 0L) {
			return minutes < 1L ? new StringBuffer().append(hours).append("h").toString()
					: minutes < 10L ? new StringBuffer().append(hours).append("h0").append(minutes).append("m")
							.toString() : new StringBuffer().append(hours).append("h").append(minutes)
							.append("m").toString();
		} else if (minutes > 0L) {
			return seconds < 10L ? new StringBuffer().append(minutes).append("m0").append(seconds).append("s")
					.toString() : new StringBuffer().append(minutes).append("m").append(seconds).append("s")
					.toString();
		}
		return seconds < 10L ? new StringBuffer().append("0").append(seconds).append("s").toString()
				: new StringBuffer().append(seconds).append("s").toString();
	}
}
