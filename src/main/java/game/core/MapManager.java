package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * All state is static and describes the one loaded map, its drawing, and the route search between
 * maps.
 */
public final class MapManager {
	public static int mapWidth;
	public static int mapHeight;
	public static int pixelWidth;
	public static int pixelHeight;
	public static int mapType;
	public static char[] tiles;
	public static int[] tileFlags;
	private static Image tileImage;
	private static Image miniTileImage;
	public static Image mapImage;
	private static Image effectImage;
	private static Image specialImage;
	private static Image fallbackImage;
	private static Image fogImage;
	private static Image altTileImage;
	public static byte tileSize = 24;
	private static int drawX;
	private static int drawY;
	public static String mapName = null;
	public static String mapInfo = "";
	public static byte alignX;
	public static byte alignY;
	public static byte layer;
	public static short mapId;
	private static int scrollY;
	private static int camY;
	private static int velY;
	private static int deltaY;
	private static int targetX;
	private static int camX;
	private static int velX;
	private static int deltaX;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewX;
	public static int viewY;
	public static Vector pathNodes = new Vector();
	public static String[] mapNames;
	public static SyncHashtable markers = new SyncHashtable();
	public static SyncHashtable blockedCells = new SyncHashtable();
	private static int specialTile;
	/**
	 * Minimap pixels per tile. The /12 conversions assume 24 px tiles at zoom 2.
	 */
	public static int zoom = 2;
	public static int tick;
	public static int frameCount;
	public static int lastTick;
	public static int loadCount;
	public static int targetMap = -1;
	public static boolean walking = false;
	public static volatile int mapChangeCount = 0;
	public static boolean waitingForLoad = false;
	private static Object loadLock = new Object();
	private static byte[][] mapData;
	private static Image[] tileImages;
	private static Image[] miniImages;
	private static Hashtable hopFailCount = new Hashtable();
	private static Hashtable deniedHops = new Hashtable();
	public static volatile long lastDeniedTime = 0L;
	private static boolean probing = false;
	private static int lastTargetMap = -1;
	private static long lastArrivalTime = 0L;
	private static int lastArrivedMap = -1;
	private static int bounceCount = 0;
	private static int[] borderColors = new int[] { 5257738, 8807192 };
	/**
	 * Adjacency list per map id. A target's position inside a list is the gate index: goMap passes
	 * that index to travelToMap, which reads pathNodes at it. Each list must therefore keep the
	 * same order as the gates in that map's pathNodes. When a map's list is empty, goMap finds no
	 * route that starts on it.
	 */
	private static short[][] mapLinks = new short[160][];
	/**
	 * Inverted flag: true means not yet settled. goMap sets every entry true before a search and
	 * clears an entry once that map's distance is final.
	 */
	private static boolean[] visited = new boolean[160];
	/**
	 * Hops from the start map, or -1 if not reached. This array and previous are scratch space
	 * shared by every goMap call.
	 */
	private static int[] distance = new int[160];
	/**
	 * The map that the best route reached each map from; -1 for the start map and for unreached
	 * maps.
	 */
	private static short[] previous = new short[160];
	static {
		mapLinks[0] = new short[] { 27 };
		mapLinks[1] = new short[] { 2, 3, 27, 72, 91, 94, 105, 114, 125, 157, 139, 113, 80 };
		mapLinks[2] = new short[] { 6, 1 };
		mapLinks[3] = new short[] { 1, 4 };
		mapLinks[4] = new short[] { 3, 5 };
		mapLinks[5] = new short[] { 7, 4 };
		mapLinks[6] = new short[] { 7, 2, 20, 21 };
		mapLinks[7] = new short[] { 6, 5, 8 };
		mapLinks[8] = new short[] { 7, 9 };
		mapLinks[9] = new short[] { 8, 10 };
		mapLinks[10] = new short[] { 9, 11, 17, 22, 32, 38, 43, 48, 139 };
		mapLinks[11] = new short[] { 12, 10 };
		mapLinks[12] = new short[] { 11, 57 };
		mapLinks[13] = new short[] { 57, 14 };
		mapLinks[14] = new short[] { 13, 15 };
		mapLinks[15] = new short[] { 14, 16 };
		mapLinks[16] = new short[] { 15, 17 };
		mapLinks[17] = new short[] { 16, 18, 10, 22, 32, 38, 43, 48, 139 };
		mapLinks[18] = new short[] { 17, 19 };
		mapLinks[19] = new short[] { 18, 58 };
		mapLinks[20] = new short[] { 6 };
		mapLinks[21] = new short[] { 22, 6 };
		mapLinks[22] = new short[] { 23, 21, 10, 17, 32, 38, 43, 48, 139 };
		mapLinks[23] = new short[] { 22, 69, 25 };
		mapLinks[24] = new short[] { 59, 36 };
		mapLinks[25] = new short[] { 23, 26 };
		mapLinks[26] = new short[] { 27, 25 };
		mapLinks[27] = new short[] { 26, 28, 1, 72, 91, 94, 105, 114, 125, 157, 139, 113, 80 };
		mapLinks[28] = new short[] { 27, 60 };
		mapLinks[29] = new short[] { 60, 30 };
		mapLinks[30] = new short[] { 29, 31 };
		mapLinks[31] = new short[] { 32, 30 };
		mapLinks[32] = new short[] { 31, 61, 10, 17, 22, 38, 43, 48, 139 };
		mapLinks[33] = new short[] { 61, 34 };
		mapLinks[34] = new short[] { 35, 33 };
		mapLinks[35] = new short[] { 34, 66 };
		mapLinks[36] = new short[] { 37, 24 };
		mapLinks[37] = new short[] { 36 };
		mapLinks[38] = new short[] { 67, 68, 10, 17, 22, 32, 43, 48, 139 };
		mapLinks[39] = new short[] { 72, 46, 40 };
		mapLinks[40] = new short[] { 39, 65, 41 };
		mapLinks[41] = new short[] { 42, 40, 43 };
		mapLinks[42] = new short[] { 62, 41 };
		mapLinks[43] = new short[] { 41, 44, 10, 17, 22, 32, 38, 48, 139 };
		mapLinks[44] = new short[] { 43, 45 };
		mapLinks[45] = new short[] { 44, 53 };
		mapLinks[46] = new short[] { 63, 39, 47 };
		mapLinks[47] = new short[] { 46, 48 };
		mapLinks[48] = new short[] { 47, 50, 10, 17, 22, 32, 38, 43, 139 };
		mapLinks[49] = new short[] { 50, 51 };
		mapLinks[50] = new short[] { 48, 49 };
		mapLinks[51] = new short[] { 52, 49 };
		mapLinks[52] = new short[] { 51, 64 };
		mapLinks[53] = new short[] { 54, 45 };
		mapLinks[54] = new short[] { 55, 53 };
		mapLinks[55] = new short[] { 54 };
		mapLinks[56] = new short[] { 72 };
		mapLinks[57] = new short[] { 12, 13 };
		mapLinks[58] = new short[] { 19 };
		mapLinks[59] = new short[] { 68, 24 };
		mapLinks[60] = new short[] { 28, 29 };
		mapLinks[61] = new short[] { 33, 32 };
		mapLinks[62] = new short[] { 42 };
		mapLinks[63] = new short[] { 46 };
		mapLinks[64] = new short[] { 52 };
		mapLinks[65] = new short[] { 40 };
		mapLinks[66] = new short[] { 67, 35 };
		mapLinks[67] = new short[] { 66, 38 };
		mapLinks[68] = new short[] { 59, 38 };
		mapLinks[69] = new short[] { 70, 23 };
		mapLinks[70] = new short[] { 69, 71 };
		mapLinks[71] = new short[] { 72, 70 };
		mapLinks[72] = new short[] { 71, 39, 1, 27, 91, 94, 105, 114, 125, 157, 139, 113, 80 };
		mapLinks[73] = new short[] { 1 };
		mapLinks[74] = new short[0];
		mapLinks[75] = new short[0];
		mapLinks[76] = new short[0];
		mapLinks[77] = new short[0];
		mapLinks[78] = new short[0];
		mapLinks[79] = new short[0];
		mapLinks[80] = new short[] { 81, 82, 83 };
		mapLinks[81] = new short[] { 80, 84 };
		mapLinks[82] = new short[] { 80, 85 };
		mapLinks[83] = new short[] { 80, 86 };
		mapLinks[84] = new short[] { 81, 87 };
		mapLinks[85] = new short[] { 82, 88 };
		mapLinks[86] = new short[] { 83, 89 };
		mapLinks[87] = new short[] { 84, 90 };
		mapLinks[88] = new short[] { 85, 90 };
		mapLinks[89] = new short[] { 86, 90 };
		mapLinks[90] = new short[0];
		mapLinks[91] = new short[] { 92 };
		mapLinks[92] = new short[] { 91, 93 };
		mapLinks[93] = new short[] { 92 };
		mapLinks[94] = new short[] { 95 };
		mapLinks[95] = new short[] { 94, 96 };
		mapLinks[96] = new short[] { 95, 97 };
		mapLinks[97] = new short[] { 96 };
		mapLinks[98] = new short[] { 99, 120 };
		mapLinks[99] = new short[] { 98, 101, 100, 102 };
		mapLinks[100] = new short[] { 99, 103 };
		mapLinks[101] = new short[] { 99, 103 };
		mapLinks[102] = new short[] { 99, 103 };
		mapLinks[103] = new short[] { 101, 102, 104, 100 };
		mapLinks[104] = new short[] { 103, 124 };
		mapLinks[105] = new short[] { 107, 106, 108 };
		mapLinks[106] = new short[] { 105, 109 };
		mapLinks[107] = new short[] { 105, 109 };
		mapLinks[108] = new short[] { 105, 109 };
		mapLinks[109] = new short[] { 106, 107, 108 };
		mapLinks[110] = new short[0];
		mapLinks[111] = new short[0];
		mapLinks[112] = new short[] { 113 };
		mapLinks[113] = new short[] { 112 };
		mapLinks[114] = new short[] { 115 };
		mapLinks[115] = new short[] { 114, 116 };
		mapLinks[116] = new short[] { 115 };
		mapLinks[117] = new short[0];
		mapLinks[118] = new short[0];
		mapLinks[119] = new short[0];
		mapLinks[120] = new short[] { 121, 122, 123, 98 };
		mapLinks[121] = new short[] { 120, 124 };
		mapLinks[122] = new short[] { 120, 124 };
		mapLinks[123] = new short[] { 120, 124 };
		mapLinks[124] = new short[] { 123, 122, 121, 104 };
		mapLinks[125] = new short[] { 126 };
		mapLinks[126] = new short[] { 125, 127 };
		mapLinks[127] = new short[] { 126, 128 };
		mapLinks[128] = new short[] { 127 };
		mapLinks[129] = new short[0];
		mapLinks[130] = new short[0];
		mapLinks[131] = new short[0];
		mapLinks[132] = new short[0];
		mapLinks[133] = new short[0];
		mapLinks[134] = new short[] { 138 };
		mapLinks[135] = new short[] { 138 };
		mapLinks[136] = new short[] { 138 };
		mapLinks[137] = new short[] { 138 };
		mapLinks[138] = new short[] { 134, 135, 136, 137 };
		mapLinks[139] = new short[] { 140 };
		mapLinks[140] = new short[] { 139, 141 };
		mapLinks[141] = new short[] { 140, 142 };
		mapLinks[142] = new short[] { 141, 143 };
		mapLinks[143] = new short[] { 142, 144 };
		mapLinks[144] = new short[] { 143, 145 };
		mapLinks[145] = new short[] { 144, 146 };
		mapLinks[146] = new short[] { 145, 147 };
		mapLinks[147] = new short[] { 146, 148 };
		mapLinks[148] = new short[] { 147 };
		mapLinks[149] = new short[0];
		mapLinks[150] = new short[0];
		mapLinks[151] = new short[0];
		mapLinks[152] = new short[0];
		mapLinks[153] = new short[0];
		mapLinks[154] = new short[0];
		mapLinks[155] = new short[0];
		mapLinks[156] = new short[0];
		mapLinks[157] = new short[] { 158, 159 };
		mapLinks[158] = new short[] { 157, 159 };
		mapLinks[159] = new short[] { 158, 157 };
		mapData = new byte[160][];
		// Map resources /map/0 to /map/159 are read whole at class load, taking available() as the
		// full length. A resource that fails to load leaves its entry null, and loadMap for that
		// id then fails.
		for (int i = 0; i < 160; i++) {
			int mapId = i;
			InputStream inputStream = null;
			try {
				inputStream = ("").getClass().getResourceAsStream("/map/" + mapId);
				mapData[mapId] = new byte[inputStream.available()];
				inputStream.read(mapData[mapId]);
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		tileImages = new Image[5];
		miniImages = new Image[5];
	}

	public static void setView(int x, int y, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		viewX = x;
		viewY = y;
	}

	/**
	 * Sets the scroll target so the player is mid-view, clamped to the minimap edges. With a 100
	 * px minimap and a 60 px view, a player at 50 gives 20 and a player at 80 gives 40 = 100 − 60.
	 */
	public static void centerOnPlayer() {
		targetX = Player.current().x / 12;
		scrollY = Player.current().y / 12;
		if (targetX > mapWidth * zoom - viewWidth / 2) {
			targetX = mapWidth * zoom - viewWidth;
		} else if (targetX < viewWidth / 2) {
			targetX = 0;
		} else {
			targetX -= viewWidth / 2;
		}
		if (scrollY < viewHeight / 2) {
			scrollY = 0;
		} else {
			scrollY -= viewHeight / 2;
		}
		if (scrollY > mapHeight * zoom - viewHeight) {
			scrollY = mapHeight * zoom - viewHeight;
		}
	}

	/**
	 * Eases the camera a quarter of the remaining distance per call, in 1/16-pixel fixed point: a
	 * distance of 40 gives a 160 step and moves 10 px. The low 4 bits stay in velX/velY as a
	 * carry. For negative steps the arithmetic shift floors and & 15 keeps a non-negative
	 * remainder, so the two parts still sum exactly. Scrolling runs only when the minimap is
	 * larger than the view in some dimension.
	 */
	public static void updateScroll() {
		if (mapWidth * zoom >= viewWidth || mapHeight * zoom >= viewHeight) {
			if (camY != scrollY) {
				deltaY = (scrollY - camY) << 2;
				velY += deltaY;
				camY += velY >> 4;
				velY = velY & 15;
			}
			if (camX != targetX) {
				deltaX = (targetX - camX) << 2;
				velX += deltaX;
				camX += velX >> 4;
				velX = velX & 15;
			}
		}
	}

	public static void clearTileImage() {
		tileImage = null;
		System.gc();
	}

	public static final void loadOverlayImages() {
		if (fogImage == null) {
			fogImage = Game.loadImage("/t/uwt.png");
		}
		if (effectImage == null) {
			effectImage = Game.loadImage("/t/wtf.png");
		}
		if (specialImage == null) {
			specialImage = Game.loadImage("/t/twtf.png");
		}
		if (fallbackImage == null) {
			fallbackImage = Game.loadImage("/t/wts.png");
		}
		if (altTileImage == null) {
			altTileImage = Game.loadImage("/t/wts1.png");
		}
		System.gc();
	}

	/**
	 * Derives each cell's flag bits from its tile id, with the id sets chosen by layerType 1–4.
	 * Flags are only ORed in, so tileFlags must be fresh from loadMap before each call. Bits read
	 * elsewhere: 0x2 and 0x4000 by the findFree methods, 0x10 parallax, 0x20 animated, 0x40 wave
	 * overlay, 0x100 drawn in the top layer, 0x200 from markBlocked, 0x800 fog, and 0x1000 read
	 * from the cell below.
	 */
	public static void buildMapImage(int layerType) {
		pixelHeight = mapHeight * tileSize;
		pixelWidth = mapWidth * tileSize;
		try {
			for (int i = 0; i < mapWidth * mapHeight; i++) {
				// Markers are keyed by the cell index as a string and force bit 0x2.
				if (markers != null && markers.getSynced(String.valueOf(i)) != null) {
					tileFlags[i] |= 0x2;
				}
				if (layerType == 4) {
					if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6
							|| tiles[i] == 9 || tiles[i] == 10 || tiles[i] == 79 || tiles[i] == 80 || tiles[i] == 13
							|| tiles[i] == 14 || tiles[i] == 43 || tiles[i] == 44 || tiles[i] == 45 || tiles[i] == 50) {
						tileFlags[i] |= 0x2;
					}
					if (tiles[i] == 9 || tiles[i] == 11) {
						tileFlags[i] |= 0x4;
					}
					if (tiles[i] == 10 || tiles[i] == 12) {
						tileFlags[i] |= 0x8;
					}
					if (tiles[i] == 13 || tiles[i] == 14) {
						tileFlags[i] |= 0x400;
					}
					if (tiles[i] == 76 || tiles[i] == 77) {
						tileFlags[i] |= 0x40;
						if (tiles[i] == 78) {
							tileFlags[i] |= 0x1000;
						}
					}
				}
				if (layerType == 1) {
					if (tiles[i] == 22) {
						// specialTile is a 0-based tile row that drawTopLayer uses to fill below
						// solid cells; the last matching cell wins.
						specialTile = tiles[i] - 1;
					}
					if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 7
							|| tiles[i] == 36 || tiles[i] == 37 || tiles[i] == 54 || tiles[i] == 91 || tiles[i] == 92 || tiles[i] == 93
							|| tiles[i] == 94 || tiles[i] == 73 || tiles[i] == 74 || tiles[i] == 97 || tiles[i] == 98 || tiles[i] == 116
							|| tiles[i] == 117 || tiles[i] == 118 || tiles[i] == 120 || tiles[i] == 61) {
						tileFlags[i] |= 0x2;
					}
					if (tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 20
							|| tiles[i] == 21 || tiles[i] == 22 || tiles[i] == 23 || tiles[i] == 36 || tiles[i] == 37
							|| tiles[i] == 38 || tiles[i] == 39 || tiles[i] == 61) {
						tileFlags[i] |= 0x1000;
					}
					if (tiles[i] == 8 || tiles[i] == 9 || tiles[i] == 10 || tiles[i] == 12 || tiles[i] == 13 || tiles[i] == 14
							|| tiles[i] == 30) {
						tileFlags[i] |= 0x10;
					}
					if (tiles[i] == 17) {
						tileFlags[i] |= 0x20;
					}
					if (tiles[i] == 18) {
						tileFlags[i] |= 0x80;
					}
					if (tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 61) {
						tileFlags[i] |= 0x4;
					}
					if (tiles[i] == 36 || tiles[i] == 39 || tiles[i] == 61) {
						tileFlags[i] |= 0x8;
					}
					if (tiles[i] == 19) {
						tileFlags[i] |= 0x40;
						// Reads the cell above, whose flags were set earlier in this row-major
						// pass. In row 0 the index is negative, and the catch below ends the
						// midlet.
						if ((tileFlags[i - mapWidth] & 4096) == 4096) {
							tileFlags[i] |= 0x1000;
						}
					}
					if (tiles[i] == 35) {
						tileFlags[i] |= 0x800;
					}
					if (tiles[i] == 7) {
						tileFlags[i] |= 0x400;
					}
					if (tiles[i] == 32 || tiles[i] == 33 || tiles[i] == 34) {
						tileFlags[i] |= 0x100;
					}
				}
				if (layerType == 2) {
					if (tiles[i] == 22 || tiles[i] == 103 || tiles[i] == 111) {
						specialTile = tiles[i] - 1;
					}
					if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 7
							|| tiles[i] == 36 || tiles[i] == 37 || tiles[i] == 54 || tiles[i] == 61 || tiles[i] == 73 || tiles[i] == 76
							|| tiles[i] == 77 || tiles[i] == 78 || tiles[i] == 79 || tiles[i] == 82 || tiles[i] == 83 || tiles[i] == 98
							|| tiles[i] == 99 || tiles[i] == 100 || tiles[i] == 102 || tiles[i] == 103 || tiles[i] == 108
							|| tiles[i] == 109 || tiles[i] == 110 || tiles[i] == 112 || tiles[i] == 113 || tiles[i] == 116
							|| tiles[i] == 117 || tiles[i] == 125 || tiles[i] == 126 || tiles[i] == 127 || tiles[i] == 129
							|| tiles[i] == 130) {
						tileFlags[i] |= 0x2;
					}
					if (tiles[i] == 1 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6
							|| tiles[i] == 20 || tiles[i] == 21 || tiles[i] == 22 || tiles[i] == 23 || tiles[i] == 36
							|| tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 39 || tiles[i] == 55 || tiles[i] == 109
							|| tiles[i] == 111 || tiles[i] == 112 || tiles[i] == 113 || tiles[i] == 114 || tiles[i] == 115
							|| tiles[i] == 116 || tiles[i] == 127 || tiles[i] == 129 || tiles[i] == 130) {
						tileFlags[i] |= 0x1000;
					}
					if (tiles[i] == 8 || tiles[i] == 9 || tiles[i] == 10 || tiles[i] == 12 || tiles[i] == 13 || tiles[i] == 14
							|| tiles[i] == 30 || tiles[i] == 135) {
						tileFlags[i] |= 0x10;
					}
					if (tiles[i] == 17) {
						tileFlags[i] |= 0x20;
					}
					if (tiles[i] == 18) {
						tileFlags[i] |= 0x80;
					}
					if (tiles[i] == 61 || tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 127 || tiles[i] == 130
							|| tiles[i] == 131) {
						tileFlags[i] |= 0x4;
					}
					if (tiles[i] == 61 || tiles[i] == 36 || tiles[i] == 39 || tiles[i] == 127 || tiles[i] == 129
							|| tiles[i] == 132) {
						tileFlags[i] |= 0x8;
					}
					if (tiles[i] == 19) {
						tileFlags[i] |= 0x40;
						if ((tileFlags[i - mapWidth] & 4096) == 4096) {
							tileFlags[i] |= 0x1000;
						}
					}
					if (tiles[i] == 134) {
						tileFlags[i] |= 0x40;
						if ((tileFlags[i - mapWidth] & 4096) == 4096) {
							tileFlags[i] |= 0x1000;
						}
					}
					if (tiles[i] == 35) {
						tileFlags[i] |= 0x800;
					}
					if (tiles[i] == 7) {
						tileFlags[i] |= 0x400;
					}
					if (tiles[i] == 32 || tiles[i] == 33 || tiles[i] == 34) {
						tileFlags[i] |= 0x100;
					}
					if (tiles[i] == 61 || tiles[i] == 127) {
						tileFlags[i] |= 0x2000;
					}
				}
				if (layerType == 3) {
					if (tiles[i] == 12 || tiles[i] == 51 || tiles[i] == 88 || tiles[i] == 116 || tiles[i] == 128) {
						specialTile = tiles[i] - 1;
					}
					if (tiles[i] == 'm' || tiles[i] == 'n') {
						specialTile = tiles[i];
					}
					if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6
							|| tiles[i] == 7 || tiles[i] == 11 || tiles[i] == 14 || tiles[i] == 17 || tiles[i] == 43 || tiles[i] == 51
							|| tiles[i] == 63 || tiles[i] == 65 || tiles[i] == 67 || tiles[i] == 68 || tiles[i] == 71
							|| tiles[i] == 72 || tiles[i] == 83 || tiles[i] == 84 || tiles[i] == 85 || tiles[i] == 87
							|| tiles[i] == 91 || tiles[i] == 94 || tiles[i] == 97 || tiles[i] == 98 || tiles[i] == 106
							|| tiles[i] == 107 || tiles[i] == 111 || tiles[i] == 113 || tiles[i] == 117 || tiles[i] == 118
							|| tiles[i] == 119 || tiles[i] == 125 || tiles[i] == 126 || tiles[i] == 129 || tiles[i] == 130
							|| tiles[i] == 131 || tiles[i] == 133 || tiles[i] == 136 || tiles[i] == 138 || tiles[i] == 139
							|| tiles[i] == 142) {
						tileFlags[i] |= 0x2;
					}
					if (tiles[i] == 124 || tiles[i] == 116 || tiles[i] == 123 || tiles[i] == 44 || tiles[i] == 12
							|| tiles[i] == 15 || tiles[i] == 16 || tiles[i] == 45 || tiles[i] == 10 || tiles[i] == 9) {
						tileFlags[i] |= 0x1000;
					}
					if (tiles[i] == 23) {
						tileFlags[i] |= 0x20;
					}
					if (tiles[i] == 24) {
						tileFlags[i] |= 0x80;
					}
					if (tiles[i] == 6 || tiles[i] == 15 || tiles[i] == 51 || tiles[i] == 95 || tiles[i] == 97
							|| tiles[i] == 106 || tiles[i] == 111 || tiles[i] == 123 || tiles[i] == 125
							|| tiles[i] == 138 || tiles[i] == 140) {
						tileFlags[i] |= 0x4;
					}
					if (tiles[i] == 7 || tiles[i] == 16 || tiles[i] == 51 || tiles[i] == 96 || tiles[i] == 98
							|| tiles[i] == 107 || tiles[i] == 111 || tiles[i] == 124 || tiles[i] == 126
							|| tiles[i] == 139 || tiles[i] == 141) {
						tileFlags[i] |= 0x8;
					}
					if (tiles[i] == 25) {
						tileFlags[i] |= 0x40;
						if ((tileFlags[i - mapWidth] & 4096) == 4096) {
							tileFlags[i] |= 0x1000;
						}
					}
					if (tiles[i] == 34) {
						tileFlags[i] |= 0x800;
					}
					if (tiles[i] == 17) {
						tileFlags[i] |= 0x400;
					}
					if (tiles[i] == 33 || tiles[i] == 103 || tiles[i] == 104 || tiles[i] == 105 || tiles[i] == 26
							|| tiles[i] == 33) {
						tileFlags[i] |= 0x100;
					}
					if (tiles[i] == 51 || tiles[i] == 111 || tiles[i] == 68) {
						tileFlags[i] |= 0x2000;
					}
					if (tiles[i] == 82 || tiles[i] == 110 || tiles[i] == 143) {
						tileFlags[i] |= 0x4000;
					}
					if (tiles[i] == 113) {
						tileFlags[i] |= 65536;
					}
					if (tiles[i] == 142) {
						tileFlags[i] |= 32768;
					}
					if (tiles[i] == 40 || tiles[i] == 41) {
						tileFlags[i] |= 131072;
					}
					if (tiles[i] == 110) {
						tileFlags[i] |= 262144;
					}
					if (tiles[i] == 143) {
						tileFlags[i] |= 524288;
					}
				}
			}
			// The minimap uses zoom pixels per tile, so a 50 × 30 map gives 100 × 60 before
			// GameGraphics.scale.
			GameGraphics objGraphics = new GameGraphics((mapImage = Image
					.createImage(mapWidth * zoom * GameGraphics.scale, mapHeight * zoom * GameGraphics.scale)).getGraphics());
			objGraphics.setColor(0);
			objGraphics.fillRect(0, 0, mapWidth * zoom, mapHeight * zoom);
			for (int i = 0; i < mapWidth; i++) {
				for (int j = 0; j < mapHeight; j++) {
					int idx = tiles[j * mapWidth + i] - 1;
					// Tile value 0 stays black.
					if (idx != -1) {
						objGraphics.drawRegion(miniTileImage, 0, idx * zoom, zoom, zoom, 0, i * zoom, j * zoom, 0);
					}
				}
			}
			// Simple mode skips only the weather effects; flags and minimap are already built.
			if (Game.simpleMode) {
				return;
			}
			if (mapId == 0 || mapId <= 4 || mapId >= 16 && mapId <= 18 || mapId >= 24 && mapId <= 27 || mapId == 22
					|| mapId == 33 || mapId == 34 || mapId == 38 || mapId == 57 || mapId == 58 || mapId == 60
					|| mapId == 68 || mapId >= 70 && mapId <= 75 || mapId == 81) {
				EffectBase.effects.addElement(new WeatherEffect((byte) 1, true, 10));
			}
			if ((mapId < 39 || mapId > 44) && (mapId < 46 || mapId > 48) && mapId != 56 && (mapId < 62 || mapId > 65)) {
				return;
			}
			EffectBase.effects.addElement(new WeatherEffect((byte) 3, true, DistanceCalculator.randomRange(150, 200)));
		} catch (Exception e) {
			System.out.println("Error Load Map");
			e.printStackTrace();
			GameMidlet.instance.notifyDestroyed();
		}
	}

	/**
	 * Draws the visible cells; cells with 0x100 are left to drawTopLayer. Source widths are
	 * literal 24, so tileSize must stay 24.
	 */
	public static final void drawTiles(GameGraphics objGraphics) {
		for (int i = GameScreen.tileStartX; i < GameScreen.tileEndX; i++) {
			for (int j = GameScreen.tileStartY; j < GameScreen.tileEndY; j++) {
				int idx = tiles[j * mapWidth + i] - 1;
				if ((flagAt(i, j) & 0x100) != 256) {
					if (mapType == 4 && (flagAt(i, j) & 0x40) == 64) {
						// On mapType 4, water cells are drawn from the tile above, and continue
						// skips the generic draw.
						idx = tiles[(j - 1) * mapWidth + i] - 1;
						if (idx == 15) {
							objGraphics.drawRegion(tileImage, 0, 17 * tileSize, 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if (idx == 5) {
							objGraphics.drawRegion(tileImage, 0, 7 * tileSize, 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if (idx == 18 || idx == 22 || idx == 15) {
							objGraphics.drawRegion(tileImage, 0, 17 * tileSize, 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if (idx == 44 || idx == 52 || idx == 51) {
							objGraphics.drawRegion(tileImage, 0, 56 * tileSize, 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if (idx == 24 || idx == 23 || idx == 20 || idx == 21 || idx == 19 || idx == 12 || idx == 13) {
							continue;
						} else if (idx != -1) {
							objGraphics.drawRegion(tileImage, 0, idx * tileSize, 24, 24, 0, i * tileSize, j * tileSize, 0);
						} else if (idx == -1) {
							continue;
						}
					}
					if (mapType == 1) {
						if ((flagAt(i, j) & 0x20) == 32) {
							// %4 advances the animation every frame. In types 2 and 3, %8 >> 1
							// holds each of 4 frames for 2 frames.
							objGraphics.drawRegion(effectImage, 0, 24 * (Game.frameCount % 4), 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if ((flagAt(i, j) & 0x40) == 64 || (flagAt(i, j) & 0x800) == 2048) {
							if ((flagAt(i, j - 1) & 0x20) == 32) {
								objGraphics.drawRegion(effectImage, 0, 24 * (Game.frameCount % 4), 24, 24, 0, i * tileSize, j * tileSize, 0);
								continue;
							} else if ((flagAt(i, j - 1) & 0x1000) == 4096) {
								// 504 = 21 × 24, which is row 21 of the tile strip.
								objGraphics.drawRegion(tileImage, 0, 504, 24, 24, 0, i * tileSize, j * tileSize, 0);
								continue;
							}
						}
					}
					if (mapType == 2) {
						if ((flagAt(i, j) & 0x20) == 32) {
							objGraphics.drawRegion(effectImage, 0, 24 * (Game.frameCount % 8 >> 1), 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if (idx == 17) {
							objGraphics.drawRegion(specialImage, 0, 24 * (Game.frameCount % 8 >> 1), 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if (idx == 133) {
							objGraphics.drawRegion(tileImage, 0, 132 * tileSize, 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if ((flagAt(i, j) & 0x40) == 64 || (flagAt(i, j) & 0x800) == 2048) {
							if ((flagAt(i, j - 1) & 0x20) == 32) {
								objGraphics.drawRegion(effectImage, 0, 24 * (Game.frameCount % 4), 24, 24, 0, i * tileSize, j * tileSize, 0);
								continue;
							} else if ((flagAt(i, j - 1) & 0x1000) == 4096) {
								// tileAt gives the 1-based value, and idx2 is used directly as a
								// row. An off-map read gives 1000, which falls through to row 110.
								idx = tileAt(i, j - 1);
								int idx2;
								if (idx == 55) {
									idx2 = 54;
								} else if (idx != 19 && idx != 35) {
									if (idx < 40) {
										idx2 = 21;
									} else {
										idx2 = 110;
									}
								} else {
									idx2 = tileAt(i, j - 2);
									if (idx2 == 55) {
										idx2 = 54;
									} else if (idx2 < 40) {
										idx2 = 21;
									}
								}
								objGraphics.drawRegion(tileImage, 0, idx2 * 24, 24, 24, 0, i * tileSize, j * tileSize, 0);
								continue;
							}
						}
					}
					if (mapType == 3) {
						if ((flagAt(i, j) & 0x20) == 32) {
							objGraphics.drawRegion(effectImage, 0, 24 * (Game.frameCount % 8 >> 1), 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if (idx == 23) {
							objGraphics.drawRegion(specialImage, 0, 24 * (Game.frameCount % 8 >> 1), 24, 24, 0, i * tileSize, j * tileSize, 0);
							continue;
						} else if ((flagAt(i, j) & 0x40) == 64 || (flagAt(i, j) & 0x800) == 2048) {
							if ((flagAt(i, j - 1) & 0x20) == 32) {
								objGraphics.drawRegion(effectImage, 0, 24 * (Game.frameCount % 4), 24, 24, 0, i * tileSize, j * tileSize, 0);
								continue;
							} else if ((flagAt(i, j - 1) & 0x1000) == 4096) {
								idx = tileAt(i, j - 1);
								if (idx == 25) {
									idx = tileAt(i, j - 2);
								}
								if (idx == 45) {
									idx = 44;
								}
								objGraphics.drawRegion(tileImage, 0, 24 * (idx - 1), 24, 24, 0, i * tileSize, j * tileSize, 0);
								continue;
							}
						}
					}
					if ((flagAt(i, j) & 0x10) == 16) {
						// parallax: these tiles scroll slightly slower than the camera
						drawX = i * tileSize - GameScreen.cameraX - GameScreen.parallaxCenter;
						// Example: a cell 240 px right of the parallax centre is drawn at 220, 20
						// px closer.
						drawY = drawX * (tileSize - 2) / tileSize + GameScreen.parallaxCenter;
						objGraphics.drawRegion(tileImage, 0, idx * tileSize, 24, 24, 0, drawY + GameScreen.cameraX, j * tileSize, 0);
					} else if ((flagAt(i, j) & 0x200) == 512) {
						// Blocked cells draw their top pixel row, then the whole tile 1 px lower.
						if (idx != -1) {
							objGraphics.drawRegion(tileImage, 0, idx * tileSize, 24, 1, 0, i * tileSize, j * tileSize, 0);
							objGraphics.drawRegion(tileImage, 0, idx * tileSize, 24, 24, 0, i * tileSize, j * tileSize + 1, 0);
						}
					} else if (idx != -1) {
						objGraphics.drawRegion(tileImage, 0, idx * tileSize, 24, 24, 0, i * tileSize, j * tileSize, 0);
					}
				}
			}
		}
	}

	/**
	 * Draws the minimap box, only on screens taller than 176 px. The map image scrolls by
	 * camX/camY only when it is larger than the view.
	 */
	public static final void drawOverlay(GameGraphics g) {
		if (Game.screenHeight > 176) {
			DistanceCalculator.resetClip(g);
			g.translate(viewX + 1, viewY + 2);
			g.setColor(0);
			g.fillRect(-2, -2, viewWidth + 2, viewHeight);
			g.setClip(-2, -2, viewWidth + 4, viewHeight + 4);
			for (int i = 0; i < 2; i++) {
				g.setColor(borderColors[i]);
				g.drawRect(i - 2, i - 2, viewWidth + 2 - (i << 1), viewHeight - (i << 1));
			}
			g.setClip(0, 0, viewWidth - 2, viewHeight - 3);
			if (GameGraphics.imageWidth(mapImage) > viewWidth || GameGraphics.imageHeight(mapImage) > viewHeight) {
				g.translate(-camX, -camY);
			}
			g.drawImage(mapImage, 0, 0, 0);
			for (int i3 = 0; i3 < CombatBot.targetMonsters.size(); i3++) {
				Monster monster = (Monster) CombatBot.targetMonsters.elementAt(i3);
				// /12 converts world pixels to minimap pixels (24 px tiles at zoom 2), so a
				// monster at x 480 sits at 40. Clamping pins off-view markers to the view edge.
				int mX = monster.x / 12;
				int mY = monster.y / 12;
				if (mX < camX) {
					mX = camX;
				}
				if (mY < camY) {
					mY = camY;
				}
				if (mX > camX + viewWidth) {
					mX = camX + viewWidth;
				}
				if (mY > camY + viewHeight) {
					mY = camY + viewHeight;
				}
				// Markers show on 8 of every 10 frames.
				if (Game.frameCount % 10 < 8) {
					g.setColor(16777215);
					g.fillRect(mX - 2, mY - 2, 5, 5);
					g.setColor(monster.kind == 1 ? 255 : (monster.kind == 2 ? 16711935 : 65535));
					g.fillRect(mX - 1, mY - 1, 3, 3);
				}
			}
			int playerX = Player.current().x / 12;
			int playerY = Player.current().y / 12;
			g.setColor(16777215);
			g.fillRect(playerX - 2, playerY - 2, 5, 5);
			g.setColor(16711680);
			g.fillRect(playerX - 1, playerY - 1, 3, 3);
			int j;
			if (BotHelper.showWaypoints) {
				// Waypoints are indexed by mapId; the current one gets a larger white square
				// behind it.
				for (j = 0; j < BotHelper.waypointX[mapId].size(); j++) {
					int X = ((Integer) BotHelper.waypointX[mapId].elementAt(j)).intValue() / 12;
					int Y = ((Integer) BotHelper.waypointY[mapId].elementAt(j)).intValue() / 12;
					if (BotHelper.currentWaypoint == j) {
						g.setColor(16777215);
						g.fillRect(X - 2, Y - 2, 5, 5);
					}
					g.setColor(16777215);
					g.fillRect(X - 1, Y - 1, 3, 3);
				}
			}
			for (j = 0; j < GameScreen.partyMembers.size(); j++) {
				PartyMember partyMem = (PartyMember) GameScreen.partyMembers.elementAt(j);
				if (partyMem.character != null && partyMem.character != Player.current()) {
					int pX = partyMem.character.x / 12;
					int pY = partyMem.character.y / 12;
					if (pX < camX) {
						pX = camX;
					}
					if (pY < camY) {
						pY = camY;
					}
					if (pX > camX + viewWidth) {
						pX = camX + viewWidth;
					}
					if (pY > camY + viewHeight) {
						pY = camY + viewHeight;
					}
					if (Game.frameCount % 10 < 8) {
						g.setColor(16777215);
						g.fillRect(pX - 2, pY - 2, 5, 5);
						g.setColor(65280);
						g.fillRect(pX - 1, pY - 1, 3, 3);
					}
				}
			}
			DistanceCalculator.resetClip(g);
			if (Game.highDetail) {
				g.drawImage(GameScreen.minimapFrame, viewX - 1, viewY, 0);
			}
		}
	}

	/**
	 * Overlays drawn over the tiles: fog, a wave strip with 2 frames each held 4 frames, and 0x100
	 * cells.
	 */
	public static final void drawTopLayer(GameGraphics g) {
		if (!Game.simpleMode) {
			for (int i = GameScreen.tileStartX; i < GameScreen.tileEndX; i++) {
				for (int j = GameScreen.tileStartY; j < GameScreen.tileEndY; j++) {
					Object placeholder = null;
					Image waveImage;
					if (mapType == 4) {
						waveImage = altTileImage;
					} else {
						waveImage = fallbackImage;
					}
					if ((flagAt(i, j) & 0x800) == 2048) {
						g.drawImage(fogImage, i * tileSize, j * tileSize, 0);
					}
					if ((flagAt(i, j) & 0x40) == 64) {
						g.drawRegion(waveImage, 0, (Game.frameCount % 8 >> 2) * 24, 24, 24, 0, i * tileSize, j * tileSize, 0);
					}
					if ((flagAt(i, j) & 0x100) == 256) {
						g.drawRegion(tileImage, 0, (tiles[j * mapWidth + i] - 1) * tileSize, 24, 24, 0, i * tileSize, j * tileSize, 0);
					}
				}
			}
			if (mapType != 4 && Game.highDetail && Game.fillBottomRows && GameScreen.tileEndY >= mapHeight - 2) {
				// repeat the second-to-last row downwards to fill below the map
				for (int i = GameScreen.tileStartX; i < GameScreen.tileEndX; i++) {
					int idx = mapHeight - 2;
					int idy = tiles[idx * mapWidth + i] - 1;
					if ((flagAt(i, idx) & 0x20) == 32) {
						for (int j = 1; j <= 4; j++) {
							g.drawRegion(effectImage, 0, 24 * (Game.frameCount % 4), 24, 24, 0, i * tileSize, (idx + j) * tileSize, 0);
						}
					} else {
						if (mapId == 64) {
							specialTile = 115;
						}
						// Solid or wave cells in that row are replaced by specialTile (115 on map
						// 64); a negative row is skipped.
						if ((flagAt(i, idx) & 0x2) == 2 || (flagAt(i, idx) & 0x40) == 64) {
							idy = specialTile;
						}
						if (idy >= 0) {
							for (int j = 1; j <= 4; j++) {
								g.drawRegion(tileImage, 0, idy * tileSize, 24, 24, 0, i * tileSize, (idx + j) * tileSize, 0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the raw 1-based tile value: 0 for an empty cell and 1000 off the array.
	 */
	private static int tileAt(int i, int j) {
		try {
			return tiles[j * mapWidth + i];
		} catch (Exception e) {
			return 1000;
		}
	}

	/**
	 * Only the flat index is range checked, so an i past the row end reads the start of the next
	 * row. Off the array this returns 1000 = 0x3E8. That value reads as having bits 0x8, 0x20,
	 * 0x40, 0x80, 0x100 and 0x200 set, and 0x2, 0x10, 0x800 and 0x1000 clear.
	 */
	private static int flagAt(int i, int j) {
		try {
			return tileFlags[j * mapWidth + i];
		} catch (Exception e) {
			return 1000;
		}
	}

	/**
	 * Pixel to cell with 24 px tiles: (50, 30) is column 2, row 1.
	 */
	public static final int flagAtPixel(int i, int j) {
		try {
			return tileFlags[j / tileSize * mapWidth + i / tileSize];
		} catch (Exception e) {
			return 1000;
		}
	}

	/**
	 * True only if every bit of l is set. Off the array it gives false, unlike flagAtPixel.
	 */
	public static final boolean hasFlag(int i, int j, int l) {
		try {
			return (tileFlags[j / tileSize * mapWidth + i / tileSize] & l) == l;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sets bit 0x200 on the cell; clearBlocked uses -513, which is ~0x200.
	 */
	public static final void markBlocked(int x, int y, int length) {
		tileFlags[y / tileSize * mapWidth + x / tileSize] |= 512;
	}

	public static final void clearBlocked(int x, int y, int length) {
		tileFlags[y / tileSize * mapWidth + x / tileSize] &= -513;
	}

	/**
	 * Division truncates toward zero: 50 → 48 and −10 → 0.
	 */
	public static final int snapToTile(int i) {
		return i / tileSize * tileSize;
	}

	public static final int snapToGrid(int i) {
		return i / tileSize * tileSize;
	}

	public static void checkEventSpawn() {
		if (Game.frameCount % 700 == 0 && mapId != 0 && mapId > 4 && (mapId < 16 || mapId > 18) && (mapId < 24 || mapId > 27)
				&& mapId != 22 && mapId != 33 && mapId != 34 && mapId != 38 && mapId != 57 && mapId != 58 && mapId != 60
				&& mapId != 68 && (mapId < 70 || mapId > 75) && mapId != 81) {
			if (mapId >= 39 && mapId <= 44 || mapId >= 46 && mapId <= 48 || mapId == 56 || mapId >= 62 && mapId <= 65) {
				return;
			}
			if (mapId == 29 || mapId == 35) {
				return;
			}
			if (mapId == 50 || mapId == 51 || mapId == 52) {
				return;
			}
			if (mapId == 64) {
				if (DistanceCalculator.randomRange(0, 8) % 2 == 0) {
					return;
				}
				return;
			}
		}
	}

	public static boolean isGateMap(int id) {
		return id == 10 || id == 17 || id == 22 || id == 32 || id == 38 || id == 43 || id == 48 || id == 138;
	}

	public static boolean isSpecialRange(int id) {
		return id >= 134 && id <= 138;
	}

	public static boolean isPortalMap(int id) {
		return id == 1 || id == 27 || id == 72;
	}

	public static boolean isCityMap(int id) {
		return id == 91 || id == 92 || id == 93 || id == 94 || id == 95 || id == 96 || id == 97 || id == 105 || id == 106 || id == 107
				|| id == 108 || id == 109 || id == 114 || id == 115 || id == 116 || id == 125 || id == 126 || id == 127 || id == 128
				|| id == 157 || id == 158 || id == 159;
	}

	/**
	 * Steps through the city chains 91–93, 94–97, 105–109, 114–116 and 125–128; 157–159 loops back
	 * to 157. The last map of a chain, and any non-city id, give -1.
	 */
	public static int nextMapId(int mapId) {
		if (!isCityMap(mapId)) {
			return -1;
		} else {
			int next;
			switch (mapId) {
			case 91:
				next = 92;
				break;
			case 92:
				next = 93;
				break;
			case 93:
			default:
				next = -1;
				break;
			case 94:
				next = 95;
				break;
			case 95:
				next = 96;
				break;
			case 96:
				next = 97;
				break;
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
				next = -1;
				break;
			case 105:
				next = 106;
				break;
			case 106:
				next = 107;
				break;
			case 107:
				next = 108;
				break;
			case 108:
				next = 109;
				break;
			case 109:
				next = -1;
				break;
			case 110:
			case 111:
			case 112:
			case 113:
				next = -1;
				break;
			case 114:
				next = 115;
				break;
			case 115:
				next = 116;
				break;
			case 116:
				next = -1;
				break;
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
				next = -1;
				break;
			case 125:
				next = 126;
				break;
			case 126:
				next = 127;
				break;
			case 127:
				next = 128;
				break;
			case 128:
				next = -1;
				break;
			case 129:
			case 130:
			case 131:
			case 132:
			case 133:
			case 134:
			case 135:
			case 136:
			case 137:
				next = -1;
				break;
			case 138:
				next = -1;
				break;
			case 139:
			case 140:
			case 141:
			case 142:
			case 143:
			case 144:
			case 145:
			case 146:
			case 147:
			case 148:
			case 149:
			case 150:
			case 151:
			case 152:
			case 153:
			case 154:
			case 155:
			case 156:
				next = -1;
				break;
			case 157:
				next = 158;
				break;
			case 158:
				next = 159;
				break;
			case 159:
				next = 157;
			}

			return next;
		}
	}

	/**
	 * Walks to a point beside gate gateInfo, an index into pathNodes. Returns 1 if the map has
	 * already changed to gotoMap, 2 if it changed to another map, and 0 after sending a map change
	 * request. A negative gotoMap always sends the request.
	 */
	public static int travelToMap(int gateInfo, int gotoMap) {
		PathNode pathNode = (PathNode) pathNodes.elementAt(gateInfo);
		int X = pathNode.left;
		int Y = pathNode.top;
		// A gate that is off the top edge and ends above the last row is a side gate. It is
		// approached 12 px beyond its edge toward the map centre: a gate with right edge 24 on a
		// 960 px wide map gives X = 36. When no rule below matches, the gate's top-left corner is
		// used.
		if (pathNode.top != 0 && pathNode.bottom < pixelHeight - 24) {
			if (pathNode.right <= pixelWidth / 2) {
				X = pathNode.right + 12;
				Y = pathNode.bottom;
			} else if (pathNode.left >= pixelWidth / 2) {
				X = pathNode.left - 12;
				Y = pathNode.bottom;
			}
		} else if (pathNode.bottom <= pixelHeight / 2) {
			X = (pathNode.right + pathNode.left) / 2;
			Y = pathNode.bottom + 24;
		} else if (pathNode.top >= pixelHeight / 2) {
			X = (pathNode.right + pathNode.left) / 2 + 24;
			Y = pathNode.bottom - 48;
		}
		// The count is taken before moving so that a map change during the walk shows up as a
		// different mapChangeCount.
		int mapChangedBefore = mapChangeCount;
		long t_move = System.currentTimeMillis();
		if (mapId == 114 || mapId == 115 || mapId == 116) {
			Player.moveToSpecial(X, Y);
		} else {
			Player.moveTo(X, Y);
		}
		long t_dimat = System.currentTimeMillis() - t_move;
		long ngu_pre = mapId == 36 || mapId == 51 ? 200 : 10;
		Sleeper.sleep(ngu_pre);
		if (gotoMap >= 0 && mapChangedBefore != mapChangeCount) {
			if (Trace.logMap) {
				Trace.logInfo("NEXTMAP cong[" + gateInfo + "] da tu sang map " + mapId + (mapId == gotoMap ? " (DUNG dich)" : " (SAI dich " + gotoMap + ")") + " -> KHONG gui packet doi map");
			}
			return mapId == gotoMap ? 1 : 2;
		} else {
			ActionSender.getInstance().requestMapChange();
			if (Trace.logMap) {
				Trace.logInfo("NEXTMAP cong[" + gateInfo + "] toi (" + X + "," + Y + ") | di mat " + t_dimat + "ms + ngu " + ngu_pre + "ms -> gui packet doi map");
			}
			return 0;
		}
	}

	/**
	 * Keys are from × 1000 + to, which stay unique while ids are below 1000; hop 27 → 28 is 27028.
	 * A hard denial blocks the hop while the player's level is at most the level at denial, after
	 * which it is dropped. Otherwise two recorded fails block the hop.
	 */
	private static boolean isHopDenied(int fromMap, int toMap) {
		Integer key = new Integer(fromMap * 1000 + toMap);
		Integer denyLevel = (Integer) deniedHops.get(key);
		if (denyLevel != null) {
			if (Player.current().level <= denyLevel.intValue()) {
				return true;
			}
			deniedHops.remove(key);
		}
		Integer cnt = (Integer) hopFailCount.get(key);
		return cnt != null && cnt.intValue() >= 2;
	}

	private static void recordHopFail(int fromMap, int toMap, boolean isNpc, boolean hardDeny) {
		Integer key = new Integer(fromMap * 1000 + toMap);
		Integer prev = (Integer) hopFailCount.get(key);
		int cnt = (prev == null ? 0 : prev.intValue()) + 1;
		// NPC hops and server denials jump straight to the blocking count of 2; walked hops need
		// two fails.
		if (isNpc || hardDeny) {
			cnt = 2;
		}
		hopFailCount.put(key, new Integer(cnt));
		if (hardDeny) {
			deniedHops.put(key, new Integer(Player.current().level));
		}
	}

	public static boolean goMap(int gotoMap) {
		long nowMs = System.currentTimeMillis();
		// A new target starts with an empty fail table and a zero bounce count.
		if (gotoMap != lastTargetMap) {
			lastTargetMap = gotoMap;
			hopFailCount.clear();
			bounceCount = 0;
		}
		// Arriving on the target and then being elsewhere within 5 s counts as a bounce. From the
		// second bounce on, routing is refused until 12 s after that arrival.
		if (mapId != gotoMap && lastArrivedMap == gotoMap && lastArrivalTime > 0L) {
			if (nowMs - lastArrivalTime < 5000L) {
				bounceCount++;
				if (bounceCount >= 2) {
					System.out.println("[goMap] BOUNCE: v\u00e0o map " + gotoMap + " xong b\u1ecb v\u0103ng l\u1ea1i <5s (l\u1ea7n " + bounceCount + ") -> gi\u00e3n nh\u1ecbp remap 12s");
				}
			} else {
				bounceCount = 0;
			}
		}
		if (mapId != gotoMap && bounceCount >= 2 && nowMs - lastArrivalTime < 12000L) {
			return false;
		}
		int fromMap = mapId;
		long goStart = System.currentTimeMillis();
		if (Trace.logMap) {
			Trace.logInfo("GOMAP xin di " + fromMap + " -> " + gotoMap + " | " + Trace.describeCharacter());
		}
		targetMap = gotoMap;
		int from = mapId;
		ObjectList path;
		// Ids outside 0–159, and maps with no outgoing links, give no route.
		if (from >= 0 && from < mapLinks.length && gotoMap >= 0 && gotoMap < mapLinks.length) {
			if (mapLinks[from].length > 0) {
				RecordDef questGate = Player.getQuestGate(0);
				for (int i = 0; i < visited.length; i++) {
					visited[i] = true;
					distance[i] = -1;
					previous[i] = -1;
				}
				distance[from] = 0;
				// Dijkstra with every hop costing 1. Each pass settles the nearest reached,
				// unsettled map. The loop ends when the target is settled or nothing reachable is
				// left. The linear minimum scan costs about 160 × 160 checks per search.
				while (true) {
					if (!visited[gotoMap]) {
						// Each hop entry holds the source map; negative entries additionally encode an
						// NPC travel request (bits 24-30 type, 20-23 index, 16-19 option).
						ObjectList path2 = new ObjectList();
						path2.addElement(new Integer(gotoMap));
						// Walks previous back from the target, so path2 holds the target first and
						// the start last; it is reversed below. Each added entry is the source map
						// of the hop into cur.
						for (int cur = gotoMap; cur != from; cur = previous[cur]) {
							int next = previous[cur];
							if (isGateMap(next)) {
								// Hops into 138 get no tag here, so the walking loop handles them
								// in its scroll item branch.
								if (isGateMap(cur) && cur != 138) {
									int gateIdx = 1;
									if (cur == 10) {
										gateIdx = 1;
									} else if (cur == 17) {
										gateIdx = 2;
									} else if (cur == 22) {
										gateIdx = 3;
									} else if (cur == 32) {
										gateIdx = 4;
									} else if (cur == 38) {
										gateIdx = 5;
									} else if (cur == 43) {
										gateIdx = 6;
									} else if (cur == 48) {
										gateIdx = 7;
									}
									// Example: a hop from a gate map into gate map 17 gives
									// gateIdx 2. The entry becomes 0x80000000 | 0x07000000 |
									// 0x00200000 | source id, which the walking loop sends as
									// requestNpcTravel(7, 2, 0).
									next |= -2147483648;
									next |= 117440512;
									next |= (gateIdx << 20) & 15728640;
								} else if (cur == 139) {
									next |= -2147483648;
									next |= 83886080;
									next |= 2097152;
								}
							} else if (isPortalMap(next)) {
								if (isPortalMap(cur)) {
									int portalIdx = 0;
									if (cur == 1) {
										portalIdx = 0;
									} else if (cur == 27) {
										portalIdx = 1;
									} else if (cur == 72) {
										portalIdx = 2;
									}
									next |= -2147483648;
									next |= 134217728;
									next |= (portalIdx << 20) & 15728640;
								} else if (questGate != null && cur == questGate.level) {
									next |= -2147483648;
									next |= 419430400;
									// zoneIndex is masked to 4 bits, so index values above 15
									// wrap.
									next |= (GameScreen.zoneIndex << 20) & 15728640;
									next |= 196608;
								} else if (cur == 105) {
									next |= -2147483648;
									next |= 2097152;
									next |= 196608;
								} else if (cur == 80) {
									next |= -2147483648;
									next |= 1048576;
									next |= 65536;
								} else if (cur == 91) {
									next |= -2147483648;
									next |= 2097152;
									next |= 65536;
								} else if (cur == 94) {
									next |= -2147483648;
									next |= 2097152;
									next |= 131072;
								} else if (cur == 125) {
									next |= -2147483648;
									next |= 2097152;
									next |= 327680;
								} else if (cur == 114) {
									next |= -2147483648;
									next |= 2097152;
									next |= 262144;
								} else if (cur == 157) {
									next |= -2147483648;
									next |= 2097152;
									next |= 393216;
								} else if (cur == 113) {
									next |= -2147483648;
									next |= 419430400;
									next |= (GameScreen.zoneIndex + 3 << 20) & 15728640;
								} else if (cur == 104) {
									next |= -2147483648;
									next |= 419430400;
									next |= (GameScreen.zoneIndex + 2 << 20) & 15728640;
									next |= 65536;
								} else if (cur == 98) {
									next |= -2147483648;
									next |= 419430400;
									next |= (GameScreen.zoneIndex + 2 << 20) & 15728640;
								} else if (cur == 139) {
									next |= -2147483648;
									next |= 83886080;
									next |= 2097152;
								}
							}
							path2.addElement(new Integer(next));
						}
						ObjectList path3 = new ObjectList();
						for (int i = path2.size() - 1; i >= 0; i--) {
							path3.addElement(path2.elementAt(i));
						}
						path = path3;
						break;
					}
					int minDistance = -1;
					int closest = -1;
					for (int i = 0; i < mapLinks.length; i++) {
						if (visited[i] && distance[i] != -1 && (distance[i] < minDistance || minDistance == -1)) {
							minDistance = distance[i];
							closest = i;
						}
					}
					if (closest == -1) {
						path = null;
						break;
					}
					visited[closest] = false;
					boolean isPortal = isPortalMap(closest);
					short[] links = mapLinks[closest];
					for (int i = 0; i < links.length; i++) {
						short link = links[i];
						if (visited[link] && !isHopDenied(closest, link)) {
							boolean allowed;
							// Level limits apply only to intermediate maps; the requested target
							// and probe searches ignore them.
							if (link != gotoMap && !probing && Player.current().respectLevelLimits) {
								int level = Player.current().level;
								if ((link == 1 || link == 27 || link == 72) && level < 6) {
									allowed = false;
								} else if ((link == 10 || link == 32 || link == 48) && level < 17) {
									allowed = false;
								} else if (link == 38 && level < 28) {
									allowed = false;
								} else if (link == 43 && level < 33) {
									allowed = false;
								} else if (link == 17 && level < 38) {
									allowed = false;
								} else if (link == 7 && level < 15) {
									allowed = false;
								} else {
									allowed = true;
								}
							} else {
								allowed = true;
							}
							// A portal map leads on to another portal map only from level 9,
							// unless that portal is the target or a probe is running.
							if (allowed && (link == gotoMap || probing || !isPortal || !isPortalMap(link) || Player.current().level >= 9)) {
								if (distance[link] == -1 || distance[link] > distance[closest] + 1) {
									distance[link] = distance[closest] + 1;
									previous[link] = (short) closest;
								}
							}
						}
					}
					// Extra edges outside mapLinks: every portal map reaches the current quest
					// gate map and, depending on altEntrance, map 98 or 104. With
					// scrollRouteEnabled, every settled map reaches 138. None of these edges check
					// level limits.
					if (isPortal && questGate != null && visited[questGate.level] && !isHopDenied(closest, questGate.level)
							&& (distance[questGate.level] == -1 || distance[questGate.level] > distance[closest] + 1)) {
						distance[questGate.level] = distance[closest] + 1;
						previous[questGate.level] = (short) closest;
					}
					if (isPortal) {
						short tg = (short) (GameScreen.altEntrance ? 98 : 104);
						if (!isHopDenied(closest, tg) && (distance[tg] == -1 || distance[tg] > distance[closest] + 1)) {
							distance[tg] = distance[closest] + 1;
							previous[tg] = (short) closest;
						}
					}
					if (Player.scrollRouteEnabled && (distance[138] == -1 || distance[138] > distance[closest] + 1)) {
						distance[138] = distance[closest] + 1;
						previous[138] = (short) closest;
					}
				}
			} else {
				path = null;
			}
		} else {
			path = null;
		}
		ObjectList path2 = path;
		// No route: search once more with probing set, which lifts the level limits and the portal
		// level rule. The finally clears the flag so the next call starts unprobed; a failed probe
		// returns false instead of recursing again.
		if (path == null) {
			if (!probing) {
				System.out.println("[goMap] BFS null -> th\u1eed l\u1ea1i B\u1ecf quest-gate (probe)");
				probing = true;
				try {
					return goMap(gotoMap);
				} finally {
					probing = false;
				}
			} else {
				System.out.println("Kh\u00f4ng th\u1ec3 chuy\u1ec3n map!");
				return false;
			}
		} else {
			walking = true;
			if (Trace.logMap) {
				Trace.logInfo("GOMAP duong di " + describePath(path2) + " (" + (path2.size() - 1) + " hop)");
			}
			try {
				int hopTarget = mapId;
				// Stops early when walking is cleared elsewhere, or when the previous hop left the
				// player on a map other than its target.
				for (int i = 1; i < path2.size() && walking && hopTarget == mapId; i++) {
					if (CombatBot.isUntargetable(Player.current())) {
						System.out.println("[goMap] Chet giua duong -> huy chuyen di, hoi sinh roi remap lai");
						walking = false;
						return false;
					}
					long hopStart = System.currentTimeMillis();
					int gateInfo = ((Integer) path2.elementAt(i - 1)).intValue();
					// Entries may carry request fields in bits 16 and up, so masking with 0xFFFF
					// gives the map id.
					hopTarget = ((Integer) path2.elementAt(i)).intValue() & '\uffff';
					boolean gateUsed = false;
					boolean usedNpc = false;
					int gIdx = -1;
					if (gateInfo < 0) {
						usedNpc = true;
						GameScreen.requestNpcTravel(gateInfo >> 24 & 127, gateInfo >> 20 & 15, gateInfo >> 16 & 15);
					} else if ((gateInfo < 134 || gateInfo > 138) && hopTarget == 138) {
						if (Player.current().aggression > 0) {
							System.out.println("Hi\u1ebfu chi\u1ebfn qu\u00e1 cao!");
							return false;
						}
						Item2 scroll = BotHelper.findItem(490);
						if (scroll == null) {
							if (Player.autoBuyScroll && Player.current().currency >= 10) {
								Sleeper.buyScroll();
								waitFor(1000L);
								return false;
							}
							System.out.println("Kh\u00f4ng \u0111\u1ee7 c\u1ed5 l\u1ec7nh!");
							return false;
						}
						System.out.println("D\u00f9ng c\u1ed5 l\u1ec7nh");
						ActionSender.getInstance().useItem(scroll.slot);
					} else if (gateInfo != 0 && gateInfo != 56 && gateInfo != 73) {
						gIdx = -1;
						for (int k = 0; k < mapLinks[gateInfo].length; k++) {
							if (mapLinks[gateInfo][k] == hopTarget) {
								gIdx = k;
								break;
							}
						}
						if (gIdx == -1) {
							System.out.println("Kh\u00f4ng th\u1ec3 chuy\u1ec3n map!");
							return false;
						}
						gateUsed = true;
						int gateRes = travelToMap(gIdx, hopTarget);
						if (gateRes == 2) {
							if (Trace.logMap) {
								Trace.logInfo("HOP WRONG_MAP dang o " + mapId + " (dich " + hopTarget + ") -> huy chuyen");
							}
							walking = false;
							return false;
						}
					} else {
						usedNpc = true;
						if (GameScreen.npcs.size() == 0) {
							System.out.println("[goMap] vNpc rong -> huy chuyen di");
							walking = false;
							return false;
						}
						Npc npc = (Npc) GameScreen.npcs.elementAt(0);
						if (npc != null && npc.type != 15) {
							Player.moveTo(npc.x, npc.y);
							Player.current().focusNpc = npc;
							ActionSender.getInstance().selectNpc(npc.template.id);
							ActionSender.getInstance().openMenu((byte) 0, npc.template.id, 0, 0);
							ActionSender.getInstance().menuSelect(npc.template.id, 0, 0);
						}
					}
					if (Trace.logMap) {
						Trace.logInfo(
								"HOP " + i + "/" + (path2.size() - 1) + " " + mapId + " -> " + hopTarget + (usedNpc ? " [npc]" : (gateUsed ? " [cong idx=" + gIdx + "]" : " [colenh]")) + " | " + Trace.describeCharacter());
					}
					if (mapId != hopTarget) {
						long wLoad = System.currentTimeMillis();
						waitForLoad();
						if (Trace.logMap) {
							Trace.logInfo("HOP cho map load " + (System.currentTimeMillis() - wLoad) + "ms -> dang o map " + mapId);
						}
						// Only walked gate hops are retried, up to 3 more tries. The first retry
						// waits Game.retryDelaySeconds when it is set, and that setting is then
						// reset to 0; otherwise each retry waits 3 s.
						if (gateUsed) {
							int retryCount = 0;
							while (mapId != hopTarget && retryCount < 3) {
								if (CombatBot.isUntargetable(Player.current())) {
									System.out.println("[goMap] Chet giua retry -> huy chuyen di");
									walking = false;
									return false;
								}
								retryCount++;
								if (Game.retryDelaySeconds > 0) {
									int wait = Game.retryDelaySeconds;
									Game.retryDelaySeconds = 0;
									Thread.sleep(wait * 1000L);
								} else {
									Thread.sleep(3000L);
								}
								System.out.println("[goMap] Retry " + retryCount + " -> map " + hopTarget);
								if (Trace.logMap) {
									Trace.logInfo("HOP RETRY " + retryCount + "/3 -> map " + hopTarget + " | " + Trace.describeCharacter());
								}
								int rRetry = travelToMap(gIdx, hopTarget);
								if (rRetry == 2) {
									if (Trace.logMap) {
										Trace.logInfo("HOP RETRY WRONG_MAP dang o " + mapId + " (dich " + hopTarget + ") -> huy chuyen");
									}
									walking = false;
									return false;
								}
								long wRetry = System.currentTimeMillis();
								waitForLoad();
								if (Trace.logMap) {
									Trace.logInfo("HOP RETRY cho map load " + (System.currentTimeMillis() - wRetry) + "ms -> dang o map " + mapId);
								}
							}
						}
						if (mapId != hopTarget) {
							// A denial stamped by another thread after this hop started turns the
							// failure into a hard denial.
							boolean deniedNow = lastDeniedTime >= hopStart;
							recordHopFail(mapId, hopTarget, usedNpc, deniedNow);
							System.out.println("[goMap] Hop fail " + mapId + " -> " + hopTarget + (deniedNow ? " (server denied)" : (usedNpc ? " (npc)" : " (walk)")));
							if (Trace.logMap) {
								Trace.logInfo("HOP FAIL " + mapId + " -> " + hopTarget + (deniedNow ? " (server tu choi)" : (usedNpc ? " (npc)" : " (walk)")) + " | huy chuyen sau "
										+ (System.currentTimeMillis() - goStart) + "ms");
							}
							walking = false;
							return false;
						}
						if (Trace.logMap) {
							Trace.logInfo("HOP OK -> map " + mapId + " | ngu tdnm " + BotHelper.hopDelay + "ms");
						}
						Thread.sleep(BotHelper.hopDelay);
					} else {
						// travelToMap already saw the map change, so there is no load to wait for.
						Thread.sleep(100L);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			walking = false;
			if (Trace.logMap) {
				Trace.logInfo("GOMAP xong " + fromMap + " -> " + gotoMap + " | dang o map " + mapId
						+ (mapId == gotoMap ? " OK" : " HONG") + " | tong " + (System.currentTimeMillis() - goStart) + "ms");
			}
			// The arrival time and map feed the bounce check at the start of the next call.
			if (mapId == gotoMap) {
				lastArrivalTime = System.currentTimeMillis();
				lastArrivedMap = gotoMap;
				hopFailCount.clear();
				return true;
			} else {
				return false;
			}
		}
	}

	private static String describePath(ObjectList path) {
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < path.size(); k++) {
			if (k > 0) {
				sb.append(">");
			}
			sb.append(((Integer) path.elementAt(k)).intValue() & '\uffff');
		}
		return sb.toString();
	}

	/**
	 * Returns a y, not an x. It gives the snapped y if that cell has bit 0x2. Otherwise it gives
	 * the first such cell from 2 rows above to 4 rows below (y − 48 to y + 96), or the snapped y
	 * if none matches.
	 */
	public static int findFreeX(int x, int y) {
		y = snapToTile(y);
		if (hasFlag(x, y, 2)) {
			return y;
		}
		for (int i = 0; i < 7; i++) {
			int cY = y - 48 + i * 24;
			if (cY > 0 && cY < pixelHeight && hasFlag(x, cY, 2)) {
				return cY;
			}
		}
		return y;
	}

	/**
	 * If the cell 16 px above is solid (0x2 or 0x4000, together 16386), this returns the top of
	 * that solid stack. It searches up to 9 rows upward for a clear cell and returns the row below
	 * it, then up to 4 rows downward. Otherwise y comes back unsnapped.
	 */
	public static int findFreeY(int x, int y) {
		if ((flagAtPixel(x, y - 16) & 16386) != 0) {
			y = snapToTile(y);
			for (int i = 24; i < 240; i += 24) {
				int offset = flagAtPixel(x, y - i);
				if (y - i > 0 && (offset & 16386) == 0) {
					return y - i + 24;
				}
			}
			for (int i = 24; i < 120; i += 24) {
				int offset = flagAtPixel(x, y + i);
				if (y + i < pixelHeight && (offset & 16386) == 0) {
					return y + i;
				}
			}
		}
		return y;
	}

	/**
	 * Searches 5 rows from y downward and 5 columns centred on x (x − 48 to x + 48), skipping the
	 * outermost column on each side. out must hold 2 entries and is written only on success.
	 */
	public static boolean findFreeSpot(int x, int y, int[] out) {
		y = snapToTile(y);
		if (hasFlag(x, y, 2)) {
			out[0] = x;
			out[1] = y;
			return true;
		}
		for (int row = 0; row < 5; row++) {
			int cY = y + row * 24;
			for (int col = 0; col < 5; col++) {
				int cX = x - 48 + col * 24;
				if (cY < pixelHeight && cX > 24 && cX < pixelWidth - 24 && hasFlag(cX, cY, 2)) {
					out[0] = cX;
					out[1] = cY;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores or replaces the raw data for mapId, growing the table to mapId + 10 when needed.
	 * Errors are swallowed.
	 */
	public static void loadMapStream(int mapId, InputStream inputStream) {
		try {
			if (mapData.length <= mapId) {
				byte[][] newData = new byte[mapId + 10][];
				System.arraycopy(mapData, 0, newData, 0, mapData.length);
				mapData = newData;
			}
			mapData[mapId] = new byte[inputStream.available()];
			inputStream.read(mapData[mapId]);
		} catch (Exception e) {
		}
	}

	/**
	 * Format: a width byte, a height byte, then width × height tile bytes row by row. tileFlags
	 * comes back zeroed, so buildMapImage must run after this.
	 */
	public static void loadMap() {
		InputStream byteStream = new ByteArrayInputStream(mapData[mapId]);
		try {
			DataInputStream dataInputStream = new DataInputStream(byteStream);
			mapWidth = (char) dataInputStream.readUnsignedByte();
			mapHeight = (char) dataInputStream.readUnsignedByte();
			tiles = new char[dataInputStream.available()];
			for (int i = 0; i < mapWidth * mapHeight; i++) {
				tiles[i] = (char) dataInputStream.readUnsignedByte();
			}
			tileFlags = new int[tiles.length];
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slot 0 stays empty; mapType selects slots 1–4.
	 */
	public static void loadTileImages() {
		for (int i = 1; i < tileImages.length; i++) {
			tileImages[i] = Game.loadImage("/t/" + i + ".png");
			miniImages[i] = Game.loadImage("/t/mini_" + i + ".png");
		}
	}

	public static void selectTileImages() {
		tileImage = null;
		System.gc();
		tileImage = tileImages[mapType];
		miniTileImage = miniImages[mapType];
	}

	/**
	 * Blocks for up to 5 s until notifyLoaded and returns either way, so callers recheck mapId.
	 * notifyLoaded only notifies while waitingForLoad is set.
	 */
	public static void waitForLoad() {
		waitingForLoad = true;
		synchronized (loadLock) {
			try {
				loadLock.wait(5000L);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void waitFor(long ms) {
		waitingForLoad = true;
		synchronized (loadLock) {
			try {
				loadLock.wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	public static boolean isInstanceMap() {
		return mapId == 111 || mapId >= 120 && mapId <= 124 || mapId >= 99 && mapId <= 103 || mapId == 149;
	}

	public static void notifyLoaded() {
		if (waitingForLoad) {
			waitingForLoad = false;
			synchronized (loadLock) {
				loadLock.notifyAll();
			}
		}
	}

}
