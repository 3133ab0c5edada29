package bot;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static state for the current map: tile ids, per-tile flag bits, terrain and minimap drawing,
 * camera, and the route finder that walks the player between maps.
 */
public final class TileMap {

	public static int mapWidth;
	public static int mapHeight;

	public static int mapPixelWidth;
	
	public static int mapPixelHeight;

	public static int tileset;
	
	public static char[] tiles;

	public static int[] tileFlags;
	
	private static Image tileSheet;
	
	private static Image miniTileSheet;
	
	public static Image mapImage;
	
	private static Image effectSheet;
	
	private static Image altEffectSheet;
	
	private static Image markerSheet;
	
	private static Image floorSheet;
	
	private static Image hoverSheet;
	
	public static byte tileSize = 24;
	
	private static int tileScreenX;
	
	private static int tileScreenXAdjusted;
	
	public static String mapName = null;
	
	public static String mapNote = "";
	
	public static byte spawnType;
	
	public static byte weatherType;
	
	public static byte lightLevel;
	
	public static short currentMapId;
	
	private static int targetCamY;
	
	private static int camY;
	
	private static int camVelY;
	
	private static int deltaY;
	
	private static int targetCamX;
	
	private static int camX;
	
	private static int camVelX;
	
	private static int deltaX;
	
	public static int viewWidth;
	
	public static int viewHeight;
	
	public static int viewX;
	
	public static int viewY;

	public static int tileScale = 2;
	
	public static Vector pathNodes;
	
	public static String[] mapNames;
	
	public static SyncHashtable tileOverrides;
	
	public static SyncHashtable extraTiles;

	static {
		pathNodes = new Vector();
		tileOverrides = new SyncHashtable();
		extraTiles = new SyncHashtable();
	}	
	private static int fallbackTileId;

	public static int selectedIndex;

	public static int lastTileX;

	public static int lastTileY;
	
	public static int pendingMapId;

	public static int targetMapId;

	public static volatile int mapChangeCount = 0;
	
	private static int[] panelColors;
	

	/**
	 * Outgoing map links, indexed by map id (0-159). Links are not always mutual, e.g. 0 lists 27
	 * but 27 does not list 0. Row order matters because goToMap uses a neighbour's position in the
	 * row as the gate index for stepTowardMap.
	 */
	private static short[][] mapLinks = new short[160][];
	
	/**
	 * Scratch arrays for goToMap's route search, one slot per map id. They are reused by every
	 * call, so the search is not re-entrant.
	 */
	private static boolean[] bfsVisited = new boolean[160];
	
	private static int[] bfsDistance = new int[160];
	
	private static short[] bfsParent = new short[160];
	
	public static boolean isWalking;
	public static boolean loadPending;	
	private static Object loadLock;
	private static byte[][] mapData;
	private static Image[] tileSheets;
	private static Image[] miniTileSheets;

	/**
	 * Keys are from * 1000 + to, which stays unique only while map ids stay below 1000.
	 */
	private static Hashtable hopCounts = new Hashtable();
	private static Hashtable hopUnlockLevels = new Hashtable();
	public static volatile long lastServerDenyTime;
	private static boolean probingRoute;

	private static int lastRequestedMap;
	private static int lastArrivedMap;
	private static int bounceCount;
	private static long lastArrivedAt;
	static {
		// The two border colours for the minimap frame, drawn from the outside in.
		panelColors = (new int[] { 0x503a0a, 0x866318 });


		mapLinks[0] = (new short[] { 27 });
		mapLinks[1] = (new short[] { 2, 3, 27, 72, 91, 94, 105, 114, 125, 157, 139, 113, 80 });
		mapLinks[2] = (new short[] { 6, 1 });
		mapLinks[3] = (new short[] { 1, 4 });
		mapLinks[4] = (new short[] { 3, 5 });
		mapLinks[5] = (new short[] { 7, 4 });
		mapLinks[6] = (new short[] { 7, 2, 20, 21 });
		mapLinks[7] = (new short[] { 6, 5, 8 });
		mapLinks[8] = (new short[] { 7, 9 });
		mapLinks[9] = (new short[] { 8, 10 });
		mapLinks[10] = (new short[] { 9, 11, 17, 22, 32, 38, 43, 48, 139 });
		mapLinks[11] = (new short[] { 12, 10 });
		mapLinks[12] = (new short[] { 11, 57 });
		mapLinks[13] = (new short[] { 57, 14 });
		mapLinks[14] = (new short[] { 13, 15 });
		mapLinks[15] = (new short[] { 14, 16 });
		mapLinks[16] = (new short[] { 15, 17 });
		mapLinks[17] = (new short[] { 16, 18, 10, 22, 32, 38, 43, 48, 139 });
		mapLinks[18] = (new short[] { 17, 19 });
		mapLinks[19] = (new short[] { 18, 58 });
		mapLinks[20] = (new short[] { 6 });
		mapLinks[21] = (new short[] { 22, 6 });
		mapLinks[22] = (new short[] { 23, 21, 10, 17, 32, 38, 43, 48, 139 });
		mapLinks[23] = (new short[] { 22, 69, 25 });
		mapLinks[24] = (new short[] { 59, 36 });
		mapLinks[25] = (new short[] { 23, 26 });
		mapLinks[26] = (new short[] { 27, 25 });
		mapLinks[27] = (new short[] { 26, 28, 1, 72, 91, 94, 105, 114, 125, 157, 139, 113, 80 });
		mapLinks[28] = (new short[] { 27, 60 });
		mapLinks[29] = (new short[] { 60, 30 });
		mapLinks[30] = (new short[] { 29, 31 });
		mapLinks[31] = (new short[] { 32, 30 });
		mapLinks[32] = (new short[] { 31, 61, 10, 17, 22, 38, 43, 48, 139 });
		mapLinks[33] = (new short[] { 61, 34 });
		mapLinks[34] = (new short[] { 35, 33 });
		mapLinks[35] = (new short[] { 34, 66 });
		mapLinks[36] = (new short[] { 37, 24 });
		mapLinks[37] = (new short[] { 36 });
		mapLinks[38] = (new short[] { 67, 68, 10, 17, 22, 32, 43, 48, 139 });
		mapLinks[39] = (new short[] { 72, 46, 40 });
		mapLinks[40] = (new short[] { 39, 65, 41 });
		mapLinks[41] = (new short[] { 42, 40, 43 });
		mapLinks[42] = (new short[] { 62, 41 });
		mapLinks[43] = (new short[] { 41, 44, 10, 17, 22, 32, 38, 48, 139 });
		mapLinks[44] = (new short[] { 43, 45 });
		mapLinks[45] = (new short[] { 44, 53 });
		mapLinks[46] = (new short[] { 63, 39, 47 });
		mapLinks[47] = (new short[] { 46, 48 });
		mapLinks[48] = (new short[] { 47, 50, 10, 17, 22, 32, 38, 43, 139 });
		mapLinks[49] = (new short[] { 50, 51 });
		mapLinks[50] = (new short[] { 48, 49 });
		mapLinks[51] = (new short[] { 52, 49 });
		mapLinks[52] = (new short[] { 51, 64 });
		mapLinks[53] = (new short[] { 54, 45 });
		mapLinks[54] = (new short[] { 55, 53 });
		mapLinks[55] = (new short[] { 54 });
		mapLinks[56] = (new short[] { 72 });
		mapLinks[57] = (new short[] { 12, 13 });
		mapLinks[58] = (new short[] { 19 });
		mapLinks[59] = (new short[] { 68, 24 });
		mapLinks[60] = (new short[] { 28, 29 });
		mapLinks[61] = (new short[] { 33, 32 });
		mapLinks[62] = (new short[] { 42 });
		mapLinks[63] = (new short[] { 46 });
		mapLinks[64] = (new short[] { 52 });
		mapLinks[65] = (new short[] { 40 });
		mapLinks[66] = (new short[] { 67, 35 });
		mapLinks[67] = (new short[] { 66, 38 });
		mapLinks[68] = (new short[] { 59, 38 });
		mapLinks[69] = (new short[] { 70, 23 });
		mapLinks[70] = (new short[] { 69, 71 });
		mapLinks[71] = (new short[] { 72, 70 });
		mapLinks[72] = (new short[] { 71, 39, 1, 27, 91, 94, 105, 114, 125, 157, 139, 113, 80 });
		mapLinks[73] = (new short[] { 1 });
		mapLinks[74] = (new short[] {  });
		mapLinks[75] = (new short[] {  });
		mapLinks[76] = (new short[] {  });
		mapLinks[77] = (new short[] {  });
		mapLinks[78] = (new short[] {  });
		mapLinks[79] = (new short[] {  });
		mapLinks[80] = (new short[] { 81, 82, 83 });
		mapLinks[81] = (new short[] { 80, 84 });
		mapLinks[82] = (new short[] { 80, 85 });
		mapLinks[83] = (new short[] { 80, 86 });
		mapLinks[84] = (new short[] { 81, 87 });
		mapLinks[85] = (new short[] { 82, 88 });
		mapLinks[86] = (new short[] { 83, 89 });
		mapLinks[87] = (new short[] { 84, 90 });
		mapLinks[88] = (new short[] { 85, 90 });
		mapLinks[89] = (new short[] { 86, 90 });
		mapLinks[90] = (new short[] {  });
		mapLinks[91] = (new short[] { 92 });
		mapLinks[92] = (new short[] { 91, 93 });
		mapLinks[93] = (new short[] { 92 });
		mapLinks[94] = (new short[] { 95 });
		mapLinks[95] = (new short[] { 94, 96 });
		mapLinks[96] = (new short[] { 95, 97 });
		mapLinks[97] = (new short[] { 96 });
		mapLinks[98] = (new short[] { 99, 120 });
		mapLinks[99] = (new short[] { 98, 101, 100, 102 });
		mapLinks[100] = (new short[] { 99, 103 });
		mapLinks[101] = (new short[] { 99, 103 });
		mapLinks[102] = (new short[] { 99, 103 });
		mapLinks[103] = (new short[] { 101, 102, 104, 100 });
		mapLinks[104] = (new short[] { 103, 124 });
		mapLinks[105] = (new short[] { 107, 106, 108 });
		mapLinks[106] = (new short[] { 105, 109 });
		mapLinks[107] = (new short[] { 105, 109 });
		mapLinks[108] = (new short[] { 105, 109 });
		mapLinks[109] = (new short[] { 106, 107, 108 });
		mapLinks[110] = (new short[] {  });
		mapLinks[111] = (new short[] {  });
		mapLinks[112] = (new short[] { 113 });
		mapLinks[113] = (new short[] { 112 });
		mapLinks[114] = (new short[] { 115 });
		mapLinks[115] = (new short[] { 114, 116 });
		mapLinks[116] = (new short[] { 115 });
		mapLinks[117] = (new short[] {  });
		mapLinks[118] = (new short[] {  });
		mapLinks[119] = (new short[] {  });
		mapLinks[120] = (new short[] { 121, 122, 123, 98 });
		mapLinks[121] = (new short[] { 120, 124 });
		mapLinks[122] = (new short[] { 120, 124 });
		mapLinks[123] = (new short[] { 120, 124 });
		mapLinks[124] = (new short[] { 123, 122, 121, 104 });
		mapLinks[125] = (new short[] { 126 });
		mapLinks[126] = (new short[] { 125, 127 });
		mapLinks[127] = (new short[] { 126, 128 });
		mapLinks[128] = (new short[] { 127 });
		mapLinks[129] = (new short[] {  });
		mapLinks[130] = (new short[] {  });
		mapLinks[131] = (new short[] {  });
		mapLinks[132] = (new short[] {  });
		mapLinks[133] = (new short[] {  });
		mapLinks[134] = (new short[] { 138 });
		mapLinks[135] = (new short[] { 138 });
		mapLinks[136] = (new short[] { 138 });
		mapLinks[137] = (new short[] { 138 });
		mapLinks[138] = (new short[] { 134, 135, 136, 137 });
		mapLinks[139] = (new short[] { 140 });
		mapLinks[140] = (new short[] { 139, 141 });
		mapLinks[141] = (new short[] { 140, 142 });
		mapLinks[142] = (new short[] { 141, 143 });
		mapLinks[143] = (new short[] { 142, 144 });
		mapLinks[144] = (new short[] { 143, 145 });
		mapLinks[145] = (new short[] { 144, 146 });
		mapLinks[146] = (new short[] { 145, 147 });
		mapLinks[147] = (new short[] { 146, 148 });
		mapLinks[148] = (new short[] { 147 });
		mapLinks[149] = (new short[] {  });
		mapLinks[150] = (new short[] {  });
		mapLinks[151] = (new short[] {  });
		mapLinks[152] = (new short[] {  });
		mapLinks[153] = (new short[] {  });
		mapLinks[154] = (new short[] {  });
		mapLinks[155] = (new short[] {  });
		mapLinks[156] = (new short[] {  });
		mapLinks[157] = (new short[] { 158, 159 });
		mapLinks[158] = (new short[] { 157, 159 });
		mapLinks[159] = (new short[] { 158, 157 });
		targetMapId = -1;
		isWalking = false;
		loadPending = false;
		loadLock = new Object();
		mapData = new byte[160][];
		// Each map's raw bytes are read once at class load. available() is trusted as the full
		// length. If a resource is missing, the stack trace is printed and the entry stays null.
		for (int i = 0; i < 160; ++i) {
			InputStream inputStream = null;
			try {
				inputStream = "".getClass().getResourceAsStream(new StringBuffer().append("/map/").append(i).toString());
				mapData[i] = new byte[inputStream.available()];
				inputStream.read(mapData[i]);
				inputStream.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (Exception exception2) {
				}
			}
		}
		// Slot 0 is never filled; loadTileSheets loads tilesets 1-4.
		tileSheets = new Image[5];
		miniTileSheets = new Image[5];
	}
	
	public static void setView(int x, int y, int w, int h) {
		viewWidth = w;
		viewHeight = h;
		viewX = x;
		viewY = y;
	}
	
	public static void centerCameraOnPlayer() {
		// World pixels / 12 gives minimap pixels, since 24 px tiles are drawn 2 px wide (24 / 2 =
		// 12).
		targetCamX = Player.current().posX / 12;
		targetCamY = Player.current().posY / 12;
		// The target is clamped so the view never shows beyond the map's right or bottom edge, or
		// left of or above 0.
		if (targetCamX > mapWidth * tileScale - viewWidth / 2) {
		  targetCamX = mapWidth * tileScale - viewWidth;
		 } else if (targetCamX < viewWidth / 2) {
		  targetCamX = 0;
		 } else {
		  targetCamX -= viewWidth / 2;
		 }
		 if (targetCamY < viewHeight / 2) {
		  targetCamY = 0;
		 } else {
		  targetCamY -= viewHeight / 2;
		 }
		 if (targetCamY > mapHeight * tileScale - viewHeight) {
		  targetCamY = mapHeight * tileScale - viewHeight;
		 }
	}
	
	/**
	 * Does nothing when the minimap is smaller than the view in both directions.
	 */
	public static void smoothCamera() {
		if (mapWidth * tileScale >= viewWidth || mapHeight * tileScale >= viewHeight) {
		   if (camY != targetCamY) {
		    // Fixed-point easing in sixteenths: (dist << 2) >> 4 moves a quarter of the remaining
		    // distance per call, and the low 4 bits carry the remainder. Example: a distance of 40
		    // gives 160, so the camera moves 10 and keeps 0.
		    deltaY = (targetCamY - camY) << 2;
		    camVelY += deltaY;
		    camY += camVelY >> 4;
		    camVelY &= 0xf;
		   }
		   if (camX != targetCamX) {
		    deltaX = (targetCamX - camX) << 2;
		    camVelX += deltaX;
		    camX += camVelX >> 4;
		    camVelX &= 0xf;
		   }
		  }	
	}
	
	public static void releaseTileSheet() {
		tileSheet = null;
		System.gc();
	}
	
	public static final void loadUiImages() {
	    if (floorSheet == null) {
	        floorSheet = GameState.loadImage("/t/uwt.png");
	    }
	    if (effectSheet == null) {
	        effectSheet = GameState.loadImage("/t/wtf.png");
	    }
	    if (altEffectSheet == null) {
	        altEffectSheet = GameState.loadImage("/t/twtf.png");
	    }
	    if (markerSheet == null) {
	        markerSheet = GameState.loadImage("/t/wts.png");
	    }
	    if (hoverSheet == null) {
	        hoverSheet = GameState.loadImage("/t/wts1.png");
	    }
	    System.gc();
	}

	/**
	 * Flags are ORed into tileFlags, so they must start zeroed; loadMapTiles provides that. Run
	 * loadMapTiles and selectTileSheet first, because this also draws the minimap from
	 * miniTileSheet.
	 */
	public static void buildTileFlags(int tilesetId) {
	  int i = 0;
	  mapPixelHeight = mapHeight * tileSize;
	  mapPixelWidth = mapWidth * tileSize;

	  try {
	   // Tiles are visited row by row, so the tile above, at i - mapWidth, already has its flags
	   // when a 0x40 tile copies its 0x1000 bit. These tiles must not sit in the first row; the
	   // negative index would end in the catch below, which closes the app.
	   for (i = 0; i < mapWidth * mapHeight; i++) {
	    // Tiles listed in tileOverrides by decimal index get bit 0x2 whatever their id.
	    if (tileOverrides != null && tileOverrides.getSynced(String.valueOf(i)) != null) {
	     tileFlags[i] |= 0x2;
	    }

	    if (tilesetId == 4) {
	     if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 9 || tiles[i] == 10 || tiles[i] == 79 || tiles[i] == 80 || tiles[i] == 13 || tiles[i] == 14 || tiles[i] == 43 || tiles[i] == 44 || tiles[i] == 45 || tiles[i] == 50) {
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

	    if (tilesetId == 1) {
	     if (tiles[i] == 22) {
	      // The last matching tile on the map wins. The value is a sheet row (tile id - 1), used
	      // to fill below the map's bottom edge.
	      fallbackTileId = tiles[i] - 1;
	     }
	     if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 7 || tiles[i] == 36 || tiles[i] == 37 || tiles[i] == 54 || tiles[i] == 91 || tiles[i] == 92 || tiles[i] == 93 || tiles[i] == 94 || tiles[i] == 73 || tiles[i] == 74 || tiles[i] == 97 || tiles[i] == 98 || tiles[i] == 116 || tiles[i] == 117 || tiles[i] == 118 || tiles[i] == 120 || tiles[i] == 61) {
	      tileFlags[i] |= 0x2;
	     }
	     if (tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 20 || tiles[i] == 21 || tiles[i] == 22 || tiles[i] == 23 || tiles[i] == 36 || tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 39 || tiles[i] == 61) {
	      tileFlags[i] |= 0x1000;
	     }
	     if (tiles[i] == 8 || tiles[i] == 9 || tiles[i] == 10 || tiles[i] == 12 || tiles[i] == 13 || tiles[i] == 14 || tiles[i] == 30) {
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
	      if ((tileFlags[i - mapWidth] & 0x1000) == 4096) {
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

	    if (tilesetId == 2) {
	     if (tiles[i] == 22 || tiles[i] == 103 || tiles[i] == 111) {
	      fallbackTileId = tiles[i] - 1;
	     }
	     if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 7 || tiles[i] == 36 || tiles[i] == 37 || tiles[i] == 54 || tiles[i] == 61 || tiles[i] == 73 || tiles[i] == 76 || tiles[i] == 77 || tiles[i] == 78 || tiles[i] == 79 || tiles[i] == 82 || tiles[i] == 83 || tiles[i] == 98 || tiles[i] == 99 || tiles[i] == 100 || tiles[i] == 102 || tiles[i] == 103 || tiles[i] == 108 || tiles[i] == 109 || tiles[i] == 110 || tiles[i] == 112 || tiles[i] == 113 || tiles[i] == 116 || tiles[i] == 117 || tiles[i] == 125 || tiles[i] == 126 || tiles[i] == 127 || tiles[i] == 129 || tiles[i] == 130) {
	      tileFlags[i] |= 0x2;
	     }
	     if (tiles[i] == 1 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 20 || tiles[i] == 21 || tiles[i] == 22 || tiles[i] == 23 || tiles[i] == 36 || tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 39 || tiles[i] == 55 || tiles[i] == 109 || tiles[i] == 111 || tiles[i] == 112 || tiles[i] == 113 || tiles[i] == 114 || tiles[i] == 115 || tiles[i] == 116 || tiles[i] == 127 || tiles[i] == 129 || tiles[i] == 130) {
	      tileFlags[i] |= 0x1000;
	     }
	     if (tiles[i] == 8 || tiles[i] == 9 || tiles[i] == 10 || tiles[i] == 12 || tiles[i] == 13 || tiles[i] == 14 || tiles[i] == 30 || tiles[i] == 135) {
	      tileFlags[i] |= 0x10;
	     }
	     if (tiles[i] == 17) {
	      tileFlags[i] |= 0x20;
	     }
	     if (tiles[i] == 18) {
	      tileFlags[i] |= 0x80;
	     }
	     if (tiles[i] == 37 || tiles[i] == 38 || tiles[i] == 61 || tiles[i] == 127 || tiles[i] == 130 || tiles[i] == 131) {
	      tileFlags[i] |= 0x4;
	     }
	     if (tiles[i] == 36 || tiles[i] == 39 || tiles[i] == 61 || tiles[i] == 127 || tiles[i] == 129 || tiles[i] == 132) {
	      tileFlags[i] |= 0x8;
	     }
	     if (tiles[i] == 19) {
	      tileFlags[i] |= 0x40;
	      if ((tileFlags[i - mapWidth] & 0x1000) == 4096) {
	       tileFlags[i] |= 0x1000;
	      }
	     }
	     if (tiles[i] == 134) {
	      tileFlags[i] |= 0x40;
	      if ((tileFlags[i - mapWidth] & 0x1000) == 4096) {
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

	    if (tilesetId == 3) {
	     if (tiles[i] == 12 || tiles[i] == 51 || tiles[i] == 88 || tiles[i] == 116 || tiles[i] == 128) {
	      fallbackTileId = tiles[i] - 1;
	     }
	     if (tiles[i] == 109 || tiles[i] == 110) {
	      fallbackTileId = tiles[i];
	     }
	     if (tiles[i] == 1 || tiles[i] == 2 || tiles[i] == 3 || tiles[i] == 4 || tiles[i] == 5 || tiles[i] == 6 || tiles[i] == 7 || tiles[i] == 11 || tiles[i] == 14 || tiles[i] == 17 || tiles[i] == 43 || tiles[i] == 51 || tiles[i] == 63 || tiles[i] == 65 || tiles[i] == 67 || tiles[i] == 68 || tiles[i] == 71 || tiles[i] == 72 || tiles[i] == 83 || tiles[i] == 84 || tiles[i] == 85 || tiles[i] == 87 || tiles[i] == 91 || tiles[i] == 94 || tiles[i] == 97 || tiles[i] == 98 || tiles[i] == 106 || tiles[i] == 107 || tiles[i] == 111 || tiles[i] == 113 || tiles[i] == 117 || tiles[i] == 118 || tiles[i] == 119 || tiles[i] == 125 || tiles[i] == 126 || tiles[i] == 129 || tiles[i] == 130 || tiles[i] == 131 || tiles[i] == 133 || tiles[i] == 136 || tiles[i] == 138 || tiles[i] == 139 || tiles[i] == 142) {
	      tileFlags[i] |= 0x2;
	     }
	     if (tiles[i] == 124 || tiles[i] == 116 || tiles[i] == 123 || tiles[i] == 44 || tiles[i] == 12 || tiles[i] == 15 || tiles[i] == 16 || tiles[i] == 45 || tiles[i] == 10 || tiles[i] == 9) {
	      tileFlags[i] |= 0x1000;
	     }
	     if (tiles[i] == 23) {
	      tileFlags[i] |= 0x20;
	     }
	     if (tiles[i] == 24) {
	      tileFlags[i] |= 0x80;
	     }
	     if (tiles[i] == 6 || tiles[i] == 15 || tiles[i] == 51 || tiles[i] == 95 || tiles[i] == 97 || tiles[i] == 106 || tiles[i] == 111 || tiles[i] == 123 || tiles[i] == 125 || tiles[i] == 138 || tiles[i] == 140) {
	      tileFlags[i] |= 0x4;
	     }
	     if (tiles[i] == 7 || tiles[i] == 16 || tiles[i] == 51 || tiles[i] == 96 || tiles[i] == 98 || tiles[i] == 107 || tiles[i] == 111 || tiles[i] == 124 || tiles[i] == 126 || tiles[i] == 139 || tiles[i] == 141) {
	      tileFlags[i] |= 0x8;
	     }
	     if (tiles[i] == 25) {
	      tileFlags[i] |= 0x40;
	      if ((tileFlags[i - mapWidth] & 0x1000) == 4096) {
	       tileFlags[i] |= 0x1000;
	      }
	     }
	     if (tiles[i] == 34) {
	      tileFlags[i] |= 0x800;
	     }
	     if (tiles[i] == 17) {
	      tileFlags[i] |= 0x400;
	     }
	     if (tiles[i] == 33 || tiles[i] == 103 || tiles[i] == 104 || tiles[i] == 105 || tiles[i] == 26 || tiles[i] == 33) {
	      tileFlags[i] |= 0x100;
	     }
	     if (tiles[i] == 51 || tiles[i] == 111 || tiles[i] == 68) {
	      tileFlags[i] |= 0x2000;
	     }
	     if (tiles[i] == 82 || tiles[i] == 110 || tiles[i] == 143) {
	      tileFlags[i] |= 0x4000;
	     }
	     if (tiles[i] == 113) {
	      tileFlags[i] |= 0x10000;
	     }
	     if (tiles[i] == 142) {
	      tileFlags[i] |= 0x8000;
	     }
	     if (tiles[i] == 40 || tiles[i] == 41) {
	      tileFlags[i] |= 0x20000;
	     }
	     if (tiles[i] == 110) {
	      tileFlags[i] |= 0x40000;
	     }
	     if (tiles[i] == 143) {
	      tileFlags[i] |= 0x80000;
	     }
	    }
	   }

	   // Minimap: each tile is tileScale (2) px. Mini sheets are a vertical strip, so tile row t
	   // starts at y = t * 2.
	   mapImage = Image.createImage(mapWidth * tileScale * Graphics.scale, mapHeight * tileScale * Graphics.scale);
	   Graphics mapGraphics = new Graphics(mapImage.getGraphics());
	   mapGraphics.setColor(0);
	   mapGraphics.fillRect(0, 0, mapWidth * tileScale, mapHeight * tileScale);

	   for (int x = 0; x < mapWidth; ++x) {
	    for (int y = 0; y < mapHeight; ++y) {
	     // Tile id 0 is empty and is skipped.
	     int tileIndex = tiles[y * mapWidth + x] - 1;
	     if (tileIndex != -1) {
	      mapGraphics.drawRegion(miniTileSheet, 0, tileIndex * tileScale, tileScale, tileScale, 0, x * tileScale, y * tileScale, 0);
	     }
	    }
	   }

	   if (!GameState.loading) {
	    
	    // This map list matches the exclusions in tryRandomEvent; keep the two in step.
	    if (currentMapId == 0 || currentMapId <= 4 || (currentMapId >= 16 && currentMapId <= 18) || (currentMapId >= 24 && currentMapId <= 27) || currentMapId == 22 || currentMapId == 33 || currentMapId == 34 || currentMapId == 38 || currentMapId == 57 || currentMapId == 58 || currentMapId == 60 || currentMapId == 68 || (currentMapId >= 70 && currentMapId <= 75) || currentMapId == 81) {
	     EffectHost.effects.addElement(new WeatherEffect((byte) 1, true, 0xa));
	    }

	    if ((currentMapId >= 39 && currentMapId <= 44) || (currentMapId >= 46 && currentMapId <= 48) || currentMapId == 56 || (currentMapId >= 62 && currentMapId <= 65)) {
	     EffectHost.effects.addElement(new WeatherEffect((byte) 3, true, TrigMath.randomRange(0x96, 0xc8)));
	    }
	   }
	  } catch (Exception exception) {
	   // Any failure while building flags or the minimap closes the MIDlet.
	   System.out.println("Error Load Map");
	   exception.printStackTrace();
	   GameMidlet.instance.notifyDestroyed();
	  }
	}

	/**
	 * Draws the visible tile range on the terrain layer. Tiles with bit 0x100 are skipped here and
	 * drawn by drawTileOverlays instead.
	 */
	public static final void drawTerrain(Graphics g) {
	  int tileX, tileY;
	  for (tileX = GameCanvas.minTileX; tileX < GameCanvas.maxTileX; tileX++) {
	   for (tileY = GameCanvas.minTileY; tileY < GameCanvas.maxTileY; tileY++) {
	    int tileIndex = tiles[tileY * mapWidth + tileX] - 1;

	    if ((tileFlagsAt(tileX, tileY) & 0x100) != 256) {
	     int adjustedTileIndex;

	     // In tileset 4, 0x40 tiles are drawn from the tile above them, with a few ids swapped for
	     // a fixed row or skipped.
	     if (TileMap.tileset == 4 && (tileFlagsAt(tileX, tileY) & 0x40) == 64) {
	      tileIndex = tiles[(tileY - 1) * mapWidth + tileX] - 1;
	      if (tileIndex == 15) {
	       g.drawRegion(tileSheet, 0, 17 * tileSize, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      } else if (tileIndex == 5) {
	       g.drawRegion(tileSheet, 0, 7 * tileSize, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      } else if (tileIndex == 18 || tileIndex == 22 || tileIndex == 15) {
	       g.drawRegion(tileSheet, 0, 17 * tileSize, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      } else if (tileIndex == 44 || tileIndex == 52 || tileIndex == 51) {
	       g.drawRegion(tileSheet, 0, 56 * tileSize, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      } else if (tileIndex == 24 || tileIndex == 23 || tileIndex == 20 || tileIndex == 21 || tileIndex == 19 || tileIndex == 12 || tileIndex == 13) {
	       continue;
	      }
	      if (tileIndex != -1) {
	       g.drawRegion(tileSheet, 0, tileIndex * tileSize, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	      } else if (tileIndex == -1) {
	       continue;
	      }
	     }

	     if (TileMap.tileset == 1) {
	      int animationIndex;
	      if ((tileFlagsAt(tileX, tileY) & 0x20) == 32) {
	       animationIndex = GameState.frameCounter % 4;
	       g.drawRegion(effectSheet, 0, 24 * animationIndex, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      }

	      if ((tileFlagsAt(tileX, tileY) & 0x40) == 64 || (tileFlagsAt(tileX, tileY) & 0x800) == 2048) {
	       if ((tileFlagsAt(tileX, tileY - 1) & 0x20) == 32) {
	        adjustedTileIndex = GameState.frameCounter % 4;
	        g.drawRegion(effectSheet, 0, 24 * adjustedTileIndex, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	        continue;
	       }

	       if ((tileFlagsAt(tileX, tileY - 1) & 0x1000) == 4096) {
	        // 504 = 21 * 24, so sheet row 21 (tile id 22).
	        g.drawRegion(tileSheet, 0, 504, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	        continue;
	       }
	      }
	     }

	     if (TileMap.tileset == 2) {
	      int animationIndex;
	      if ((tileFlagsAt(tileX, tileY) & 0x20) == 32) {
	       // % binds tighter than >>, so this is (frame % 8) >> 1: frames 0-3, each held for 2
	       // ticks.
	       animationIndex = GameState.frameCounter % 8 >> 1;
	       g.drawRegion(effectSheet, 0, 24 * animationIndex, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      }

	      if (tileIndex == 17) {
	       adjustedTileIndex = GameState.frameCounter % 8 >> 1;
	       g.drawRegion(altEffectSheet, 0, 24 * adjustedTileIndex, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      }

	      if (tileIndex == 133) {
	       g.drawRegion(tileSheet, 0, 132 * tileSize, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      }

	      if ((tileFlagsAt(tileX, tileY) & 0x40) == 64 || (tileFlagsAt(tileX, tileY) & 0x800) == 2048) {
	       if ((tileFlagsAt(tileX, tileY - 1) & 0x20) == 32) {
	        adjustedTileIndex = GameState.frameCounter % 4;
	        g.drawRegion(effectSheet, 0, 24 * adjustedTileIndex, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	        continue;
	       }

	       if ((tileFlagsAt(tileX, tileY - 1) & 0x1000) == 4096) {
	        int aboveTileId = tileIdAt(tileX, tileY - 1);
	        int sourceTileId;
	        if (aboveTileId == 55) {
	         sourceTileId = 54;
	        } else if (aboveTileId != 19 && aboveTileId != 35) {
	         if (aboveTileId < 40) {
	          sourceTileId = 21;
	         } else {
	          sourceTileId = 110;
	         }
	        } else {
	         sourceTileId = tileIdAt(tileX, tileY - 2);
	         if (sourceTileId == 55) {
	          sourceTileId = 54;
	         } else if (sourceTileId < 40) {
	          sourceTileId = 21;
	         }
	        }

	        g.drawRegion(tileSheet, 0, 24 * sourceTileId, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	        continue;
	       }
	      }
	     }

	     if (TileMap.tileset == 3) {
	      int animationIndex;
	      if ((tileFlagsAt(tileX, tileY) & 0x20) == 32) {
	       animationIndex = GameState.frameCounter % 8 >> 1;
	       g.drawRegion(effectSheet, 0, 24 * animationIndex, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      }

	      if (tileIndex == 23) {
	       adjustedTileIndex = GameState.frameCounter % 8 >> 1;
	       g.drawRegion(altEffectSheet, 0, 24 * adjustedTileIndex, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	       continue;
	      }

	      if ((tileFlagsAt(tileX, tileY) & 0x40) == 64 || (tileFlagsAt(tileX, tileY) & 0x800) == 2048) {
	       if ((tileFlagsAt(tileX, tileY - 1) & 0x20) == 32) {
	        adjustedTileIndex = GameState.frameCounter % 4;
	        g.drawRegion(effectSheet, 0, 24 * adjustedTileIndex, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	        continue;
	       }

	       if ((tileFlagsAt(tileX, tileY - 1) & 0x1000) == 4096) {
	        adjustedTileIndex = tileIdAt(tileX, tileY - 1);
	        if (adjustedTileIndex == 25) {
	         adjustedTileIndex = tileIdAt(tileX, tileY - 2);
	        }

	        if (adjustedTileIndex == 45) {
	         adjustedTileIndex = 44;
	        }

	        --adjustedTileIndex;
	        g.drawRegion(tileSheet, 0, adjustedTileIndex * 24, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	        continue;
	       }
	      }
	     }

	     if ((tileFlagsAt(tileX, tileY) & 0x10) == 16) {
	      tileScreenX = tileX * tileSize - GameCanvas.scrollX - GameCanvas.scrollAdjust;
	      // 0x10 tiles are placed at 22/24 of their screen offset, so they drift slower than the
	      // map. Example: an offset of 240 becomes 220 before scrollAdjust is added back.
	      tileScreenXAdjusted = (tileSize - 2) * tileScreenX / tileSize + GameCanvas.scrollAdjust;
	      g.drawRegion(tileSheet, 0, tileIndex * tileSize, 24, 24, 0, tileScreenXAdjusted + GameCanvas.scrollX, tileY * tileSize, 0);
	     } else if ((tileFlagsAt(tileX, tileY) & 0x200) == 512) {
	      if (tileIndex != -1) {
	       // 0x200 tiles (see setBlocked) repeat their top pixel row and draw the whole tile 1 px
	       // lower.
	       g.drawRegion(tileSheet, 0, tileIndex * tileSize, 24, 1, 0, tileX * tileSize, tileY * tileSize, 0);
	       g.drawRegion(tileSheet, 0, tileIndex * tileSize, 24, 24, 0, tileX * tileSize, tileY * tileSize + 1, 0);
	      }
	     } else if (tileIndex != -1) {
	      g.drawRegion(tileSheet, 0, tileIndex * tileSize, 24, 24, 0, tileX * tileSize, tileY * tileSize, 0);
	     }
	    }
	   }
	  }
	 }
	/**
	 * Drawn only on screens taller than 176 px. Mob and party markers are clamped to the visible
	 * window, and blink on for 8 of every 10 frames.
	 */
	public static final void drawMinimap(Graphics g) {
		if (GameState.screenHeight > 176) {
			TrigMath.mirrorSprite(g);
			g.translate(viewX + 1, viewY + 2);
			g.setColor(0);
			g.fillRect(-2, -2, viewWidth + 2, viewHeight);
			g.drawRect(-2, -2, viewWidth + 4, viewHeight + 4);
			int i;
			for (i = 0; i < 2; i++) {
				g.setColor(panelColors[i]);
				g.drawRectOutline(i - 2, i - 2, viewWidth + 2 - (i << 1), viewHeight - (i << 1));
			}

			g.drawRect(0, 0, viewWidth - 2, viewHeight - 3);
			// The map scrolls only when it is larger than the view; otherwise it is drawn at the
			// origin.
			if (Graphics.imageWidth(mapImage) > viewWidth || Graphics.imageHeight(mapImage) > viewHeight) {
			   g.translate(-camX, -camY);
			}

			g.drawImage(mapImage, 0, 0, 0);

			for (i = 0; i < CombatBot.mobList.size(); ++i) {
				BuffState monster = (BuffState) CombatBot.mobList.elementAt(i);
				int x = monster.posX / 12;
				int y = monster.posY / 12;
				if (x < camX) {
					x = camX;
				}

				if (y < camY) {
					y = camY;
				}

				if (x > camX + viewWidth) {
					x = camX + viewWidth;
				}

				if (y > camY + viewHeight) {
					y = camY + viewHeight;
				}

				if (GameState.frameCounter % 10 < 8) {
					g.setColor(0xffffff);
					g.fillRect(x - 2, y - 2, 5, 5);
					g.setColor(monster.type == 1 ? 0xff : (monster.type == 2 ? 0xff00ff : 0xffff));
					g.fillRect(x - 1, y - 1, 3, 3);
				}
			}

			int playerX = Player.current().posX / 12;
			int playerY = Player.current().posY / 12;
			g.setColor(0xffffff);
			g.fillRect(playerX - 2, playerY - 2, 5, 5);
			g.setColor(0xff0000);
			g.fillRect(playerX - 1, playerY - 1, 3, 3);
			int mx;
			int my;
			if (GameData.markersVisible) {
				for (int m = 0; m < GameData.markerXs[currentMapId].size(); ++m) {
					mx = ((Integer) GameData.markerXs[currentMapId].elementAt(m)).intValue() / 12;
					my = ((Integer) GameData.markerYs[currentMapId].elementAt(m)).intValue() / 12;
					if (GameData.markerIndex == m) {
						g.setColor(0xffffff);
						g.fillRect(mx - 2, my - 2, 5, 5);
					}

					g.setColor(0xffffff);
					g.fillRect(mx - 1, my - 1, 3, 3);
				}
			}

			for (i = 0; i < GameCanvas.partyMembers.size(); ++i) {
				PartyMember pm = (PartyMember) GameCanvas.partyMembers.elementAt(i);
				if (pm.player != null && pm.player != Player.current()) {
					mx = pm.player.posX / 12;
					my = pm.player.posY / 12;
					if (mx < camX) {
						mx = camX;
					}

					if (my < camY) {
						my = camY;
					}

					if (mx > camX + viewWidth) {
						mx = camX + viewWidth;
					}

					if (my > camY + viewHeight) {
						my = camY + viewHeight;
					}

					if (GameState.frameCounter % 10 < 8) {
						g.setColor(0xffffff);
						g.fillRect(mx - 2, my - 2, 5, 5);
						g.setColor(0xff00);
						g.fillRect(mx - 1, my - 1, 3, 3);
					}
				}
			}

			TrigMath.mirrorSprite(g);
			if (GameState.showHints) {
				g.drawImage(GameCanvas.hintIcon, viewX - 1, viewY, 0);
			}

		}
	}
	
	/**
	 * Foreground pass: floor marks, animated 0x40 markers, and the 0x100 tiles skipped by
	 * drawTerrain.
	 */
	public static final void drawTileOverlays(Graphics graphics) {
	  int x;
	  int y;
	  
	  if (!GameState.loading) {
	   for (x = GameCanvas.minTileX; x < GameCanvas.maxTileX; x++) {
	    for (y = GameCanvas.minTileY; y < GameCanvas.maxTileY; y++) {
	     Object unused = null;
	     
	     Image overlaySheet = (tileset == 4) ? hoverSheet : markerSheet;

	     if ((tileFlagsAt(x, y) & 0x800) == 2048) {
	      graphics.drawImage(floorSheet, x * tileSize, y * tileSize, 0);
	     }

	     if ((tileFlagsAt(x, y) & 0x40) == 64) {
	      // (frame % 8) >> 2 alternates between frames 0 and 1 every 4 ticks.
	      int frame = GameState.frameCounter % 8 >> 2;
	      graphics.drawRegion(overlaySheet, 0, frame * 24, 24, 24, 0, x * tileSize, y * tileSize, 0);
	     }

	     if ((tileFlagsAt(x, y) & 0x100) == 256) {
	      int tileIndex = tiles[y * mapWidth + x] - 1;
	      graphics.drawRegion(tileSheet, 0, tileIndex * tileSize, 24, 24, 0, x * tileSize, y * tileSize, 0);
	     }
	    }
	   }

	   // Repeat the second-to-last row four times below the map's bottom edge
	   if (tileset != 4 && GameState.showHints && GameState.fillMapBottom && GameCanvas.maxTileY >= mapHeight - 2) {
	    for (x = GameCanvas.minTileX; x < GameCanvas.maxTileX; x++) {
	     int edgeY = mapHeight - 2;
	     int edgeTile = tiles[edgeY * mapWidth + x] - 1;
	     if ((tileFlagsAt(x, edgeY) & 0x20) == 32) {
	      for (int row = 1; row <= 4; row++) {
	       graphics.drawRegion(effectSheet, 0, 24 * (GameState.frameCounter % 4), 24, 24, 0, x * tileSize, (edgeY + row) * tileSize, 0);
	      }
	     } else {
	      if (currentMapId == 64) {
	       fallbackTileId = 115;
	      }
	      if ((tileFlagsAt(x, edgeY) & 2) == 2 || (tileFlagsAt(x, edgeY) & 0x40) == 64) {
	       edgeTile = fallbackTileId;
	      }
	      if (edgeTile >= 0) {
	       for (int row = 1; row <= 4; row++) {
	        graphics.drawRegion(tileSheet, 0, edgeTile * tileSize, 24, 24, 0, x * tileSize, (edgeY + row) * tileSize, 0);
	       }
	      }
	     }
	    }
	   }
	  }
	 }
	private static int tileIdAt(int x, int y) {
		try {
			return tiles[y * mapWidth + x];
		} catch (Exception e) {
			return 1000;
		}
	}
	
	/**
	 * Out-of-array positions return 1000, whose bits include 0x8, 0x20, 0x40, 0x80, 0x100 and
	 * 0x200. Checks above the top edge can therefore see those flags set. An x past the width but
	 * inside the array reads the next row instead.
	 */
	private static int tileFlagsAt(int x, int y) {
		try {
			return tileFlags[y * mapWidth + x];
		} catch (Exception e) {
			return 1000;
		}
	}
	
	public static final int flagsAtPixel(int pixelX, int pixelY) {
		try {
			return tileFlags[pixelY / tileSize * mapWidth + pixelX / tileSize];
		} catch (Exception e) {
			return 1000;
		}
	}
	
	/**
	 * Out-of-array positions return false, unlike flagsAtPixel.
	 */
	public static final boolean hasPixelFlag(int pixelX, int pixelY, int flag) {
		try {
			return (tileFlags[pixelY / tileSize * mapWidth + pixelX / tileSize] & flag) == flag;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Always sets bit 0x200.
	 */
	public static final void setBlocked(int pixelX, int pixelY, int flag) {
		tileFlags[pixelY / tileSize * mapWidth + pixelX / tileSize] |= 0x200;
	}
	
	public static final void clearBlocked(int pixelX, int pixelY, int flag) {
		tileFlags[pixelY / tileSize * mapWidth + pixelX / tileSize] &= ~0x200;
	}
	
	/**
	 * Rounds down to a multiple of 24 (toward zero for negatives); 50 gives 48.
	 */
	public static final int snapToTileX(int pixelY) {
		return pixelY / tileSize * tileSize;
	}
	
	public static final int snapToTileY(int pixelX) {
		return pixelX / tileSize * tileSize;
	}

	public static void tryRandomEvent() {
		if (GameState.frameCounter % 700 == 0 
				&& currentMapId != 0 && currentMapId > 4
				&& (currentMapId < 16 || currentMapId > 18)
				&& (currentMapId < 24 || currentMapId > 27) 
				&& currentMapId != 22
				&& currentMapId != 33 
				&& currentMapId != 34 
				&& currentMapId != 38 
				&& currentMapId != 57
				&& currentMapId != 58 
				&& currentMapId != 60
				&& currentMapId != 68
				&& (currentMapId < 70 || currentMapId > 75)
				&& currentMapId != 81) {
			if ((currentMapId < 39 || currentMapId > 44) 
					&& (currentMapId < 46 || currentMapId > 48)
					&& currentMapId != 56 
					&& (currentMapId < 62 || currentMapId > 65)) {
				if (currentMapId == 29 || currentMapId == 35) {
					return;
				}

				if (currentMapId != 50 && currentMapId != 51 && currentMapId != 52) {
					if (currentMapId != 64 || TrigMath.randomRange(0, 8) % 2 != 0) {
						;
					}
				}
			}
		}
	}

	/**
	 * goToMap calls this with map ids to decide how a hop is tagged.
	 */
	public static boolean isStairTile(int tileId) {
		return tileId == 10 || tileId == 17 || tileId == 22 || tileId == 32 || tileId == 38 || tileId == 43 || tileId == 48 || tileId == 138;
	}

	public static boolean isNpcLinkTile(int tileId) {
		return tileId >= 134 && tileId <= 138;
	}

	public static boolean isTownNode(int mapId) {
		return mapId == 1 || mapId == 27 || mapId == 72;
	}

	public static boolean isWarpNode(int mapId) {
		return mapId == 91 || mapId == 92 || mapId == 93 || mapId == 94 || mapId == 95 || mapId == 96 || mapId == 97 || mapId == 105 || mapId == 106 || mapId == 107 || mapId == 108 || mapId == 109 || mapId == 114 || mapId == 115 || mapId == 116 || mapId == 125 || mapId == 126 || mapId == 127 || mapId == 128 || mapId == 157 || mapId == 158 || mapId == 159;
	}

	/**
	 * Returns the next map in a warp chain. 159 wraps back to 157, and chain ends such as 93, 97,
	 * 109, 116 and 128 return -1, as do ids that are not warp nodes.
	 */
	public static int nextWarpNode(int mapId) {
		if (isWarpNode(mapId)) {
			switch(mapId) {
			case 91:
			 return 92;
			case 92:
			 return 93;
			case 94:
			 return 95;
			case 95:
			 return 96;
			case 96:
			 return 97;
			case 105:
			 return 106;
			case 106:
			 return 107;
			case 107:
			 return 108;
			case 108:
			 return 109;
			case 114:
			 return 115;
			case 115:
			 return 116;
			case 125:
			 return 126;
			case 126:
			 return 127;
			case 127:
			 return 128;
			case 157:
			 return 158;
			case 158:
			 return 159;
			case 159:
			 return 157;
			}
		}
		return -1;
	}

	/**
	 * Walks to the gate rectangle pathNodes[pathIndex] on the current map. Returns 1 if the map
	 * changed to expectedMapId during the walk, 2 if it changed to another map, and 0 if still
	 * here after the action queue is flushed. A negative expectedMapId turns off change detection,
	 * so the result is then 0.
	 */
	public static int stepTowardMap(int pathIndex, int expectedMapId) {
		Rect2 area = (Rect2) pathNodes.elementAt(pathIndex);
		int targetX = area.left;
		int targetY = area.top;
		// Gates touching the top or bottom edge are approached from inside the map: from below for
		// upper gates, and from 48 px above the bottom for lower ones. Side gates are approached
		// 12 px inward from their inner edge. A gate that straddles the middle keeps its top-left
		// corner.
		if (area.top == 0 || area.bottom >= mapPixelHeight - 24) {
			if (area.bottom <= mapPixelHeight / 2) {
				targetX = (area.right + area.left) / 2;
				targetY = area.bottom + 24;
			} else if (area.top >= mapPixelHeight / 2) {
				targetX = (area.right + area.left) / 2 + 24;
				targetY = area.bottom - 48;
			}
		} else if (area.right <= mapPixelWidth / 2) {
			targetX = area.right + 12;
			targetY = area.bottom;
		} else if (area.left >= mapPixelWidth / 2) {
			targetX = area.left - 12;
			targetY = area.bottom;
		}
		// The change counter is read before moving, so a map switch that happens during the walk
		// is seen below.
		int mapGeneration = mapChangeCount;
		long markMs = System.currentTimeMillis();
		// Maps 114-116 use warpTo instead of walking.
		if (currentMapId != 114 && currentMapId != 115 && currentMapId != 116) {
			Player.moveTo(targetX, targetY);
		} else {
			Player.warpTo(targetX, targetY);
		}
		long arrivedMs = System.currentTimeMillis();
		// Maps 36 and 51 wait 200 ms after arriving; all others wait 10 ms.
		long sleepMillis = currentMapId != 36 && currentMapId != 51 ? 10L : 200L;
		Delay.waitMillis(sleepMillis);
		if (expectedMapId >= 0 && mapGeneration != mapChangeCount) {
			if (DebugLog.mapLogEnabled) {
				DebugLog.logMap(new StringBuffer().append("NEXTMAP cong[").append(pathIndex).append("] da tu sang map ").append(currentMapId).append(currentMapId == expectedMapId ? " (DUNG dich)" : new StringBuffer().append(" (SAI dich ").append(expectedMapId).append(")").toString()).append(" -> KHONG gui packet doi map").toString());
			}
			return currentMapId == expectedMapId ? 1 : 2;
		} else {
			ActionDispatcher.getInstance().flush();
			if (DebugLog.mapLogEnabled) {
				DebugLog.logMap(new StringBuffer().append("NEXTMAP cong[").append(pathIndex).append("] toi (").append(targetX).append(",").append(targetY).append(") | di mat ").append(arrivedMs - markMs).append("ms + ngu ").append(sleepMillis).append("ms -> gui packet doi map").toString());
			}
			return 0;
		}
	}

	/**
	 * An edge is blocked while the player's level is at or below the level recorded at a server
	 * denial. Once the player levels past it the record is dropped. An edge is also blocked after
	 * 2 or more failed attempts.
	 */
	private static boolean isEdgeBlocked(int from, int to) {
		Integer key = new Integer(from * 1000 + to);
		Integer unlockLevel = (Integer) hopUnlockLevels.get(key);
		if (unlockLevel != null) {
			if (Player.current().level <= unlockLevel.intValue()) {
				return true;
			}
			hopUnlockLevels.remove(key);
		}
		Integer count = (Integer) hopCounts.get(key);
		return count != null && count.intValue() >= 2;
	}

	/**
	 * NPC hops and server denials jump straight to 2 attempts, so they block the edge on the next
	 * search; walking failures need two tries.
	 */
	private static void recordHopAttempt(int from, int to, boolean viaNpc, boolean serverDenied) {
		Integer key = new Integer(from * 1000 + to);
		Integer previous = (Integer) hopCounts.get(key);
		int attempts = previous == null ? 0 : previous.intValue();
		attempts++;
		if (viaNpc || serverDenied) {
			attempts = 2;
		}
		hopCounts.put(key, new Integer(attempts));
		if (serverDenied) {
			hopUnlockLevels.put(key, new Integer(Player.current().level));
		}
	}

	public static boolean goToMap(int destMapId) {
		// A new destination clears the per-edge failure counts and the bounce counter.
		if (destMapId != lastRequestedMap) {
			lastRequestedMap = destMapId;
			hopCounts.clear();
			bounceCount = 0;
		}
		long requestMs = System.currentTimeMillis();
		// A bounce is a request made within 5 s of arriving at this same destination while the
		// player is no longer there.
		if (currentMapId != destMapId && lastArrivedMap == destMapId && lastArrivedAt > 0L) {
			if (requestMs - lastArrivedAt < 5000L) {
				bounceCount++;
				if (bounceCount >= 2) {
					System.out.println(new StringBuffer().append("[goMap] BOUNCE: vào map ").append(destMapId).append(" xong bị văng lại <5s (lần ").append(bounceCount).append(") -> giãn nhịp remap 12s").toString());
				}
			} else {
				bounceCount = 0;
			}
		}
		// After two bounces, further requests are refused until 12 s have passed since the last
		// arrival.
		if (currentMapId != destMapId && bounceCount >= 2 && requestMs - lastArrivedAt < 12000L) {
			return false;
		}
		short startMapId = (short) currentMapId;
		long moveMs = System.currentTimeMillis();
		if (DebugLog.mapLogEnabled) {
			DebugLog.logMap(new StringBuffer().append("GOMAP xin di ").append(startMapId).append(" -> ").append(destMapId).append(" | ").append(DebugLog.describeCharacter()).toString());
		}
		targetMapId = destMapId;
		short startNode = startMapId;
		SyncVector routeVector = null;
		// Out-of-range ids, and start maps with no outgoing links (74-79, 90 and others), produce
		// no route and go to the probe path.
		if (startNode >= 0 && startNode < TileMap.mapLinks.length && destMapId >= 0 && destMapId < TileMap.mapLinks.length && TileMap.mapLinks[startNode].length > 0) {
			ServerInfo pingNpcInfo = Player.getMapLink(0);

			// bfsVisited is inverted: true means the map is still open, and it is cleared when the
			// map is settled. All three arrays need at least mapLinks.length entries.
			for (int i = 0; i < TileMap.bfsVisited.length; ++i) {
				TileMap.bfsVisited[i] = true;
				TileMap.bfsDistance[i] = -1;
				TileMap.bfsParent[i] = -1;
			}

			TileMap.bfsDistance[startNode] = 0;

			// This is a shortest-path search with every hop costing 1. It ends when the
			// destination is settled or when no open map has a known distance.
			while (true) {
				if (!TileMap.bfsVisited[destMapId]) {
					// Walk back from the destination, tagging each step with how it is taken (stairs, town teleport, NPC warp)
					SyncVector backPath = new SyncVector();
					backPath.addElement(new Integer(destMapId));
					for (int node = destMapId; node != startNode; node = TileMap.bfsParent[node]) {
						int step = TileMap.bfsParent[node];
						if (isStairTile(step)) {
							if (isStairTile(node) && node != 138) {
								int stairIndex = 1;
								if (node == 10) {
									stairIndex = 1;
								} else if (node == 17) {
									stairIndex = 2;
								} else if (node == 22) {
									stairIndex = 3;
								} else if (node == 32) {
									stairIndex = 4;
								} else if (node == 38) {
									stairIndex = 5;
								} else if (node == 43) {
									stairIndex = 6;
								} else if (node == 48) {
									stairIndex = 7;
								}
								// A tag packs a warp request into the high bits: bit 31 marks it,
								// bits 24-30 hold the first performWarp argument, bits 20-23 the
								// second and bits 16-19 the third. Reaching map 17 gives
								// 0x80000000 | 0x7000000 | 0x200000, which the hop loop decodes as
								// performWarp(7, 2, 0). The low 16 bits still hold the map id.
								step = step | 0x80000000 | 0x7000000 | ((stairIndex << 20) & 0xf00000);
							} else if (node == 139) {
								step = step | 0x80000000 | 0x5000000 | 0x200000;
							}
						} else if (isTownNode(step)) {
							if (isTownNode(node)) {
								int townIndex = 0;
								if (node == 1) {
									townIndex = 0;
								} else if (node == 27) {
									townIndex = 1;
								} else if (node == 72) {
									townIndex = 2;
								}
								step = step | 0x80000000 | 0x8000000 | ((townIndex << 20) & 0xf00000);
							} else if (pingNpcInfo != null && node == pingNpcInfo.ping) {
								// The & 0xf00000 mask keeps only 4 bits of the menu index, so
								// values above 15 (above 13 or 12 with the +2 and +3 below) are
								// cut off.
								step = step | 0x80000000 | 0x19000000 | ((GameCanvas.warpMenuIndex << 20) & 0xf00000) | 0x30000;
							} else {
								switch (node) {
								case 80:
									step = step | 0x80000000 | 0x100000 | 0x10000;
									break;
								case 91:
									step = step | 0x80000000 | 0x200000 | 0x10000;
									break;
								case 94:
									step = step | 0x80000000 | 0x200000 | 0x20000;
									break;
								case 98:
									step = step | 0x80000000 | 0x19000000 | (((GameCanvas.warpMenuIndex + 2) << 20) & 0xf00000);
									break;
								case 104:
									step = step | 0x80000000 | 0x19000000 | (((GameCanvas.warpMenuIndex + 2) << 20) & 0xf00000) | 0x10000;
									break;
								case 105:
									step = step | 0x80000000 | 0x200000 | 0x30000;
									break;
								case 113:
									step = step | 0x80000000 | 0x19000000 | (((GameCanvas.warpMenuIndex + 3) << 20) & 0xf00000);
									break;
								case 114:
									step = step | 0x80000000 | 0x200000 | 0x40000;
									break;
								case 125:
									step = step | 0x80000000 | 0x200000 | 0x50000;
									break;
								case 139:
									step = step | 0x80000000 | 0x5000000 | 0x200000;
									break;
								case 157:
									step = step | 0x80000000 | 0x200000 | 0x60000;
									break;
								default:
									break;
								}
							}
						}
						backPath.addElement(new Integer(step));
					}
					routeVector = new SyncVector();
					for (int k = backPath.size() - 1; k >= 0; k--) {
						routeVector.addElement(backPath.elementAt(k));
					}
					break;
				}

				int distance = -1;
				short current = -1;

				// A linear scan picks the open map with the smallest distance. Ties go to the
				// lowest id, and each pass costs 160 checks.
				for (int i = 0; i < TileMap.mapLinks.length; ++i) {
					if (TileMap.bfsVisited[i] && TileMap.bfsDistance[i] != -1 && (TileMap.bfsDistance[i] < distance || distance == -1)) {
						distance = TileMap.bfsDistance[i];
						current = (short) i;
					}
				}

				// Nothing open is reachable, so there is no route under the current gates and
				// blocked edges.
				if (current == -1) {
					routeVector = null;
					break;
				}

				TileMap.bfsVisited[current] = false;
				boolean pingStone = isTownNode(current);
				short[] neighbors = TileMap.mapLinks[current];

				for (int i = 0; i < neighbors.length; ++i) {
					short neighbor = neighbors[i];
					if (TileMap.bfsVisited[neighbor] && !isEdgeBlocked(current, neighbor)) {
						boolean canOpen = true;
						// Level gates apply only to intermediate maps. They are skipped for the
						// destination itself, while probing, and when checkLevelGate is off.
						if (neighbor != destMapId && !probingRoute && Player.current().checkLevelGate) {
							int level = Player.current().level;
							if ((neighbor == 1 || neighbor == 27 || neighbor == 72) && level < 6) {
								canOpen = false;
							} else if ((neighbor == 10 || neighbor == 32 || neighbor == 48) && level < 17) {
								canOpen = false;
							} else if (neighbor == 38 && level < 28) {
								canOpen = false;
							} else if (neighbor == 43 && level < 33) {
								canOpen = false;
							} else if (neighbor == 17 && level < 38) {
								canOpen = false;
							} else if (neighbor == 7 && level < 15) {
								canOpen = false;
							}
						}

						// A hop from one town node to another also needs level 9, unless it
						// reaches the destination or the search is probing.
						if (canOpen && (neighbor == destMapId || probingRoute || !pingStone || !isTownNode(neighbor) || Player.current().level >= 9) && (TileMap.bfsDistance[neighbor] == -1 || TileMap.bfsDistance[neighbor] > TileMap.bfsDistance[current] + 1)) {
							TileMap.bfsDistance[neighbor] = TileMap.bfsDistance[current] + 1;
							TileMap.bfsParent[neighbor] = (short) current;
						}
					}
				}

				// This adds an extra edge from a town node to the map named by getMapLink(0).ping;
				// the tag builder marks it as a warp-menu hop.
				if (pingStone && pingNpcInfo != null && TileMap.bfsVisited[pingNpcInfo.ping] && !isEdgeBlocked(current, pingNpcInfo.ping) && (TileMap.bfsDistance[pingNpcInfo.ping] == -1 || TileMap.bfsDistance[pingNpcInfo.ping] > TileMap.bfsDistance[current] + 1)) {
					TileMap.bfsDistance[pingNpcInfo.ping] = TileMap.bfsDistance[current] + 1;
					TileMap.bfsParent[pingNpcInfo.ping] = (short) current;
				}

				if (pingStone) {
					short ngoc = (short) (GameCanvas.useNpcWarp ? 98 : 104);
					// This edge skips the open check. Because every hop costs 1 and maps settle in
					// distance order, the distance test can never lower an already settled map.
					if (!isEdgeBlocked(current, ngoc) && (TileMap.bfsDistance[ngoc] == -1 || TileMap.bfsDistance[ngoc] > TileMap.bfsDistance[current] + 1)) {
						TileMap.bfsDistance[ngoc] = TileMap.bfsDistance[current] + 1;
						TileMap.bfsParent[ngoc] = (short) current;
					}
				}

				// With routeOverride, map 138 is one hop from every settled map.
				if (Player.routeOverride && (TileMap.bfsDistance[138] == -1 || TileMap.bfsDistance[138] > TileMap.bfsDistance[current] + 1)) {
					TileMap.bfsDistance[138] = TileMap.bfsDistance[current] + 1;
					TileMap.bfsParent[138] = (short) current;
				}
			}
		}

		// The search is retried once with the gates ignored. The nested call sees probingRoute and
		// returns false if it also finds nothing, so recursion goes at most two deep. The finally
		// block restores the flag even when the nested call throws.
		if (routeVector == null) {
			if (probingRoute) {
				System.out.println("Không thể chuyển map!");
				return false;
			}

			System.out.println("[goMap] BFS null -> thử lại BỎ quest-gate (probe)");
			probingRoute = true;

			try {
				return goToMap(destMapId);
			} finally {
				probingRoute = false;
			}
		}

		TileMap.isWalking = true;
		if (DebugLog.mapLogEnabled) {
			DebugLog.logMap(new StringBuffer().append("GOMAP duong di ").append(formatPath(routeVector)).append(" (").append(routeVector.size() - 1).append(" hop)").toString());
		}

		try {
			// This starts at the current map. The loop stops once the map differs from the
			// previous hop's target, or when isWalking is cleared elsewhere.
			int currentTarget = TileMap.currentMapId;

			for (int i = 1; i < routeVector.size() && TileMap.isWalking && currentTarget == TileMap.currentMapId; ++i) {
				if (CombatBot.isPlayerIdle(Player.current())) {
					System.out.println("[goMap] Chet giua duong -> huy chuyen di, hoi sinh roi remap lai");
					TileMap.isWalking = false;
					return false;
				}

				long hopMarkMs = System.currentTimeMillis();

				int tileId = ((Integer) routeVector.elementAt(i - 1)).intValue();
				// Only the low 16 bits are the map id; the tag bits are stripped here.
				int targetId = ((Integer) routeVector.elementAt(i)).intValue() & '\uffff';
				currentTarget = targetId;
				boolean isTool = false;
				boolean isPort = false;
				int gateIndex = -1;
				// A negative value means bit 31 is set, so this hop is a tagged warp rather than a
				// walk.
				if (tileId < 0) {
					isTool = true;
					GameCanvas.performWarp(tileId >> 24 & 127, tileId >> 20 & 15, tileId >> 16 & 15);
				} else if ((tileId < 134 || tileId > 138) && targetId == 138) {
					if (Player.current().levelCap > 0) {
						System.out.println("Hiếu chiến quá cao!");
						return false;
					}

					EquipSlot item = GameData.findItemById(490);
					if (item == null) {
						if (Player.hasScroll && Player.current().scrolls >= 10) {
							Delay.reset();
							waitMillis(1000L);
							return false;
						}

						System.out.println("Không đủ cổ lệnh!");
						return false;
					}

					System.out.println("Dùng cổ lệnh");
					ActionDispatcher.getInstance().useItem(item.code);
				} else if (tileId == 0 || tileId == 56 || tileId == 73) {
					isTool = true;
					if (GameCanvas.npcs.size() == 0) {
						System.out.println("[goMap] vNpc rong -> huy chuyen di");
						TileMap.isWalking = false;
						return false;
					}

					Npc npc = (Npc) GameCanvas.npcs.elementAt(0);
					if (npc != null && npc.type != 15) {
						Player.moveTo(npc.posX, npc.posY);
						Player.current().targetNpc = npc;
						ActionDispatcher.getInstance().selectNpc(npc.info.id);
						ActionDispatcher.getInstance().sendNpcAction((byte) 0, npc.info.id, 0, 0);
						ActionDispatcher.getInstance().sendNpcClick(npc.info.id, 0, 0);
					}
				} else {
					int linkIndex = -1;
					// The position of the target in this row is the gate index into pathNodes.
					// Each mapLinks row must therefore list its neighbours in the same order as
					// the gate rectangles of that map.
					for (int k = 0; k < TileMap.mapLinks[tileId].length; ++k) {
						if (TileMap.mapLinks[tileId][k] == targetId) {
							linkIndex = k;
							break;
						}
					}

					if (linkIndex == -1) {
						System.out.println("Không thể chuyển map!");
						return false;
					}

					isPort = true;
					gateIndex = linkIndex;
					// Result 2 means the player landed on another map and the trip aborts. Result
					// 1 falls through to the map check below.
					if (stepTowardMap(linkIndex, targetId) == 2) {
						if (DebugLog.mapLogEnabled) {
							DebugLog.logMap(new StringBuffer().append("HOP WRONG_MAP dang o ").append(TileMap.currentMapId).append(" (dich ").append(targetId).append(") -> huy chuyen").toString());
						}
						TileMap.isWalking = false;
						return false;
					}
				}

				if (DebugLog.mapLogEnabled) DebugLog.logMap(new StringBuffer().append("HOP ").append(i).append("/").append(routeVector.size() - 1).append(" ").append(TileMap.currentMapId).append(" -> ").append(targetId).append(isTool ? " [npc]" : (isPort ? new StringBuffer().append(" [cong idx=").append(gateIndex).append("]").toString() : " [colenh]")).append(" | ").append(DebugLog.describeCharacter()).toString());
				if (TileMap.currentMapId != targetId) {
					long waitMarkMs = System.currentTimeMillis();
					// This blocks until notifyMapLoaded or 5 s, whichever comes first.
					waitForMapLoad();
					if (DebugLog.mapLogEnabled) DebugLog.logMap(new StringBuffer().append("HOP cho map load ").append(System.currentTimeMillis() - waitMarkMs).append("ms -> dang o map ").append(TileMap.currentMapId).toString());
					if (isPort) {
						// Only gate hops are retried, up to 3 times. Warp and NPC hops fail after
						// the first wait.
						for (int retry = 0; retry < 3 && TileMap.currentMapId != targetId; ++retry) {
							if (CombatBot.isPlayerIdle(Player.current())) {
								System.out.println("[goMap] Chet giua retry -> huy chuyen di");
								TileMap.isWalking = false;
								return false;
							}
							// A server-requested delay is used for one retry only and then reset;
							// otherwise the wait is 3 s.
							if (GameState.retryDelaySeconds > 0) {
								int delaySeconds = GameState.retryDelaySeconds;
								GameState.retryDelaySeconds = 0;
								Thread.sleep(delaySeconds * 1000L);
							} else {
								Thread.sleep(3000L);
							}
							System.out.println(new StringBuffer().append("[goMap] Retry ").append(retry + 1).append(" -> map ").append(targetId).toString());
							if (DebugLog.mapLogEnabled) DebugLog.logMap(new StringBuffer().append("HOP RETRY ").append(retry + 1).append("/3 -> map ").append(targetId).append(" | ").append(DebugLog.describeCharacter()).toString());
							if (stepTowardMap(gateIndex, targetId) == 2) {

								if (DebugLog.mapLogEnabled) DebugLog.logMap(new StringBuffer().append("HOP RETRY WRONG_MAP dang o ").append(TileMap.currentMapId).append(" (dich ").append(targetId).append(") -> huy chuyen").toString());
								TileMap.isWalking = false;
								return false;
							}

							long retryMarkMs = System.currentTimeMillis();
							waitForMapLoad();
							if (DebugLog.mapLogEnabled) DebugLog.logMap(new StringBuffer().append("HOP RETRY cho map load ").append(System.currentTimeMillis() - retryMarkMs).append("ms -> dang o map ").append(TileMap.currentMapId).toString());
						}
					}

					if (TileMap.currentMapId == targetId) {
						if (DebugLog.mapLogEnabled) DebugLog.logMap(new StringBuffer().append("HOP OK -> map ").append(TileMap.currentMapId).append(" | ngu tdnm ").append(GameData.hopSleepMillis).append("ms").toString());
						Thread.sleep(GameData.hopSleepMillis);
					} else {
						// A denial counts for this hop only if it was recorded at or after the hop
						// started.
						boolean serverDenied = lastServerDenyTime >= hopMarkMs;
						// The failure is keyed on the map the player is on now, which may not be
						// the hop's source.
						recordHopAttempt(TileMap.currentMapId, targetId, isTool, serverDenied);
						System.out.println(new StringBuffer().append("[goMap] Hop fail ").append(TileMap.currentMapId).append(" -> ").append(targetId).append(serverDenied ? " (server denied)" : (isTool ? " (npc)" : " (walk)")).toString());
						if (DebugLog.mapLogEnabled) DebugLog.logMap(new StringBuffer().append("HOP FAIL ").append(TileMap.currentMapId).append(" -> ").append(targetId).append(serverDenied ? " (server tu choi)" : (isTool ? " (npc)" : " (walk)")).append(" | huy chuyen sau ").append(System.currentTimeMillis() - moveMs).append("ms").toString());
						TileMap.isWalking = false;
						return false;
					}
				} else {
					// The player is already on the target, so only a short pause is taken before
					// the next hop.
					Thread.sleep(100L);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		TileMap.isWalking = false;
		if (DebugLog.mapLogEnabled) {
			DebugLog.logMap(new StringBuffer().append("GOMAP xong ").append(startMapId).append(" -> ").append(destMapId).append(" | dang o map ").append(TileMap.currentMapId).append(TileMap.currentMapId == destMapId ? " OK" : " HONG").append(" | tong ").append(System.currentTimeMillis() - moveMs).append("ms").toString());
		}

		// The arrival time and map feed the bounce check at the start of the next call.
		if (TileMap.currentMapId == destMapId) {
			lastArrivedAt = System.currentTimeMillis();
			lastArrivedMap = destMapId;
			hopCounts.clear();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prints the route with tag bits stripped, e.g. "1>27>26".
	 */
	private static String formatPath(SyncVector path) {
		StringBuffer text = new StringBuffer();

		for (int i = 0; i < path.size(); ++i) {
			if (i > 0) {
				text.append(">");
			}

			text.append(((Integer) path.elementAt(i)).intValue() & '\uffff');
		}
		return text.toString();
	}

	/**
	 * Looks for a 0x2 tile in the column, from 2 rows above to 4 rows below the snapped y, and
	 * returns the topmost one found. Row 0 is never chosen because py must be > 0. Returns the
	 * snapped y if none is found.
	 */
	public static int findStandableY(int x, int baseY) {
		int snapped = snapToTileX(baseY);
		if (!hasPixelFlag(x, snapped, 2)) {
			for (int dy = 0; dy < 7; ++dy) {
				int py = snapped - 48 + dy * 24;
				if (py > 0 && py < mapPixelHeight && hasPixelFlag(x, py, 2)) {
					return py;
				}
			}
		}
		return snapped;
	}

	public static int findOpenY(int x, int y) {
		// 16386 = 0x4002, bits 0x2 and 0x4000. The point 16 px above y is tested. The upward
		// search covers 9 rows and returns the row below the first free one; the downward search
		// covers 4 rows. Otherwise y is returned unsnapped.
		if ((flagsAtPixel(x, y - 16) & 16386) != 0) {
			y = snapToTileX(y);

			for (int i = 24; i < 240; i += 24) {
				int f = flagsAtPixel(x, y - i);
				if (y - i > 0 && (f & 16386) == 0) {
					return y - i + 24;
				}
			}

			for (int i = 24; i < 120; i += 24) {
				int f = flagsAtPixel(x, y + i);
				if (y + i < mapPixelHeight && (f & 16386) == 0) {
					return y + i;
				}
			}
		}
		return y;
	}


	/**
	 * Searches a 5x5 grid (columns baseX-48 to baseX+48, rows from the snapped y down 4 rows) row
	 * by row for a 0x2 tile, skipping the outer 24 px columns. out needs at least 2 slots and is
	 * written only on success.
	 */
	public static boolean findFreeSpot(int baseX, int baseY, int[] out) {
		int snapped = snapToTileX(baseY);
		if (hasPixelFlag(baseX, snapped, 2)) {
			out[0] = baseX;
			out[1] = snapped;
			return true;
		} else {
			for (int dy = 0; dy < 5; ++dy) {
				int py = snapped + dy * 24;

				for (int dx = 0; dx < 5; ++dx) {
					int px = baseX - 48 + dx * 24;
					if (py < mapPixelHeight && px > 24 && px < mapPixelWidth - 24 && hasPixelFlag(px, py, 2)) {
						out[0] = px;
						out[1] = py;
						return true;
					}
				}
			}
			return false;
		}
	}

	static {
		lastRequestedMap = -1;
		lastArrivedMap = -1;
		bounceCount = 0;
		lastArrivedAt = 0L;
	}

	public static void storeMapData(int index, InputStream stream) {
		try {
			// Grows the table to index + 10 slots when too short. Read errors are ignored, which
			// can leave the entry zero-filled or partly read.
			if (mapData.length <= index) {
				byte[][] newData = new byte[index + 10][];
				System.arraycopy(mapData, 0, newData, 0, mapData.length);
				mapData = newData;
			}
			mapData[index] = new byte[stream.available()];
			stream.read(mapData[index]);
		} catch (Exception e) {
		}
	}

	public static void loadMapTiles() {
		ByteArrayInputStream bais = new ByteArrayInputStream(mapData[currentMapId]);

		try {
			DataInputStream dis = new DataInputStream(bais);

			// The first two bytes are width and height (0-255 each). The remaining bytes must hold
			// at least width * height tile ids.
			mapWidth = (char) dis.readUnsignedByte();
			mapHeight = (char) dis.readUnsignedByte();
			tiles = new char[dis.available()];

			for (int i = 0; i < mapWidth * mapHeight; i++) {
				tiles[i] = (char) dis.readUnsignedByte();
			}

			// A fresh zeroed array, which buildTileFlags relies on.
			tileFlags = new int[tiles.length];
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void loadTileSheets() {
		for (int i = 1; i < tileSheets.length; i++) {
			tileSheets[i] = GameState.loadImage("/t/" + i + ".png");
			miniTileSheets[i] = GameState.loadImage("/t/mini_" + i + ".png");
		}
	}

	public static void selectTileSheet() {
		tileSheet = null;
		System.gc();
		// tileset must be 1-4 here; slot 0 is null.
		tileSheet = tileSheets[tileset];
		miniTileSheet = miniTileSheets[tileset];
	}

	public static void waitForMapLoad() {
		// The 5 s timeout bounds the wait when no load notice arrives. A notice sent before wait()
		// starts is not seen.
		loadPending = true;

		synchronized (loadLock) {
			try {
				loadLock.wait(5000L);
			} catch (InterruptedException e) {
			}
		}
	}

	public static boolean isSafeMap() {
		return currentMapId == 111 || currentMapId >= 120 && currentMapId <= 124 || currentMapId >= 99 && currentMapId <= 103 || currentMapId == 149;
	}

	public static void notifyMapLoaded() {
		// Only wakes waiters when a wait was requested, and clears the request first.
		if (TileMap.loadPending) {
			TileMap.loadPending = false;

			synchronized(loadLock) {
				loadLock.notifyAll();
			}
		}
	}

	/**
	 * Shares the load lock, so a map load notice ends this sleep early.
	 */
	public static void waitMillis(long millis) {
		loadPending = true;

		synchronized (loadLock) {
			try {
				loadLock.wait(millis);
			} catch (InterruptedException ex) {

			}
		}
	}
}
