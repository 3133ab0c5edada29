package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class WorldMap {

    public static int mapWidth;
    public static int mapHeight;

    public static int mapPixelWidth;
    public static int mapPixelHeight;

    public static int mapTheme;
    public static char[] tileIds; // mỗi byte = 1 loại gạch; 0 = ô trống
    public static int[] tileFlags; // bitmask tile info

    public static Image mapImage;      // Minimap image
    private static Image tileset;       // Tilesheet hiện tại
    private static Image miniTileset; // Tilesheet nhỏ dùng cho bản đồ nhỏ
    private static Image effectTiles; // Tile hiệu ứng overlay( flags & 32 )
    private static Image animTiles; // Tile animation riêng
    private static Image shadowTiles;
    private static Image underwaterTile;
    private static Image altWaterTile;
    public static byte tileSize = 24;

    private static int screenTileX;
    private static int screenTileY;

    public static String mapName = null;
    public static String mapTitle = "";
    public static byte mapRegion;
    public static byte mapVariant;
    public static byte mapFlag;
    public static short currentMapId;


    // scrolling position
    private static int targetCameraY; // scroll Y mục tiêu
    private static int cameraY; // scroll Y hiện tại
    private static int cameraVelY; // vận tốc scroll
    private static int cameraForceY; // lực áp dụng vào scroll

    private static int targetCameraX;
    private static int cameraX;
    private static int cameraVelX;
    private static int cameraForceX;

    public static int viewWidth;
    public static int viewHeight;
    public static int viewOffsetX;
    public static int viewOffsetY;

    /**
     * Hệ số phóng mỗi tile trên minimap (tiểu cảnh). * 2 = mỗi tile hiện 2px.
     */
    public static int zoomScale = 2;

    public static int lastMouseX;
    public static int lastMouseY;

    public static int dirtyFlag;

    public static int frameCounter;

    /** Bản đồ đích & số lần thay đổi bản đồ. */
    public static int targetMapId;
    public static volatile int mapChangeCount = 0;

    /** Vector chứa các nút bản đồ trỏ tới. */
    public static Vector pathNodes = new Vector();

    public static String[] mapNames;
    public static SyncHashtable tileLabels = new SyncHashtable();

    public static SyncHashtable portalLabels = new SyncHashtable();

    private static int sourceTileIndex;

    /** Dải màu khung bản đồ nhỏ. */
    private static int[] borderColors = { 5257738, 8807192 };

    //build map graph
    private static short[][] mapGraph = new short[160][];
    /**
     * Scratch arrays for goToMap, one slot per node in mapGraph.
     */
    private static boolean[] unvisited = new boolean[160];
    private static int[] bfsDistance = new int[160];
    private static short[] bfsPrevious = new short[160];

    /** Cờ đang trong chuyến đi/quá trình nạp bản đồ. */
    public static boolean isTraveling;
    public static boolean waitingForLoad;

    private static Object loadLock;

    private static byte[][] mapData;

    /** Tilesheet theo từng theme. */
    private static Image[] tilesetImages;
    private static Image[] miniTilesetImages;
	/**
	 * Keyed by from*1000+to. The values are the failure counts for the current destination.
	 */
	private static Hashtable hopAttempts = new Hashtable();
	/**
	 * Keyed like hopAttempts. The values are the character level when the server refused the hop.
	 */
	private static Hashtable hopBlocked = new Hashtable();

	public static volatile long lastServerDenyTime = 0;
	private static boolean probingRoute = false;
	private static int lastRouteTarget = -1;

	private static long lastArriveTime = 0;
	private static int lastArrivedMap = -1;
	private static int bounceCount = 0;

	  static
	    {
	        mapGraph[0] = (new short[] {
	            27
	        });
	        mapGraph[1] = (new short[] {
	            2, 3, 27, 72, 91, 94, 105, 114, 125, 157, 
	            139, 113, 80
	        });
	        mapGraph[2] = (new short[] {
	            6, 1
	        });
	        mapGraph[3] = (new short[] {
	            1, 4
	        });
	        mapGraph[4] = (new short[] {
	            3, 5
	        });
	        mapGraph[5] = (new short[] {
	            7, 4
	        });
	        mapGraph[6] = (new short[] {
	            7, 2, 20, 21
	        });
	        mapGraph[7] = (new short[] {
	            6, 5, 8
	        });
	        mapGraph[8] = (new short[] {
	            7, 9
	        });
	        mapGraph[9] = (new short[] {
	            8, 10
	        });
	        mapGraph[10] = (new short[] {
	            9, 11, 17, 22, 32, 38, 43, 48, 139
	        });
	        mapGraph[11] = (new short[] {
	            12, 10
	        });
	        mapGraph[12] = (new short[] {
	            11, 57
	        });
	        mapGraph[13] = (new short[] {
	            57, 14
	        });
	        mapGraph[14] = (new short[] {
	            13, 15
	        });
	        mapGraph[15] = (new short[] {
	            14, 16
	        });
	        mapGraph[16] = (new short[] {
	            15, 17
	        });
	        mapGraph[17] = (new short[] {
	            16, 18, 10, 22, 32, 38, 43, 48, 139
	        });
	        mapGraph[18] = (new short[] {
	            17, 19
	        });
	        mapGraph[19] = (new short[] {
	            18, 58
	        });
	        mapGraph[20] = (new short[] {
	            6
	        });
	        mapGraph[21] = (new short[] {
	            22, 6
	        });
	        mapGraph[22] = (new short[] {
	            23, 21, 10, 17, 32, 38, 43, 48, 139
	        });
	        mapGraph[23] = (new short[] {
	            22, 69, 25
	        });
	        mapGraph[24] = (new short[] {
	            59, 36
	        });
	        mapGraph[25] = (new short[] {
	            23, 26
	        });
	        mapGraph[26] = (new short[] {
	            27, 25
	        });
	        mapGraph[27] = (new short[] {
	            26, 28, 1, 72, 91, 94, 105, 114, 125, 157, 
	            139, 113, 80
	        });
	        mapGraph[28] = (new short[] {
	            27, 60
	        });
	        mapGraph[29] = (new short[] {
	            60, 30
	        });
	        mapGraph[30] = (new short[] {
	            29, 31
	        });
	        mapGraph[31] = (new short[] {
	            32, 30
	        });
	        mapGraph[32] = (new short[] {
	            31, 61, 10, 17, 22, 38, 43, 48, 139
	        });
	        mapGraph[33] = (new short[] {
	            61, 34
	        });
	        mapGraph[34] = (new short[] {
	            35, 33
	        });
	        mapGraph[35] = (new short[] {
	            34, 66
	        });
	        mapGraph[36] = (new short[] {
	            37, 24
	        });
	        mapGraph[37] = (new short[] {
	            36
	        });
	        mapGraph[38] = (new short[] {
	            67, 68, 10, 17, 22, 32, 43, 48, 139
	        });
	        mapGraph[39] = (new short[] {
	            72, 46, 40
	        });
	        mapGraph[40] = (new short[] {
	            39, 65, 41
	        });
	        mapGraph[41] = (new short[] {
	            42, 40, 43
	        });
	        mapGraph[42] = (new short[] {
	            62, 41
	        });
	        mapGraph[43] = (new short[] {
	            41, 44, 10, 17, 22, 32, 38, 48, 139
	        });
	        mapGraph[44] = (new short[] {
	            43, 45
	        });
	        mapGraph[45] = (new short[] {
	            44, 53
	        });
	        mapGraph[46] = (new short[] {
	            63, 39, 47
	        });
	        mapGraph[47] = (new short[] {
	            46, 48
	        });
	        mapGraph[48] = (new short[] {
	            47, 50, 10, 17, 22, 32, 38, 43, 139
	        });
	        mapGraph[49] = (new short[] {
	            50, 51
	        });
	        mapGraph[50] = (new short[] {
	            48, 49
	        });
	        mapGraph[51] = (new short[] {
	            52, 49
	        });
	        mapGraph[52] = (new short[] {
	            51, 64
	        });
	        mapGraph[53] = (new short[] {
	            54, 45
	        });
	        mapGraph[54] = (new short[] {
	            55, 53
	        });
	        mapGraph[55] = (new short[] {
	            54
	        });
	        mapGraph[56] = (new short[] {
	            72
	        });
	        mapGraph[57] = (new short[] {
	            12, 13
	        });
	        mapGraph[58] = (new short[] {
	            19
	        });
	        mapGraph[59] = (new short[] {
	            68, 24
	        });
	        mapGraph[60] = (new short[] {
	            28, 29
	        });
	        mapGraph[61] = (new short[] {
	            33, 32
	        });
	        mapGraph[62] = (new short[] {
	            42
	        });
	        mapGraph[63] = (new short[] {
	            46
	        });
	        mapGraph[64] = (new short[] {
	            52
	        });
	        mapGraph[65] = (new short[] {
	            40
	        });
	        mapGraph[66] = (new short[] {
	            67, 35
	        });
	        mapGraph[67] = (new short[] {
	            66, 38
	        });
	        mapGraph[68] = (new short[] {
	            59, 38
	        });
	        mapGraph[69] = (new short[] {
	            70, 23
	        });
	        mapGraph[70] = (new short[] {
	            69, 71
	        });
	        mapGraph[71] = (new short[] {
	            72, 70
	        });
	        mapGraph[72] = (new short[] {
	            71, 39, 1, 27, 91, 94, 105, 114, 125, 157, 
	            139, 113, 80
	        });
	        mapGraph[73] = (new short[] {
	            1
	        });
	        mapGraph[74] = (new short[0]);
	        mapGraph[75] = (new short[0]);
	        mapGraph[76] = (new short[0]);
	        mapGraph[77] = (new short[0]);
	        mapGraph[78] = (new short[0]);
	        mapGraph[79] = (new short[0]);
	        mapGraph[80] = (new short[] {
	            81, 82, 83
	        });
	        mapGraph[81] = (new short[] {
	            80, 84
	        });
	        mapGraph[82] = (new short[] {
	            80, 85
	        });
	        mapGraph[83] = (new short[] {
	            80, 86
	        });
	        mapGraph[84] = (new short[] {
	            81, 87
	        });
	        mapGraph[85] = (new short[] {
	            82, 88
	        });
	        mapGraph[86] = (new short[] {
	            83, 89
	        });
	        mapGraph[87] = (new short[] {
	            84, 90
	        });
	        mapGraph[88] = (new short[] {
	            85, 90
	        });
	        mapGraph[89] = (new short[] {
	            86, 90
	        });
	        mapGraph[90] = (new short[0]);
	        mapGraph[91] = (new short[] {
	            92
	        });
	        mapGraph[92] = (new short[] {
	            91, 93
	        });
	        mapGraph[93] = (new short[] {
	            92
	        });
	        mapGraph[94] = (new short[] {
	            95
	        });
	        mapGraph[95] = (new short[] {
	            94, 96
	        });
	        mapGraph[96] = (new short[] {
	            95, 97
	        });
	        mapGraph[97] = (new short[] {
	            96
	        });
	        mapGraph[98] = (new short[] {
	            99, 120
	        });
	        mapGraph[99] = (new short[] {
	            98, 101, 100, 102
	        });
	        mapGraph[100] = (new short[] {
	            99, 103
	        });
	        mapGraph[101] = (new short[] {
	            99, 103
	        });
	        mapGraph[102] = (new short[] {
	            99, 103
	        });
	        mapGraph[103] = (new short[] {
	            101, 102, 104, 100
	        });
	        mapGraph[104] = (new short[] {
	            103, 124
	        });
	        mapGraph[105] = (new short[] {
	            107, 106, 108
	        });
	        mapGraph[106] = (new short[] {
	            105, 109
	        });
	        mapGraph[107] = (new short[] {
	            105, 109
	        });
	        mapGraph[108] = (new short[] {
	            105, 109
	        });
	        mapGraph[109] = (new short[] {
	            106, 107, 108
	        });
	        mapGraph[110] = (new short[0]);
	        mapGraph[111] = (new short[0]);
	        mapGraph[112] = (new short[] {
	            113
	        });
	        mapGraph[113] = (new short[] {
	            112
	        });
	        mapGraph[114] = (new short[] {
	            115
	        });
	        mapGraph[115] = (new short[] {
	            114, 116
	        });
	        mapGraph[116] = (new short[] {
	            115
	        });
	        mapGraph[117] = (new short[0]);
	        mapGraph[118] = (new short[0]);
	        mapGraph[119] = (new short[0]);
	        mapGraph[120] = (new short[] {
	            121, 122, 123, 98
	        });
	        mapGraph[121] = (new short[] {
	            120, 124
	        });
	        mapGraph[122] = (new short[] {
	            120, 124
	        });
	        mapGraph[123] = (new short[] {
	            120, 124
	        });
	        mapGraph[124] = (new short[] {
	            123, 122, 121, 104
	        });
	        mapGraph[125] = (new short[] {
	            126
	        });
	        mapGraph[126] = (new short[] {
	            125, 127
	        });
	        mapGraph[127] = (new short[] {
	            126, 128
	        });
	        mapGraph[128] = (new short[] {
	            127
	        });
	        mapGraph[129] = (new short[0]);
	        mapGraph[130] = (new short[0]);
	        mapGraph[131] = (new short[0]);
	        mapGraph[132] = (new short[0]);
	        mapGraph[133] = (new short[0]);
	        mapGraph[134] = (new short[] {
	            138
	        });
	        mapGraph[135] = (new short[] {
	            138
	        });
	        mapGraph[136] = (new short[] {
	            138
	        });
	        mapGraph[137] = (new short[] {
	            138
	        });
	        mapGraph[138] = (new short[] {
	            134, 135, 136, 137
	        });
	        mapGraph[139] = (new short[] {
	            140
	        });
	        mapGraph[140] = (new short[] {
	            139, 141
	        });
	        mapGraph[141] = (new short[] {
	            140, 142
	        });
	        mapGraph[142] = (new short[] {
	            141, 143
	        });
	        mapGraph[143] = (new short[] {
	            142, 144
	        });
	        mapGraph[144] = (new short[] {
	            143, 145
	        });
	        mapGraph[145] = (new short[] {
	            144, 146
	        });
	        mapGraph[146] = (new short[] {
	            145, 147
	        });
	        mapGraph[147] = (new short[] {
	            146, 148
	        });
	        mapGraph[148] = (new short[] {
	            147
	        });
	        mapGraph[149] = (new short[0]);
	        mapGraph[150] = (new short[0]);
	        mapGraph[151] = (new short[0]);
	        mapGraph[152] = (new short[0]);
	        mapGraph[153] = (new short[0]);
	        mapGraph[154] = (new short[0]);
	        mapGraph[155] = (new short[0]);
	        mapGraph[156] = (new short[0]);
	        mapGraph[157] = (new short[] {
	            158, 159
	        });
	        mapGraph[158] = (new short[] {
	            157, 159
	        });
	        mapGraph[159] = (new short[] {
	            158, 157
	        });
	
	
	        targetMapId = -1;
	        isTraveling = false;
	        waitingForLoad = false;
	        loadLock = new Object();
	
	
	        // Nạp toàn bộ dữ liệu bản đồ từ tài nguyên (/map/<id>).
	        mapData = new byte[160][];
	        // Each map is read from /map/<id> at class load. A missing resource leaves that slot
	        // null.
	        for (int i = 0; i < 160; i++) {
	            InputStream is = null;
	            try {
	                is = "".getClass().getResourceAsStream("/map/" + i);
	                mapData[i] = new byte[is.available()];
	                is.read(mapData[i]);
	                is.close();
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            } finally {
	                try {
	                    is.close();
	                } catch (Exception e) {
	                }
	            }
	        }
	
	        tilesetImages = new Image[5];
	        miniTilesetImages = new Image[5];
	    }

    public static void setViewport(int x, int y, int width, int height) {

        viewWidth = width;
        viewHeight = height;
        viewOffsetX = x;
        viewOffsetY = y;
    }

    public static void updateCameraTarget() {

        // x,y của nhân vật chính
    	targetCameraX = (GameCharacter.current().x / 12);
		targetCameraY = (GameCharacter.current().y / 12);
		
		
    	// The target is first centred on the character and then clamped so the view stays inside
    	// the map. Example: a map 100 tiles wide is 200 px, so with an 80 px view a character at
    	// 2400 gives 200 and is pinned to 120.
    	if(targetCameraX > (WorldMap.mapWidth * WorldMap.zoomScale) - viewWidth/2)
    		targetCameraX = (WorldMap.mapWidth * WorldMap.zoomScale) - viewWidth;
    	else if(targetCameraX < viewWidth/2)
    		targetCameraX = 0;
    	else
    		targetCameraX -= viewWidth/2;
    	
    	if(targetCameraY < viewHeight/2)
    		targetCameraY = 0;
    	else
    		targetCameraY -= viewHeight/2;
    	// The Y target is clamped after centring, so a map shorter than the view ends with a
    	// negative target.
    	if(targetCameraY > (WorldMap.mapHeight * WorldMap.zoomScale) - viewHeight)
    		targetCameraY = (WorldMap.mapHeight * WorldMap.zoomScale) - viewHeight;
    }

    public static void smoothCamera() {
        // A map that fits inside the view on both axes never scrolls.
        if (WorldMap.mapWidth * WorldMap.zoomScale < WorldMap.viewWidth && WorldMap.mapHeight * WorldMap.zoomScale< WorldMap.viewHeight)
            return;
        if (cameraY != targetCameraY) {
            // Each frame adds 4x the remaining distance to the velocity, moves by velocity/16,
            // then keeps only the low 4 bits as a sub-pixel carry. Velocity never builds up, so
            // the camera closes about a quarter of the gap per frame. Example: gap 10 gives force
            // 40, a move of 2 and a carry of 8.
            cameraForceY = (targetCameraY - cameraY) << 2;
            cameraVelY += cameraForceY;
            cameraY += cameraVelY >> 4;
            cameraVelY &= 0xf;
        }
        if (cameraX != targetCameraX) {
            cameraForceX = (targetCameraX - cameraX) << 2;
            cameraVelX += cameraForceX;
            cameraX += cameraVelX >> 4;
            cameraVelX &= 0xf;
        }
    }

    public static void releaseTileset() {

        tileset = null;
        System.gc();
    }

    public static final void loadUiImages() {
        if (underwaterTile == null)
            underwaterTile = Game.loadImage("/t/uwt.png");
        if (effectTiles == null)
            effectTiles = Game.loadImage("/t/wtf.png");
        if (animTiles == null)
            animTiles = Game.loadImage("/t/twtf.png");
        if (shadowTiles == null)
            shadowTiles = Game.loadImage("/t/wts.png");
        if (altWaterTile == null)
            altWaterTile = Game.loadImage("/t/wts1.png");
        System.gc();
    }

    /**
     * Flags are only ORed in, so tileFlags must be the fresh zeroed array from parseMapHeader. The
     * scan is row by row, so a tile that reads the one above sees that tile's final flags.
     */
    public static void computeTileFlags(int theme) {
        mapPixelHeight = mapHeight * tileSize;
        mapPixelWidth = mapWidth * tileSize;
        int idx = 0;
        try {
            while (idx < (mapWidth * mapHeight)) {
                // Tiles with an entry in tileLabels, keyed by the decimal tile index, get bit 2
                // whatever their id.
                if ((tileLabels != null) && tileLabels.getEntry(String.valueOf(idx)) != null)
                	tileFlags[idx] |= 2;
                if (theme == 4) {
                    if ((tileIds[idx] == 1) || (tileIds[idx] == 2) ||
                        (tileIds[idx] == 3) || (tileIds[idx] == 4) || (tileIds[idx] == 5) ||
                        (tileIds[idx] == 6) || (tileIds[idx] == 9) || (tileIds[idx] == 10) ||
                        (tileIds[idx] == 79) || (tileIds[idx] == 80) || (tileIds[idx] == 13) || (tileIds[idx] == 14) || (tileIds[idx] == 43) ||
                        (tileIds[idx] == 44) || (tileIds[idx] == 45) || (tileIds[idx] == 50)) {	
                        tileFlags[idx] |= 2;
                    }
                    if ((tileIds[idx] == 9) || (tileIds[idx] == 11)) {
                        tileFlags[idx] |= 4;
                	}
                	if ((tileIds[idx] == 10) || (tileIds[idx] == 12))
                    {
                        tileFlags[idx] |= 8;
                    }
                    if ((tileIds[idx] == 13) || (tileIds[idx] == 14))
                    {
                        tileFlags[idx] |= 1024;
                    }
                    if ((tileIds[idx] == 76) || (tileIds[idx] == 77))
                    {
                        tileFlags[idx] |= 64;
                        if (tileIds[idx] == 78) tileFlags[idx] |= 4096;
                    }
                    
                }
                if (theme == 1)
                {
                    // sourceTileIndex ends up as the last matching tile in scan order. drawOverlay
                    // uses it to fill the rows below the map.
                    if (tileIds[idx] == 22) sourceTileIndex = tileIds[idx] - 1;
                    if ((tileIds[idx] == 1) || (tileIds[idx] == 2) ||  	
                        (tileIds[idx] == 3) || (tileIds[idx] == 4) || (tileIds[idx] == 5) ||  
                        (tileIds[idx] == 6) || (tileIds[idx] == 7) || (tileIds[idx] == 36) ||  
                        (tileIds[idx] == 37) || (tileIds[idx] == 54) || (tileIds[idx] == 91) ||  
                        (tileIds[idx] == 92) || (tileIds[idx] == 93) || (tileIds[idx] == 94) ||  
                        (tileIds[idx] == 73) || (tileIds[idx] == 74) || (tileIds[idx] == 97) ||  
                        (tileIds[idx] == 98) || (tileIds[idx] == 116) || (tileIds[idx] == 117) ||  
                        (tileIds[idx] == 118) || (tileIds[idx] == 120) || (tileIds[idx] == 61))
                    {
                        tileFlags[idx] |= 2;
                    }
                    
                    if ((tileIds[idx] == 2) || (tileIds[idx] == 3) || (tileIds[idx] == 4) || (tileIds[idx] == 5) || (tileIds[idx] == 6) ||
                    	(tileIds[idx] == 20) || (tileIds[idx] == 21) || (tileIds[idx] == 22) || (tileIds[idx] == 23) || (tileIds[idx] == 36) ||
                    	(tileIds[idx] == 37) || (tileIds[idx] == 38) || (tileIds[idx] == 39) || 
                        (tileIds[idx] == 61)) tileFlags[idx] |= 4096;
                    if ((tileIds[idx] == 8) || (tileIds[idx] == 9) || (tileIds[idx] == 10) || (tileIds[idx] == 12) ||  
                        (tileIds[idx] == 13) || (tileIds[idx] == 14) || (tileIds[idx] == 30)) tileFlags[idx] |= 16;
                    if (tileIds[idx] == 17)
                    {
                        tileFlags[idx] |= 32;
                    }
                    if (tileIds[idx] == 18) tileFlags[idx] |= 128;
                    if ((tileIds[idx] == 37) || (tileIds[idx] == 38) || (tileIds[idx] == 61))
                    {
                        tileFlags[idx] |= 4;
                    }
                    if ((tileIds[idx] == 36) || (tileIds[idx] == 39) || (tileIds[idx] == 61))
                    {
                        tileFlags[idx] |= 8;
                    }
                    if (tileIds[idx] == 19)
                    {
                        tileFlags[idx] |= 64;
                        // A tile of this id inherits bit 4096 from the tile directly above it.
                        if ((tileFlags[idx - mapWidth] & 4096) == 4096) tileFlags[idx] |= 4096;
                    }
                    if (tileIds[idx] == 35) tileFlags[idx] |= 2048;
                    if (tileIds[idx] == 7) tileFlags[idx] |= 1024;
                    if ((tileIds[idx] == 32) || (tileIds[idx] == 33) || (tileIds[idx] == 34)) tileFlags[idx] |= 256;
                }
                
                if (theme == 2)
                {
                    if ((tileIds[idx] == 22) || (tileIds[idx] == 103) || (tileIds[idx] == 111)) sourceTileIndex = tileIds[idx] - 1;
                    if ((tileIds[idx] == 1) || (tileIds[idx] == 2) || (tileIds[idx] == 3) || (tileIds[idx] == 4) ||  
                        (tileIds[idx] == 5) || (tileIds[idx] == 6) || (tileIds[idx] == 7) || (tileIds[idx] == 36) ||  
                        (tileIds[idx] == 37) || (tileIds[idx] == 54) || (tileIds[idx] == 61) || (tileIds[idx] == 73) ||  
                        (tileIds[idx] == 76) || (tileIds[idx] == 77) || (tileIds[idx] == 78) || (tileIds[idx] == 79) ||  
                        (tileIds[idx] == 82) || (tileIds[idx] == 83) || (tileIds[idx] == 98) || (tileIds[idx] == 99) ||  
                        (tileIds[idx] == 100) || (tileIds[idx] == 102) || (tileIds[idx] == 103) || (tileIds[idx] == 108) ||  
                        (tileIds[idx] == 109) || (tileIds[idx] == 110) || (tileIds[idx] == 112) || (tileIds[idx] == 113) ||  
                        (tileIds[idx] == 116) || (tileIds[idx] == 117) || (tileIds[idx] == 125) || (tileIds[idx] == 126) ||  
                        (tileIds[idx] == 127) || (tileIds[idx] == 129) || (tileIds[idx] == 130))
                    {
                        tileFlags[idx] |= 2;
                    }
                    
                    if ((tileIds[idx] == 1) || (tileIds[idx] == 3) || (tileIds[idx] == 4) || (tileIds[idx] == 5) || (tileIds[idx] == 6) ||
                    	(tileIds[idx] == 20) || (tileIds[idx] == 21) || (tileIds[idx] == 22) || (tileIds[idx] == 23) || (tileIds[idx] == 36) ||
                    	(tileIds[idx] == 37) || (tileIds[idx] == 38) || (tileIds[idx] == 39) || (tileIds[idx] == 55) ||  
                        (tileIds[idx] == 109) || (tileIds[idx] == 111) ||  
                        (tileIds[idx] == 112) || (tileIds[idx] == 113) || (tileIds[idx] == 114) || (tileIds[idx] == 115) ||  
                        (tileIds[idx] == 116) || (tileIds[idx] == 127) || (tileIds[idx] == 129) || (tileIds[idx] == 130))
                    {
                        tileFlags[idx] |= 4096;
                    }
                    
                    if ((tileIds[idx] == 8) || (tileIds[idx] == 9) || (tileIds[idx] == 10) || (tileIds[idx] == 12) ||  
                        (tileIds[idx] == 13) || (tileIds[idx] == 14) || (tileIds[idx] == 30) || (tileIds[idx] == 135)) 
                    {
                    	tileFlags[idx] |= 16;
                    }
                    if (tileIds[idx] == 17)
                    {
                        tileFlags[idx] |= 32;
                    }
                    if (tileIds[idx] == 18) tileFlags[idx] |= 128;
                    if (( tileIds[idx] == 61) || (tileIds[idx] == 37) || (tileIds[idx] == 38) ||  
                    	(tileIds[idx] == 127) || (tileIds[idx] == 130) || (tileIds[idx] == 131)) 
                    {
                    	tileFlags[idx] |= 4;
                    }
                    if (( tileIds[idx] == 61) || (tileIds[idx] == 36) || (tileIds[idx] == 39) ||  
                    	(tileIds[idx] == 127) || (tileIds[idx] == 129) || (tileIds[idx] == 132)) 
                    {
                    	tileFlags[idx] |= 8;
                    }
                    if (tileIds[idx] == 19)
                    {
                        tileFlags[idx] |= 64;
                        if ((tileFlags[idx - mapWidth] & 4096) == 4096) tileFlags[idx] |= 4096;
                    }
                    if(tileIds[idx] == 134)
                    {
                    	tileFlags[idx] |= 64;
                        if ((tileFlags[idx - mapWidth] & 4096) == 4096) tileFlags[idx] |= 4096;                	
                    }
                    if (tileIds[idx] == 35) tileFlags[idx] |= 2048;
                    if (tileIds[idx] == 7) tileFlags[idx] |= 1024;
                    if ((tileIds[idx] == 32) || (tileIds[idx] == 33) || (tileIds[idx] == 34)) tileFlags[idx] |= 256;
                    
                    if ((tileIds[idx] == 61) || (tileIds[idx] == 127)) tileFlags[idx] |= 8192;
                }
               
                if (theme == 3)
                {
                	if ((tileIds[idx] == 12) || (tileIds[idx] == 51) || (tileIds[idx] == 88)|| (tileIds[idx] == 116)|| (tileIds[idx] == 128)) sourceTileIndex = tileIds[idx] - 1;
                	if ((tileIds[idx] == 109) || (tileIds[idx] == 110)) sourceTileIndex = tileIds[idx];                        	
                    
                	if ((tileIds[idx] == 1) || (tileIds[idx] == 2) || (tileIds[idx] == 3) || (tileIds[idx] == 4) ||  
                            (tileIds[idx] == 5) || (tileIds[idx] == 6) || (tileIds[idx] == 7) || (tileIds[idx] == 11) ||  
                            (tileIds[idx] == 14) || (tileIds[idx] == 17) || (tileIds[idx] == 43) || (tileIds[idx] == 51) ||  
                            (tileIds[idx] == 63) || (tileIds[idx] == 65) || (tileIds[idx] == 67) || (tileIds[idx] == 68) ||  
                            (tileIds[idx] == 71) || (tileIds[idx] == 72) || (tileIds[idx] == 83) || (tileIds[idx] == 84) ||  
                            (tileIds[idx] == 85) || (tileIds[idx] == 87) || (tileIds[idx] == 91) || (tileIds[idx] == 94) || 
                            (tileIds[idx] == 97) || (tileIds[idx] == 98) || (tileIds[idx] == 106) || (tileIds[idx] == 107) ||  
                            (tileIds[idx] == 111) || (tileIds[idx] == 113) || (tileIds[idx] == 117) || (tileIds[idx] == 118) ||  
                            (tileIds[idx] == 119) || (tileIds[idx] == 125) || (tileIds[idx] == 126) ||  
                            (tileIds[idx] == 129) || (tileIds[idx] == 130) || (tileIds[idx] == 131) || (tileIds[idx] == 133) ||  
                            (tileIds[idx] == 136) || (tileIds[idx] == 138) || (tileIds[idx] == 139) || (tileIds[idx] == 142)) 
                        tileFlags[idx] |= 2;
                	if ((tileIds[idx] == 124) || (tileIds[idx] == 116) || (tileIds[idx] == 123)  ||   
                            (tileIds[idx] == 44) || (tileIds[idx] == 12) || (tileIds[idx] == 15) ||  
                            (tileIds[idx] == 16) || (tileIds[idx] == 45) || 
                            (tileIds[idx] == 10) || (tileIds[idx] == 9)
                           ) 
                        tileFlags[idx] |= 4096;
                	if (tileIds[idx] == 23)
                    {
                        tileFlags[idx] |= 32;
                    }
                    if (tileIds[idx] == 24) tileFlags[idx] |= 128;
                    if ((tileIds[idx] == 6) || (tileIds[idx] == 15) || 		  
                            (tileIds[idx] == 51) || (tileIds[idx] == 95) || 
                            (tileIds[idx] == 97) || (tileIds[idx] == 106) || (tileIds[idx] == 111) ||   
                            (tileIds[idx] == 123) || (tileIds[idx] == 125) || (tileIds[idx] == 138) || 
                            (tileIds[idx] == 140)) 
                        tileFlags[idx] |= 4;
                	if ((tileIds[idx] == 7) || (tileIds[idx] == 16) ||		 
                            (tileIds[idx] == 51) || (tileIds[idx] == 96) || (tileIds[idx] == 98) ||					
                            (tileIds[idx] == 107) || (tileIds[idx] == 111) || (tileIds[idx] == 124) || 
                            (tileIds[idx] == 126) || (tileIds[idx] == 139) || (tileIds[idx] == 141)
                            ) 
                        tileFlags[idx] |= 8;
                	if (tileIds[idx] == 25)
                    {
                        tileFlags[idx] |= 64;
                        if ((tileFlags[idx - mapWidth] & 4096) == 4096) tileFlags[idx] |= 4096;
                    }
                    if (tileIds[idx] == 34) tileFlags[idx] |= 2048;
                    if (tileIds[idx] == 17) tileFlags[idx] |= 1024;
                    if ((tileIds[idx] == 33) ||
                            (tileIds[idx] == 103) || 			 
                            (tileIds[idx] == 104) || (tileIds[idx] == 105) || (tileIds[idx] == 26) || (tileIds[idx] == 33)) tileFlags[idx] |= 256;
                    if ((tileIds[idx] == 51) || (tileIds[idx] == 111) || (tileIds[idx] == 68)) tileFlags[idx] |= 8192;
                    if ((tileIds[idx] == 82) || (tileIds[idx] == 110) || (tileIds[idx] == 143))
                    {
                        tileFlags[idx] |= 16384;
                    }
                    if (tileIds[idx] == 113) tileFlags[idx] |= 65536;
                    if (tileIds[idx] == 142) tileFlags[idx] |= 32768;
                    if ((tileIds[idx] == 40) || (tileIds[idx] == 41)) tileFlags[idx] |= 131072;
                    if (tileIds[idx] == 110) tileFlags[idx] |= 262144;
                    if (tileIds[idx] == 143) tileFlags[idx] |= 524288;
                    
                }
                idx++;
            }
            // The image is allocated at Graphics.scale, while drawing uses unscaled minimap
            // coordinates. Each tile takes a zoomScale square from row (id-1) of miniTileset, and
            // id 0 stays black.
            mapImage = Image.createImage(mapWidth * zoomScale*Graphics.scale, mapHeight * zoomScale*Graphics.scale);
            Graphics mapGraphics = new Graphics(mapImage.getGraphics());
            mapGraphics.setColor(0x000000);
            mapGraphics.fillRect(0, 0, mapWidth * zoomScale, mapHeight * zoomScale);

            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    int drawtile = tileIds[y * mapWidth + x] - 1;
                    if (drawtile != -1) {
                        mapGraphics.drawRegion(miniTileset, 0, drawtile * zoomScale, zoomScale, zoomScale,
                            0, x * zoomScale, y * zoomScale, 0);
                    }
                }
            }

            // Ambient particles are only added when the game is not busy. Their map ids are listed
            // here and nowhere else.
            if (Game.busy) return;
            if ((currentMapId == 0) || (currentMapId <= 4) || (currentMapId >= 16) && (currentMapId <= 18) || (currentMapId >= 24) && (currentMapId <= 27) || (currentMapId == 22) || (currentMapId == 33) || (currentMapId == 34) || (currentMapId == 38) || (currentMapId == 57) || (currentMapId == 58) ||
            		(currentMapId == 60) || (currentMapId == 68) || (currentMapId >= 70) && (currentMapId <= 75) || (currentMapId == 81))
                EffectBase.effects.addElement(new Particles((byte) 1, true, 10));
            if ((currentMapId >= 39) && (currentMapId <= 44) || (currentMapId >= 46) && (currentMapId <= 48) || (currentMapId == 56) || (currentMapId >= 62) && (currentMapId <= 65))
                EffectBase.effects.addElement(new Particles((byte) 3, true, Trig.randomRange(150, 200)));
        } catch (Exception ex) {
            System.out.println("Error Load Map");
            ex.printStackTrace();
            GameMidlet.instance.notifyDestroyed();
        }
    }

    public static final void drawTiles(Graphics g) {

        for (int x = GameState.viewLeft; x < GameState.viewRight; x++)
            for (int y = GameState.viewTop; y < GameState.viewBottom; y++) {
                int tile = tileIds[y * mapWidth + x] - 1;
                // Bit 256 tiles are drawn by drawOverlay instead, on top of everything else.
                if ((getTileFlags(x, y) & 256) == 256) continue;
                if (mapTheme == 4) {
                	
               		//skipTop
               		if((getTileFlags(x, y) & 0x40) == 0x40)
               		{
               			tile = tileIds[(y-1)* mapWidth + x] - 1;
               			if(tile == 15)
               			{
               				g.drawRegion(tileset, 0, 17 * tileSize, 24, 24, 0, x * tileSize, y * tileSize, 0);
                			continue;
               			}
               			else if(tile == 5)
               			{
               				g.drawRegion(tileset, 0, 7 * tileSize, 24, 24, 0, x * tileSize, y * tileSize, 0);
                			continue;
               			}
               			else if(tile == 18 || tile == 22 || tile == 15) 
               			{
               				g.drawRegion(tileset, 0, 17 * tileSize, 24, 24, 0, x * tileSize, y * tileSize, 0);
                			continue;
               			}
               			else if(tile == 44 || tile == 52 || tile == 51) 
               			{
               				g.drawRegion(tileset, 0, 56 * tileSize, 24, 24, 0, x * tileSize, y * tileSize, 0);
                			continue;
               			}
               			else if(tile == 24 || tile == 23 || tile == 20 || tile == 21 || tile == 19 || tile == 12 || tile == 13) 
                			continue;
               			if (tile != -1)
                   			g.drawRegion(tileset, 0, tile * tileSize, 24, 24, 0, x * tileSize, y * tileSize, 0);
               			else if(tile == -1)
               				continue;
               		}
                }
                
                if (mapTheme == 1) {
                    if ((getTileFlags(x, y) & 32) == 32) {
                    	// Theme 1 animates these every frame over 4 frames. Themes 2 and 3 use
                    	// (frameCount % 8) >> 1, so they change every 2 frames.
                    	g.drawRegion(effectTiles, 0, 24 * (Game.frameCount % 4), 24, 24, 0, x * tileSize, y * tileSize, 0);
                        continue;
                    } else if ((getTileFlags(x, y) & 64) == 64 || (getTileFlags(x, y) & 2048) == 2048) {
                        if ((getTileFlags(x, y -1) & 32) == 32) {
                        	g.drawRegion(effectTiles, 0, 24 * (Game.frameCount % 4), 24, 24, 0, x * tileSize, y * tileSize, 0);
                            continue;
                        } else if ((getTileFlags(x, y - 1) & 4096) == 4096) {
                            // 504 is row 21 of the tileset at 24 px per row.
                            g.drawRegion(tileset, 0, 504, 24, 24, 0, x * tileSize, y * tileSize, 0);
                            continue;
                        }
                    }
                }
                if (mapTheme == 2) {
                    if ((getTileFlags(x, y) & 32) == 32) {
                        g.drawRegion(effectTiles, 0, 24 * ((Game.frameCount % 8) >> 1), 24, 24, 0, x * tileSize, y * tileSize, 0);
                        continue;
                    } else if (tile == 17) {
                        g.drawRegion(animTiles, 0, 24 * ((Game.frameCount % 8) >> 1), 24, 24, 0, x * tileSize, y * tileSize, 0);
                        continue;
                    } 
                    else if (tile == 133) {
                        g.drawRegion(tileset, 0, 132 * tileSize, 24, 24, 0, x * tileSize, y * tileSize, 0);
                        continue;
                    } 
                    else if ((getTileFlags(x, y) & 64) == 64 || (getTileFlags(x, y) & 2048) == 2048) {
                        if ((getTileFlags(x, y-1) & 32) == 32) {
                        	g.drawRegion(effectTiles, 0, 24 * (Game.frameCount % 4), 24, 24, 0, x * tileSize, y * tileSize, 0);
                            continue;
                        } else if ((getTileFlags(x, y - 1) & 4096) == 4096) {
                        	// An above tile of 55 maps to 54, and other ids become 21 below 40 or
                        	// 110 from 40 up. Ids 19 and 35 defer to the row above them.
                        	int tileSecond = getTileId(x, y - 1);
                        	if(tileSecond == 55)
        					{  
        						tile = 54;
        					}
        					else if(tileSecond != 19 && tileSecond != 35)
        					{
        						if(tileSecond < 40)
        							tile = 21;
        						else
        							tile = 110;
        					}
        					// two rows up: keep the raw id unless it maps to 54 or 21
        					else if((tile = getTileId(x, y - 2)) == 55)
        						tile = 54;
        					else if(tile < 40)
        						tile = 21;
                            g.drawRegion(tileset, 0, tile * 24, 24, 24, 0, x * tileSize, y * tileSize, 0);
                            continue;
                        
                        }
                    }
                }
                
                
                if (mapTheme == 3) {
                   if ((getTileFlags(x, y) & 32) == 32) {
                        g.drawRegion(effectTiles, 0, 24 * ((Game.frameCount % 8) >> 1), 24, 24, 0, x * tileSize, y * tileSize, 0);
                        continue;
                    } else if (tile == 23) {
                        g.drawRegion(animTiles, 0, 24 * ((Game.frameCount % 8) >> 1), 24, 24, 0, x * tileSize, y * tileSize, 0);
                        continue;
                    }else if ((getTileFlags(x, y) & 64) == 64 || (getTileFlags(x, y) & 2048) == 2048) {
                        if ((getTileFlags(x, y-1) & 32) == 32) {
                        	g.drawRegion(effectTiles, 0, 24 * (Game.frameCount % 4), 24, 24, 0, x * tileSize, y * tileSize, 0);
                            continue;
                        } else if ((getTileFlags(x, y - 1) & 4096) == 4096) 
                        {
                        	// Above tile 25 the lookup goes one more row up, and 45 is drawn as
                        	// 44. The id is then converted to a tileset row.
                        	int tileSecond = getTileId(x, y - 1);
                        	if(tileSecond == 25)
                        	{
                        		tileSecond = getTileId(x, y - 2);
                        	}
                        	if(tileSecond == 45)
                        		tileSecond = 44;
                        	tileSecond = tileSecond -1;
                        	g.drawRegion(tileset, 0, tileSecond * 24, 24, 24, 0, x * tileSize, y * tileSize, 0);
                            continue;
                        	
                        }
                    }
                }
                if ((getTileFlags(x, y) & 16) == 16) {
                    // These tiles are placed at 22/24 of their screen offset from camBase, so they
                    // scroll slower than the rest. Example: 240 px from camBase is drawn at 220.
                    // screenTileY holds an x position here.
                    screenTileX = x * tileSize - GameState.camX - GameState.camBase;
                    screenTileY = (tileSize - 2) * screenTileX / tileSize + GameState.camBase;
                    g.drawRegion(tileset, 0, tile * tileSize, 24, 24, 0, screenTileY + GameState.camX, y * tileSize, 0);
                } else if ((getTileFlags(x, y) & 512) == 512) {
                    if (tile != -1) {
                    	g.drawRegion(tileset, 0, tile * tileSize, 24, 1, 0, x * tileSize, y * tileSize, 0);
                        g.drawRegion(tileset, 0, tile * tileSize, 24, 24, 0, x * tileSize, y * tileSize + 1, 0);
                    }
                } else if (tile != -1) {
                	g.drawRegion(tileset, 0, tile * tileSize, 24, 24, 0, x * tileSize, y * tileSize, 0);
                }
            }
    }
    public static final void drawMinimap(Graphics g) {
        // The minimap is only drawn on screens taller than 176 px.
        if (Game.screenHeight > 176) {
            Trig.recenterSprite(g);
            g.translate(viewOffsetX + 1, viewOffsetY + 2);
            g.setColor(0x000000);
            g.fillRect(-2, -2, viewWidth + 2, viewHeight);
            g.drawRect(-2, -2, viewWidth + 4, viewHeight + 4);
            for (int i = 0; i < 2; ++i) {
                g.setColor(borderColors[i]);
                g.clipRect(i - 2, i - 2, viewWidth + 2 - (i << 1), viewHeight - (i << 1));
            }
            g.drawRect(0, 0, viewWidth - 2, viewHeight - 3);
            // Scrolling by the camera only applies when the minimap is larger than its window.
            if ((Graphics.imageWidth(mapImage) > viewWidth) || (Graphics.imageHeight(mapImage)  > viewHeight))
                g.translate(-cameraX, -cameraY);
            
            g.drawImage(mapImage, 0, 0, 0);
            int vi;
            for (int i = 0 ; i < CombatController.priorityMobs.size(); i++)
            {
            	MapMarker mm = (MapMarker)CombatController.priorityMobs.elementAt(i);
            	vi = mm.x / 12;
            	int vj = mm.y / 12;
            	// Markers outside the visible window are pinned to its edge so they stay on
            	// screen.
            	if (vi < cameraX) vi = cameraX;
            	if (vj < cameraY) vj = cameraY;
            	if (vi > cameraX + viewWidth)
            	vi = cameraX + viewWidth;
            	if (vj > cameraY + viewHeight)
            	vj = cameraY + viewHeight;
            	// Markers blink, showing for 8 of every 10 frames. Type 1 is blue, type 2 magenta,
            	// and other types cyan.
            	if (((Game.frameCount % 10) < 8))
            	{
            		g.setColor(0xffffff);
            		g.fillRect(vi - 2, vj - 2, 5, 5);
            		g.setColor((mm.type == 1 ? 255 : (mm.type == 2 ? 0xff00ff : 65535)));
            		g.fillRect(vi - 1, vj - 1, 3, 3);
            	}
            }

            // The character's own marker is neither clamped nor blinking.
            vi = GameCharacter.current().x / 12;
            int vj = GameCharacter.current().y / 12;
            g.setColor(0xffffff);
            g.fillRect(vi - 2, vj - 2, 5, 5);
            g.setColor(0xff0000);
            g.fillRect(vi - 1, vj - 1, 3, 3);
            if (BotActions.trackEnabled)
	            {
					// Track points are stored per map id and drawn in minimap pixels. The current
					// point gets a larger white square.
					for (int t = 0; t < BotActions.trackXs[currentMapId].size(); t++)
					{
						int tx = ((Integer)BotActions.trackXs[currentMapId].elementAt(t)).intValue() / 12;
		            	int ty = ((Integer)BotActions.trackYs[currentMapId].elementAt(t)).intValue() / 12;
	                	if (BotActions.trackIndex == t)
	                	{
	                		g.setColor(0xffffff);
	                		g.fillRect(tx - 2, ty - 2, 5, 5);
	                	}		                	
	                	g.setColor(0xffffff);
	                	g.fillRect(tx - 1, ty - 1, 3, 3);				
					}	            			            	
	            }
            for (int p = 0; p < GameState.players.size(); ++p)
			{
				MapActor player = (MapActor) GameState.players.elementAt(p);
				if (player.character != null && player.character != GameCharacter.current())
				{
	            	vi = player.character.x / 12;
	        		vj = player.character.y / 12;
	            	if (vi < cameraX) vi = cameraX;
	            	if (vj < cameraY) vj = cameraY;
	            	if (vi > cameraX + viewWidth)
	            	vi = cameraX + viewWidth;
	            	if (vj > cameraY + viewHeight)
	            	vj = cameraY + viewHeight;
	            	if (((Game.frameCount % 10) < 8))
	            	{
	            		g.setColor(0xffffff);
	            		g.fillRect(vi - 2, vj - 2, 5, 5);
	            		g.setColor(0xff00);
	            		g.fillRect(vi - 1, vj - 1, 3, 3);
	            	}				
				}
			}            
            Trig.recenterSprite(g);
            if (Game.showHud) g.drawImage(GameState.hudImage, viewOffsetX - 1, viewOffsetY, 0);
        }
    }
    
    public static final void drawOverlay(Graphics g) {
        if (Game.busy)
            return;
        Image OverlayTiles;
        for (int x = GameState.viewLeft; x < GameState.viewRight; x++)
            for (int y = GameState.viewTop; y < GameState.viewBottom; y++) {
                if(mapTheme == 4) 
                	OverlayTiles = altWaterTile;
                else
                	OverlayTiles = shadowTiles;
                if ((getTileFlags(x, y) & 2048) == 2048){
                	g.drawImage(underwaterTile, x * tileSize, y * tileSize, 0);
                }
               	
                // (frameCount % 8) >> 2 alternates two frames, 4 frames each. Theme 4 uses
                // altWaterTile instead of shadowTiles.
                if ((getTileFlags(x, y) & 64) == 64)
                    g.drawRegion(OverlayTiles, 0, 24 * ((Game.frameCount % 8) >> 2),  
                        24, 24, 0, x * tileSize, y * tileSize, 0);
                
                if ((getTileFlags(x, y) & 256) == 256){
                	g.drawRegion(tileset, 0, (tileIds[y * mapWidth + x] - 1) * tileSize, 24, 24, 0, x * tileSize,  
                        y * tileSize, 0);
                	
                }
                }
        if (mapTheme == 4)
            return;

        // Near the bottom edge, row mapHeight-2 is repeated four rows below the map. Animated
        // tiles repeat their animation, and bit 2 or bit 64 tiles use sourceTileIndex. Map 64
        // always uses 115.
        if (Game.showHud && Game.showBossHint && GameState.viewBottom >= mapHeight - 2) 
        {
        	int y = mapHeight - 2;
            for (int x = GameState.viewLeft; x < GameState.viewRight; x++) 
            {  
            	int tile = tileIds[y * mapWidth + x] - 1;

                if ((getTileFlags(x, y) & 32) == 32) {
                    for (int i = 1; i <= 4; i++)
                        g.drawRegion(effectTiles, 0, 24 * (Game.frameCount % 4), 24, 24, 0, x * tileSize,  
                            (y + i) * tileSize, 0);
                } else {
                	if(currentMapId == 64)
                		sourceTileIndex = 115; 
                    if ((getTileFlags(x, y) & 2) == 2 || (getTileFlags(x, y) & 64) == 64)
                        tile = sourceTileIndex; 

                	if (tile >= 0)
                        for (int i = 1; i <= 4; i++)
                        	g.drawRegion(tileset, 0, tile * tileSize, 24, 24, 0, x * tileSize,  
                                    (y + i) * tileSize, 0);
                }
            }
        }
    }

    /**
     * Outside the array this returns 1000, which matches no tile id used by the drawing code.
     */
    private static int getTileId(int x, int y) {
        try {
            return tileIds[y * mapWidth + x];
        } catch (Exception ex) {
            return 1000;
        }
    }

    /**
     * Coordinates are in tiles. An x past the row end still lands in the next row without an
     * error. Only an index outside the array returns 1000, which has bits 8, 32, 64, 128, 256 and
     * 512 set. So off-map cells pass those flag tests.
     */
    private static int getTileFlags(int x, int y) {
        try {
            return tileFlags[y * mapWidth + x];
        } catch (Exception ex) {
            return 1000;
        }
    }

    /**
     * Coordinates are in pixels. Division truncates toward zero, so -1 to -23 still map to tile 0.
     */
    public static final int getTileFlagsAt(int x, int y) {
        try {
            return tileFlags[(y / tileSize) * mapWidth + (x / tileSize)];
        } catch (Exception ex) {
            return 1000;
        }

    }

    /**
     * Unlike getTileFlagsAt, an out-of-range position reports that no flag is set.
     */
    public static final boolean hasTileFlag(int x, int y, int flagsToCheck) {
        try {
            return (tileFlags[(y / tileSize) * mapWidth + (x / tileSize)] &  
                flagsToCheck) == flagsToCheck;
        } catch (Exception ex) { 
            return false;
        }

    }

    /**
     * Sets bit 512, which drawTiles draws one pixel lower. The third argument is not read.
     */
    public static final void setTileBlocked(int x, int y, int flagsToCheck) {
        tileFlags[(y / tileSize) * mapWidth + (x / tileSize)] |= 512;
    }

    public static final void clearTileBlocked(int x, int y, int flagsToCheck) {
        tileFlags[(y / tileSize) * mapWidth + (x / tileSize)] &= ~512;
    }

    /**
     * Rounds down to a tile boundary for non-negative values, for example 50 gives 48. Negative
     * values round toward zero.
     */
    public static final int alignToTile(int v) {
    	
    	return v/ tileSize * tileSize;
    }

    public static final int floorToTile(int v) {
    	return v/ tileSize * tileSize; 
    	}

    public static void triggerRandomEvent() 
    {
    	if (Game.frameCount % 700 == 0) 
    	{ 
            if ((currentMapId == 0) || (currentMapId <= 4) || (currentMapId >= 16) && (currentMapId <= 18) || (currentMapId >= 24) && (currentMapId <= 27) || (currentMapId == 22) || (currentMapId == 33) || (currentMapId == 34) || (currentMapId == 38) || (currentMapId == 57) || (currentMapId == 58) ||
            		(currentMapId == 60) || (currentMapId == 68) || (currentMapId >= 70) && (currentMapId <= 75) || (currentMapId == 81)) return;
            if (currentMapId >= 39 && currentMapId <= 44 || currentMapId >= 46 && currentMapId <= 48 || currentMapId == 56 || currentMapId >= 62 && currentMapId <= 65) return;
            if (currentMapId == 29 || currentMapId == 35) return;
            if (currentMapId == 50 || currentMapId == 51 || currentMapId == 52) return;
            if (currentMapId == 64) if (Trig.randomRange(0, 8) % 2 == 0) return;
    	}
    }

    public static boolean isGateNode(int nodeId) {
        return nodeId == 10 ||
        		nodeId == 17 ||
        		nodeId == 22 ||
        		nodeId == 32 ||
        		nodeId == 38 ||
        		nodeId == 43 ||
        		nodeId == 48 ||
        		nodeId == 138;
    }
    public static boolean isTravelNode(int nodeId) {
        return nodeId >= 134 && nodeId <= 138;
    }
    public static boolean isCityNode(int nodeId) {
        return nodeId == 1 ||
        		nodeId == 27 ||
        		nodeId == 72;
    }

    public static boolean isSpecialRoute(int nodeId) {
        return nodeId == 91 ||
        		nodeId == 92 ||
        		nodeId == 93 ||
        		nodeId == 94 ||
        		nodeId == 95 ||
        		nodeId == 96 ||
                nodeId == 97 ||
                nodeId == 105 ||
                nodeId == 106 ||
                nodeId == 107 ||
                nodeId == 108 ||
                nodeId == 109 ||
                nodeId == 114 ||
                nodeId == 115 ||
                nodeId == 116 ||
                nodeId == 125 ||
                nodeId == 126 ||
                nodeId == 127 ||
                nodeId == 128 ||
                nodeId == 157 ||
                nodeId == 158 ||
                nodeId == 159;
    }
    

    /**
     * Returns the next node in a fixed chain. 157-159 loop back to 157. Chain ends and all other
     * nodes give -1.
     */
    public static int nextRouteNode(int nodeId) {
        if (isSpecialRoute(nodeId)) {
            switch (nodeId) {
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
     * Picks a standing point inside portal i and walks there. It returns 0 when the map has not
     * changed, after flushing queued packets. It returns 1 when the move itself landed on nextMap,
     * and 2 when it landed on some other map.
     */
    public static int walkToNode(int i, int nextMap)
    {
    	PathNode p = (PathNode)WorldMap.pathNodes.elementAt(i);
    	int x = p.right, y = p.bottom;
		// Portals on the top or bottom edge are entered from the middle of the portal. Side
		// portals are entered 12 px inside their outer edge. If no case matches, the point stays
		// at the portal's bottom-right corner.
		if(p.bottom == 0 || p.top >= WorldMap.mapPixelHeight - 24)
		{
			if(p.top <= WorldMap.mapPixelHeight/2)
			{
				x = (p.left + p.right) /2 ;
				y = p.top + 24;
			}
			else if(p.bottom >= WorldMap.mapPixelHeight/2)
			{
				x = (p.left + p.right) /2 + 24;
				y = p.top - 48;
			}
		}
		else 
		{
			if(p.left <= WorldMap.mapPixelWidth/2)
			{
				x = p.left + 12;
				y = p.top;
			}
			else if(p.right >= WorldMap.mapPixelWidth/2)
			{
				x = p.right - 12;
				y = p.top;
			}
		}
		// The change counter is read before moving so that a map change caused by the walk itself
		// can be detected.
		int chapter = WorldMap.mapChangeCount;
		long start=System.currentTimeMillis();
		// Maps 114-116 use glideTo instead of moveTo.
		if(WorldMap.currentMapId == 114 || WorldMap.currentMapId == 115 || WorldMap.currentMapId == 116)
			GameCharacter.glideTo(x, y);
		else
			GameCharacter.moveTo(x, y);
		long end = System.currentTimeMillis();
		// Maps 36 and 51 get 200 ms to settle instead of 10 ms.
		long wait = WorldMap.currentMapId ==36 || WorldMap.currentMapId ==51 ? 200: 10;
		BotUtil.pause(wait);
		// A negative nextMap always takes the "no change" path and returns 0.
		if(nextMap < 0 || chapter == WorldMap.mapChangeCount)
		{
			PacketSender.instance().flush();
			if(DebugLog2.enabled){
				DebugLog2.logMap("NEXTMAP cong[" + i + "] toi (" + x + "," + y + ") | di mat " + (end - start) + "ms + ngu " + wait + "ms -> gui packet doi map");
			}
			return 0;
		}
		else {
			if(DebugLog2.enabled){
				String kq = "";
				if(WorldMap.currentMapId == nextMap) kq = " (DUNG dich)";
				else kq = " (SAI dich "+nextMap+")";
				DebugLog2.logMap("NEXTMAP cong[" + i + "] da tu sang map " + WorldMap.currentMapId + kq + " -> KHONG gui packet doi map");
			}
			if(WorldMap.currentMapId == nextMap) return 1;
			return 2;
		}
	}
    
    /**
     * The key from*1000+to is unique because node ids stay below 1000. For example, 27 to 28 gives
     * 27028. A server block holds until the character's level rises above the level recorded with
     * it. After that the block is dropped and only the attempt count matters.
     */
    private static boolean isHopBlocked(int from, int to) {
        Integer key = new Integer(from * 1000 + to);
        Integer blockedLevel = (Integer) hopBlocked.get(key);
        if (blockedLevel != null) {
            if (GameCharacter.current().level <= blockedLevel.intValue()) return true;
            hopBlocked.remove(key);
        }
        Integer count = (Integer) hopAttempts.get(key);
        // Two recorded failures block the hop for the rest of the current trip.
        return count != null && count.intValue() >= 2;
    }

    private static void recordHopFailure(int from, int to, boolean isNpc, boolean serverDenied) {
        Integer key = new Integer(from * 1000 + to);
        Integer count = (Integer) hopAttempts.get(key);
        int n = (count == null ? 0 : count.intValue()) + 1;
        // NPC and server-denied failures reach the limit of 2 at once. Walk failures need two
        // tries.
        if (isNpc || serverDenied) n = 2;
        hopAttempts.put(key, new Integer(n));
        if (serverDenied) hopBlocked.put(key, new Integer(GameCharacter.current().level));
    }
    

    public static boolean goToMap(int mId) {
		// A new destination forgets earlier walk failures and the bounce count. Server-denied
		// blocks in hopBlocked are kept.
		if (mId != lastRouteTarget) { lastRouteTarget = mId; hopAttempts.clear(); bounceCount = 0; }

		long __tBefore = System.currentTimeMillis();
		
		// A bounce is leaving mId again less than 5 s after arriving there. Two bounces in a row
		// make the next check refuse to travel until 12 s after that arrival.
		if (currentMapId != mId && lastArrivedMap == mId && lastArriveTime > 0)
		{
			if (__tBefore - lastArriveTime < 5000)
			{
				bounceCount++;
				if (bounceCount >= 2)
					System.out.println("[goMap] BOUNCE: vào map " + mId + " xong bị văng lại <5s (lần " + bounceCount + ") -> giãn nhịp remap 12s");
			}
			else
				bounceCount = 0;
		}

		if (currentMapId != mId && bounceCount >= 2 && __tBefore - lastArriveTime < 12000)
			return false;	

		short startMap = currentMapId;	
		long __tStart = System.currentTimeMillis();

		if (DebugLog2.enabled) {
			DebugLog2.logMap("GOMAP xin di " + startMap + " -> " + mId + " | " + DebugLog2.describeClient());
		}

        targetMapId = mId;
        SyncVector vPath = null;
        short previousId = startMap;
        // A start or target outside 0-159 leaves vPath null, and the method ends in the probe
        // retry and then false.
        if (previousId >= 0 && previousId < mapGraph.length && mId >= 0 && mId < mapGraph.length)
        {

        	// A start node with no outgoing links produces no path.
        	if (mapGraph[previousId].length > 0)
            {
            	MapLink odinRoute = GameCharacter.getLink(0);
            	int endId = mId;

                for (int i = 0; i < unvisited.length; i++)
                {
                    unvisited[i] = true;
                    bfsDistance[i] = -1;
                    bfsPrevious[i] = -1;
                }

                bfsDistance[previousId] = 0;

                // This is Dijkstra with unit edges. Each round scans all 160 nodes for the closest
                // unvisited node that has been reached. bfsDistance -1 means not reached yet. The
                // loop ends once endId is settled or nothing reachable is left.
                while (unvisited[endId])
                {
                    int minDistance = -1;
                    previousId = -1;
                	for (int i = 0; i < mapGraph.length; i++)
                        if (unvisited[i] && bfsDistance[i] != -1 && (bfsDistance[i] < minDistance || minDistance == -1))
                        {
                            minDistance = bfsDistance[i];
                            previousId  = (short)i;
                        }
                    // previousId is reused here as the node being expanded. -1 means the frontier
                    // is empty and endId cannot be reached.
                    if(previousId == -1) {	
	                	vPath = null;
	            		break;
                    }
                    unvisited[previousId] = false;
	                boolean fromCity = isCityNode(previousId);

                	short neighbors[] = mapGraph[previousId];
                    for (int i = 0; i < neighbors.length; i++)
                    {

                        int mapId = neighbors[i];
                        if (!unvisited[mapId]) continue;
                        if (isHopBlocked(previousId, mapId)) continue;

                        boolean mapLevelOK = true;

                        // Level preferences only apply in autoMode, outside a probe, and never to
                        // the destination itself. So a target is still reachable when only its
                        // approach is gated.
                        if (mapId != endId && !probingRoute && GameCharacter.current().autoMode)
                        {
                            int level = GameCharacter.current().level;

							if ((mapId == 1 || mapId == 27  ||  mapId == 72) &&  level < 6)
								mapLevelOK = false;
							else if ((mapId == 10 ||  mapId == 32 || mapId == 48) &&  level < 17)
								mapLevelOK = false;
							 else if (mapId == 38 &&  level < 28)
								mapLevelOK = false;
							else if (mapId == 43 &&  level < 33)
								mapLevelOK = false;	
							else if (mapId == 17 && level < 38)
								mapLevelOK = false;
							else if(mapId == 7 && level < 15) 
								mapLevelOK = false;
                        }

                        if (!mapLevelOK) continue;

						// A hop from one city hub straight to another needs level 9, unless it is
						// the destination or this is a probe.
						boolean townLevelOK = mapId == endId || probingRoute || !fromCity || !isCityNode(mapId) || GameCharacter.current().level >= 9;

                        if (townLevelOK && (bfsDistance[mapId] == -1 || bfsDistance[mapId] > bfsDistance[previousId] + 1))
                        {
                            bfsDistance[mapId] = bfsDistance[previousId] + 1;
                            bfsPrevious[mapId] = previousId;
                        }
                    }


                    // Every city node also gets an extra edge to the node named by getLink(0), as
                    // long as that hop is not blocked.
                    if(fromCity && odinRoute != null && unvisited[odinRoute.value] && !isHopBlocked(previousId, odinRoute.value) && (bfsDistance[odinRoute.value] == -1 || bfsDistance[odinRoute.value] > bfsDistance[previousId] + 1))
                    {
                        bfsDistance[odinRoute.value] = bfsDistance[previousId] + 1;
                        bfsPrevious[odinRoute.value] = previousId;
                    }

                    if (fromCity)
                    {
                        // Every city node also reaches 98 or 104 in one hop, depending on
                        // GameState.useAltRoute.
                        short mapId = (short)(GameState.useAltRoute ? 98 : 104);
                        if (!isHopBlocked(previousId, mapId))
                        {
	                        if(bfsDistance[mapId] == -1 || bfsDistance[mapId] > bfsDistance[previousId] + 1)
	                        {
	                            bfsDistance[mapId] = bfsDistance[previousId] + 1;
	                            bfsPrevious[mapId] = previousId;
	                        }
                        }
                    }

                    // With a travel pass, node 138 is one hop from every expanded node.
                    if (GameCharacter.hasTravelPass && (bfsDistance[138] == -1 ||bfsDistance[138] > bfsDistance[previousId] + 1))
                    {
                        bfsDistance[138] = bfsDistance[previousId] + 1; 
                        bfsPrevious[138] = previousId; 	
                    }
                }	

				if(unvisited[endId]) {
					vPath = null;
	            	}
				else
	            {
					// The path is built backwards from endId through bfsPrevious. Each predecessor
					// is tagged with how to reach the node after it. After the reversal, vPath
					// starts at startMap and ends with the raw endId.
					SyncVector reversed = new SyncVector();
					reversed.addElement(new Integer(endId));

					// each hop is tagged with how to leave the previous node (gate, city portal or route NPC)
					int i = endId;
					// The walk stops on reaching startMap, so the -1 in bfsPrevious[startMap] is
					// never followed. When endId equals startMap, the path holds only endId and no
					// hop runs.
					while (i != startMap) {

						int nodeId = bfsPrevious[i]; 
						if(isGateNode(nodeId)) {

							// 138 is a gate node but gets no gate tag when it is the target.
							if(isGateNode(i) && i != 138) {
								int t=1;
								if(i==10) t=1;
								else if(i==17) t=2;
								else if(i==22) t=3;
								else if(i==32) t=4;
								else if(i==38) t=5;
								else if(i==43) t=6;
								else if(i==48) t=7;
								// This tags the hop from one gate node to another. The sign bit
								// marks it as a route action, bits 24-30 hold the kind (7), bits
								// 20-23 hold the destination gate t, and the low 16 bits keep the
								// source node. Example: 10 to 17 gives 0x87000000 | 2<<20 | 10 =
								// 0x8720000A, which the travel loop decodes as kind 7, index 2,
								// extra 0.
								nodeId = nodeId | (int)0x80000000 | (int)0x07000000 | ((int)t << 20) & 0x00f00000;
	                        } else if(i==139) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x05000000 | ((int)0x02 << 20) & 0x00f00000;
	                        }
						} else if(isCityNode(nodeId)) {

							if(isCityNode(i)) {
								int t=0;
								if(i==1) t=0;
								else if(i==27) t=1;
								else if(i==72) t=2;
								nodeId = nodeId | (int)0x80000000 | (int)0x08000000 | ((int)t << 20) & 0x00f00000;
	                        } else if(odinRoute != null && i == odinRoute.value) {
	                        	// This is the hop to the linked node from
	                        	// GameCharacter.getLink(0). Its kind is 0x19, its index comes from
	                        	// GameState.routeBase, and its extra field is 3.
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x19000000 | ((int)GameState.routeBase << 20) & 0x00f00000 | 0x00030000;
	                        } else if(i==80) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x00100000 | 0x00010000;
	                        } else if(i==91) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x00200000 | 0x00010000;
	                        } else if(i==94) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x00200000 | 0x00020000;
	                        } else if(i==139) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x05000000 | ((int)0x02 << 20) & 0x00f00000;
	                        } else if(i==157) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x00200000 | 0x00060000;
	                        } else if(i==98) {
	                        	// Nodes 98, 104 and 113 share kind 0x19, with the index offset
	                        	// from routeBase by 2 or 3. 104 also sets extra 1, which tells it
	                        	// apart from 98.
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x19000000 | ((int)(GameState.routeBase+2) << 20) & 0x00f00000;
	                        } else if(i==113) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x19000000 | ((int)(GameState.routeBase+3) << 20) & 0x00f00000;
	                        } else if(i==104) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x19000000 | ((int)(GameState.routeBase+2) << 20) & 0x00f00000 | 0x00010000;
	                        } else if(i==114) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x00200000 | 0x00040000;
	                        } else if(i==125) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x00200000 | 0x00050000;
	                        } else if(i==105) {
	                        	nodeId = nodeId | (int)0x80000000 | (int)0x00200000 | 0x00030000;
	                        }
						}

						reversed.addElement(new Integer(nodeId));

						i = bfsPrevious[i];
	
					}

					vPath = new SyncVector();
					for (int k = reversed.size() - 1; k >= 0; k--) {
						vPath.addElement(reversed.elementAt(k));
					}
				}

			}

		}


		if (vPath == null)
		{
			// The first failure retries once with probingRoute set, which drops the level and city
			// filters but keeps hop blocks. The finally block clears the flag so the nested call
			// cannot probe again.
			if (!probingRoute)
			{
				System.out.println("[goMap] BFS null -> thử lại BỎ quest-gate (probe)");
				probingRoute = true;
				try { return goToMap(mId); }
				finally { probingRoute = false; }
			}
			System.out.println("Không thể chuyển map!");
			return false;
		}

        isTraveling = true;

        if (DebugLog2.enabled) {
            DebugLog2.logMap("GOMAP duong di " + formatPath(vPath) + " (" + (vPath.size() - 1) + " hop)");
        }
        try {
            int src = currentMapId;
			for(int hop = 1; hop < vPath.size() && isTraveling; hop++) {

				if (src != currentMapId)
					break;

				if (CombatController.isSafeState(GameCharacter.current())) {
					System.out.println("[goMap] Chet giua duong -> huy chuyen di, hoi sinh roi remap lai");
					isTraveling = false;
					return false;
				}

				long __hopStart = System.currentTimeMillis();
				// link is the previous path entry. Its tag, if any, says how to leave it toward
				// src. An untagged link means walking through a portal.
				int link = ((Integer)vPath.elementAt(hop-1)).intValue();
				// Entries other than the final destination may carry tag bits in their upper half,
				// so only the low 16 bits are the node id of this hop's target.
				src = ((Integer)vPath.elementAt(hop)).intValue() & 0x0000FFFF;

				int viaGate = 0;
				boolean isNPC = false;
				int gateIdx = -1;
				if(link < 0) {
					isNPC = true;
					// The kind is read as (link >> 24) & 0x7F because the arithmetic shift of a
					// negative int fills with ones. For 0x8720000A the shift gives 0xFFFFFF87, and
					// masking leaves 7. The next two fields are 4 bits each at bits 20 and 16.
					GameState.enterRoute((link >> 24) & 0x7F, (link >> 20) & 0x0000000F, (link >> 16) & 0x0000000F);
				}
				else if(link >= 134 && link <= 138 || src != 138) {
					// Nodes 0, 56 and 73 are left by talking to the first NPC on the map rather
					// than walking to a portal.
					if(link != 0 && link != 56 && link != 73) {
						int linkIdx = -1;
						// The gate index is the position of src in mapGraph[link], and walkToNode
						// uses that same index into pathNodes. So the order of every mapGraph row
						// must match the order of the portal nodes loaded for that map. Reordering
						// a row sends the character to the wrong portal.
						for (int k = 0; k < mapGraph[link].length; k++) {
							if (mapGraph[link][k] == src) {
								linkIdx = k;
								break;
							}
						}
						if (linkIdx == -1) {
							System.out.println("Không thể chuyển map!");
							return false;
						}
						viaGate = 1;
						gateIdx = linkIdx;
						if (walkToNode(linkIdx, src) == 2) {
							if (DebugLog2.enabled) DebugLog2.logMap("HOP WRONG_MAP dang o " + WorldMap.currentMapId + " (dich " + src + ") -> huy chuyen");
							isTraveling = false;
							return false;
						}
					} else {
						isNPC = true;
						if(GameState.npcs.size() == 0) { System.out.println("[goMap] vNpc rong -> huy chuyen di"); isTraveling = false; return false; }
						Npc npc = (Npc)GameState.npcs.elementAt(0);
						if (npc != null && npc.npcType != 0x0f)
            			{
                			GameCharacter.moveTo(npc.x, npc.y);
				            GameCharacter.current().targetNpc = npc;
				            PacketSender.instance().sendNpcOpen(npc.data.id);
				            PacketSender.instance().sendNpcAction((byte)0x00, npc.data.id, 0, 0);
				            PacketSender.instance().sendNpcTalk(npc.data.id, 0, 0);
            			}
					}
				}
				else {
					if(GameCharacter.current().karma > 0) {
						System.out.println("Hiếu chiến quá cao!");
						return false;
					}				
					BagSlot item = BotActions.findItem(490);
	                if(item == null) {
	                	if(GameCharacter.canUseScroll && GameCharacter.current().coins >= 10) {
	                		BotUtil.waitBriefly();
			            	waitFor(1000);
			            	return false;
	                	}
	                	System.out.println("Không đủ cổ lệnh!");
	               		return false;
		            }
	           		System.out.println("Dùng cổ lệnh");
	           		PacketSender.instance().sendUseItem(item.index);
				}
				if(DebugLog2.enabled) {
					String how = isNPC ? " [npc]" : viaGate != 0 ? " [cong idx="+gateIdx+"]" : " [colenh]";
					DebugLog2.logMap("HOP " + hop + "/" + (vPath.size() - 1) + " " + WorldMap.currentMapId + " -> " + src + how + " | " + DebugLog2.describeClient());
				}
				if(currentMapId != src) {
					long __tLoad = System.currentTimeMillis();
					waitForMapLoad();
					if(DebugLog2.enabled) DebugLog2.logMap("HOP cho map load " + (System.currentTimeMillis() - __tLoad) + "ms -> dang o map " + currentMapId);

                	if(viaGate != 0) {
	                    int i = 0;
	                    // Only portal hops are retried, up to 3 times, waiting retryDelaySeconds
	                    // once if it is set and otherwise 3 s. NPC and item hops fail on the first
	                    // miss.
	                    while(currentMapId != src && i < 3) {

							if (CombatController.isSafeState(GameCharacter.current())) {
								System.out.println("[goMap] Chet giua retry -> huy chuyen di");
								isTraveling = false;
								return false;
							}
							i++;

	                		if(Game.retryDelaySeconds > 0) { int retry = Game.retryDelaySeconds;
	                			Game.retryDelaySeconds = 0; Thread.sleep(retry * 1000L); }
	                		else Thread.sleep(3000);

	                		System.out.println("[goMap] Retry " + i + " -> map " + src);
	                		if(DebugLog2.enabled) DebugLog2.logMap("HOP RETRY " + i + "/3 -> map " + src + " | " + DebugLog2.describeClient());
							if(walkToNode(gateIdx,src) == 2) {

								if(DebugLog2.enabled) DebugLog2.logMap("HOP RETRY WRONG_MAP dang o " + WorldMap.currentMapId + " (dich " + src + ") -> huy chuyen");
								isTraveling = false;
								return false;
							}
							long __tRetry = System.currentTimeMillis();
							waitForMapLoad();
							if(DebugLog2.enabled) DebugLog2.logMap("HOP RETRY cho map load " + (System.currentTimeMillis() - __tRetry) + "ms -> dang o map " + currentMapId);

	                	}
                	}
                	if (currentMapId != src)
                	{
                		// The hop counts as refused by the server when lastServerDenyTime was set
                		// during or after this hop.
                		boolean serverDenied = lastServerDenyTime >= __hopStart;
						recordHopFailure(currentMapId, src, isNPC, serverDenied);
						System.out.println("[goMap] Hop fail " + currentMapId + " -> " + src + (serverDenied ? " (server denied)" : isNPC ? " (npc)" : " (walk)"));
						if (DebugLog2.enabled) DebugLog2.logMap("HOP FAIL " + currentMapId + " -> " + src + (serverDenied ? " (server tu choi)" : isNPC ? " (npc)" : " (walk)") + " | huy chuyen sau " + (System.currentTimeMillis() - __tStart) + "ms");
						isTraveling = false;
	            		return false;
	            	}

					if (DebugLog2.enabled) DebugLog2.logMap("HOP OK -> map " + currentMapId + " | ngu tdnm " + BotActions.navDelayMillis + "ms");
                	// Leave a pause after a successful hop before the next one starts.
                	Thread.sleep(BotActions.navDelayMillis);
				}
				else Thread.sleep(100);
            }

        }
        catch (Exception ex)
        {
           ex.printStackTrace();
            return false;
        }
        isTraveling = false;

		if (DebugLog2.enabled) DebugLog2.logMap("GOMAP xong " + startMap + " -> " + mId + " | dang o map " + currentMapId + (currentMapId == mId ? " OK" : " HONG") + " | tong " + (System.currentTimeMillis() - __tStart) + "ms");

		if (currentMapId == mId)
		{
			lastArriveTime = System.currentTimeMillis();
			lastArrivedMap = mId;
			// Reaching the target clears the walk failures so later trips start fresh. The arrival
			// time feeds the bounce check above.
			hopAttempts.clear();
			return true;
		}
		return false;

    }

    private static String formatPath(SyncVector path) {
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < path.size(); k++) {
            if (k > 0) sb.append(">");
            sb.append(((Integer) path.elementAt(k)).intValue() & 0x0000FFFF);
        }
        return sb.toString();
    }

    /**
     * Returns a Y, not an X. It checks column targetX from two rows above to four rows below and
     * returns the first row with bit 2. If none has it, or the start row already does, it returns
     * the aligned start row.
     */
    public static int findWalkableX(int targetX, int rawMapY) {

        int curY = alignToTile(rawMapY);
        if ((!hasTileFlag(targetX, curY, 2))){
	        for (int i = 0; i < 7; i++) {
	            int searchY = (curY - 48) + i * 24;
	            if (searchY <= 0 || searchY >= mapPixelHeight)
	                continue;
	            if (hasTileFlag(targetX, searchY, 2)){
	                return searchY;
	            }
	        }
        }
        return curY;
    }
    
    /**
     * The first argument is used as the x pixel. If the point 16 px above rawMapY has bit 2 or
     * 16384 set, it searches up to 9 rows upward and returns the row below the first clear one.
     * Failing that, it tries up to 4 rows downward. Otherwise rawMapY comes back unchanged.
     */
    public static int findClearY(int targetY, int rawMapY) {

        if ((getTileFlagsAt(targetY, rawMapY - 16) & 0x4002) != 0){
            int curY = alignToTile(rawMapY);
	        for (int i = 24; i < 240; i += 24) {
	            int flag = getTileFlagsAt(targetY, curY - i);
	            if (curY - i <= 0)
	                continue;
	            if ((flag & 0x4002) == 0){
	                return curY - i + 24;
	            }
	        }
	        for (int i = 24; i < 120; i += 24) {
	            int flag = getTileFlagsAt(targetY, curY + i);
	            if (curY + i >= mapPixelHeight)
	                continue;
	            if ((flag & 0x4002) == 0) {
	                return curY + i ;
	            }
	        }
	        return curY;
        }
        return rawMapY;
    }

    /**
     * Searches a 5x5 grid of rows y to y+96 and columns x-48 to x+48, nearest row first. Columns
     * within 24 px of either side edge are skipped. out gets the pixel position of the first bit 2
     * tile found.
     */
    public static boolean findNearestWalkable(int x, int rawY, int[] out) {
        int y = alignToTile(rawY); 
        if (hasTileFlag(x, y, 2)) {
            out[0] = x;
            out[1] = y;
            return true;
        }
        for (int dy = 0; dy < 5; dy++) {
            int py = y + dy * 24;
            for (int dx = 0; dx < 5; dx++) {
                int px = x - 48 + dx * 24;
                if (py >= mapPixelHeight || px <= 24 || px >= mapPixelWidth - 24)
                    continue;
                if (hasTileFlag(px, py, 2)) {
                    out[0] = px;
                    out[1] = py;
                    return true;
                }
            }
        }
        return false;
    }

    public static void loadMapData(int mapId, InputStream source) {
        try {
        	  // Ids beyond the table grow it with 10 spare slots. Read errors leave the slot as it
        	  // was.
        	  if (mapData.length <= mapId) {
                  byte[][] temp = new byte[mapId + 10][];
                  System.arraycopy(mapData, 0, temp, 0, mapData.length);
                  mapData = temp;
              }
              mapData[mapId] = new byte[source.available()];
              source.read(mapData[mapId]);
        } catch (Exception exception) {
        }
    }

    /**
     * The format is a width byte, a height byte, then width*height tile bytes in row order.
     * tileFlags is reallocated, which drops flags set for the previous map.
     */
    public static void parseMapHeader() {

        ByteArrayInputStream byteStream = new ByteArrayInputStream(mapData[currentMapId]);
        try {
            DataInputStream mapStream = new DataInputStream(byteStream);
            mapWidth = mapStream.readUnsignedByte();
            mapHeight = mapStream.readUnsignedByte();
            tileIds = new char[mapStream.available()];
            for (int i = 0; i < mapWidth * mapHeight; i++)
                tileIds[i] = (char) mapStream.readUnsignedByte();
            tileFlags = new int[tileIds.length];
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Slot 0 is left empty, so only themes 1-4 have tilesets.
     */
    public static void loadTilesetImages() {
       for (int i = 1; i < tilesetImages.length; i++) {
		  tilesetImages[i] = Game.loadImage((new StringBuffer("/t/")).append(i).append(".png").toString());
		  miniTilesetImages[i] = Game.loadImage((new StringBuffer("/t/mini_")).append(i).append(".png").toString());
		 }
    }

    /**
     * mapTheme must be 1-4 here, or the tileset becomes null.
     */
    public static void switchTileset() {
    	tileset = null;
    	System.gc();
        tileset = tilesetImages[mapTheme];
        miniTileset = miniTilesetImages[mapTheme];
    }

    /**
     * This returns after 5 s even if no map arrived, so callers must check currentMapId again. The
     * flag is set first so that wakeWaiters knows there is someone to notify.
     */
    public static void waitForMapLoad() {
        waitingForLoad = true;
        synchronized (loadLock) {
            try {
                loadLock.wait(5000);
            } catch (InterruptedException interruptedexception) {
            }
        }
    }

    public static void waitFor(long sleeptime) {
        waitingForLoad = true;
        synchronized (loadLock) {
            try {
                loadLock.wait(sleeptime);
            } catch (InterruptedException interruptedexception) {
            }
        }
    }

    public static boolean isSpecialMap() {
        return currentMapId == 111 || (currentMapId >= 120 && currentMapId <= 124) || (currentMapId >= 99 && currentMapId <= 103) || currentMapId ==149;
    }

    /**
     * Only notifies when someone registered through waitForMapLoad or waitFor, and clears the flag
     * so each wait is released once.
     */
    public static void wakeWaiters() {
        if (waitingForLoad) {
			waitingForLoad = false;
            synchronized (loadLock) {
                loadLock.notifyAll();
            }
        }
    }
}
