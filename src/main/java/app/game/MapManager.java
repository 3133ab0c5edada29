package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MapManager {

    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapType;
    public static char[] tileIds;
    public static int[] tileFlags;
    private static Image tilesImage;
    private static Image miniTilesImage;
    public static Image mapImage;
    private static Image waterTiles;
    private static Image fireTiles;
    private static Image pathTiles;
    private static Image fogImage;
    private static Image pathTilesMini;
    public static byte tileSize = 24;
    private static int tempX;
    private static int tempY;
    public static String pendingText = null;
    public static String statusText = "";
    public static byte zoneId;
    public static byte timeOfDay;
    public static byte difficulty;
    public static short mapId;
    private static int targetScrollY;
    private static int scrollY;
    private static int scrollVelY;
    private static int scrollDeltaY;
    private static int targetScrollX;
    private static int scrollX;
    private static int scrollVelX;
    private static int scrollDeltaX;
    public static int viewWidth;
    public static int viewHeight;
    public static int offsetX;
    public static int offsetY;
    public static Vector nodeList = new Vector();
    public static String[] nodeNames;
    public static SyncHashtable blockedTiles = new SyncHashtable();
    public static SyncHashtable visitedTiles = new SyncHashtable();
    private static int tileCode;
    public static int tileScale = 2;
    public static int mapReady;
    public static int lastMapId;
    public static int loadCount;
    public static int pendingCount;
    public static int targetMapId;
    public static volatile int hopVersion = 0;
    private static int[] viewColors = new int[] {5257738, 8807192};
    private static short[][] neighborMap = new short[160][];
    private static boolean[] visitedFlags = new boolean[neighborMap.length];
    private static int[] pathDistance = new int[neighborMap.length];
    private static short[] pathPrevious = new short[neighborMap.length];
    public static boolean travelling = false;
    public static boolean waitRequested = false;
    private static Object loadLock;
    private static byte[][] mapData;
    private static Image[] tileImages;
    private static Image[] miniTileImages;

    static {
        neighborMap[0] = new short[] { 27 };
        neighborMap[1] = new short[] { 2, 3, 27, 72, 91, 94, 105, 114, 125, 157, 139, 113, 80 };
        neighborMap[2] = new short[] { 6, 1 };
        neighborMap[3] = new short[] { 1, 4 };
        neighborMap[4] = new short[] { 3, 5 };
        neighborMap[5] = new short[] { 7, 4 };
        neighborMap[6] = new short[] { 7, 2, 20, 21 };
        neighborMap[7] = new short[] { 6, 5, 8 };
        neighborMap[8] = new short[] { 7, 9 };
        neighborMap[9] = new short[] { 8, 10 };
        neighborMap[10] = new short[] { 9, 11, 17, 22, 32, 38, 43, 48, 139 };
        neighborMap[11] = new short[] { 12, 10 };
        neighborMap[12] = new short[] { 11, 57 };
        neighborMap[13] = new short[] { 57, 14 };
        neighborMap[14] = new short[] { 13, 15 };
        neighborMap[15] = new short[] { 14, 16 };
        neighborMap[16] = new short[] { 15, 17 };
        neighborMap[17] = new short[] { 16, 18, 10, 22, 32, 38, 43, 48, 139 };
        neighborMap[18] = new short[] { 17, 19 };
        neighborMap[19] = new short[] { 18, 58 };
        neighborMap[20] = new short[] { 6 };
        neighborMap[21] = new short[] { 22, 6 };
        neighborMap[22] = new short[] { 23, 21, 10, 17, 32, 38, 43, 48, 139 };
        neighborMap[23] = new short[] { 22, 69, 25 };
        neighborMap[24] = new short[] { 59, 36 };
        neighborMap[25] = new short[] { 23, 26 };
        neighborMap[26] = new short[] { 27, 25 };
        neighborMap[27] = new short[] { 26, 28, 1, 72, 91, 94, 105, 114, 125, 157, 139, 113, 80 };
        neighborMap[28] = new short[] { 27, 60 };
        neighborMap[29] = new short[] { 60, 30 };
        neighborMap[30] = new short[] { 29, 31 };
        neighborMap[31] = new short[] { 32, 30 };
        neighborMap[32] = new short[] { 31, 61, 10, 17, 22, 38, 43, 48, 139 };
        neighborMap[33] = new short[] { 61, 34 };
        neighborMap[34] = new short[] { 35, 33 };
        neighborMap[35] = new short[] { 34, 66 };
        neighborMap[36] = new short[] { 37, 24 };
        neighborMap[37] = new short[] { 36 };
        neighborMap[38] = new short[] { 67, 68, 10, 17, 22, 32, 43, 48, 139 };
        neighborMap[39] = new short[] { 72, 46, 40 };
        neighborMap[40] = new short[] { 39, 65, 41 };
        neighborMap[41] = new short[] { 42, 40, 43 };
        neighborMap[42] = new short[] { 62, 41 };
        neighborMap[43] = new short[] { 41, 44, 10, 17, 22, 32, 38, 48, 139 };
        neighborMap[44] = new short[] { 43, 45 };
        neighborMap[45] = new short[] { 44, 53 };
        neighborMap[46] = new short[] { 63, 39, 47 };
        neighborMap[47] = new short[] { 46, 48 };
        neighborMap[48] = new short[] { 47, 50, 10, 17, 22, 32, 38, 43, 139 };
        neighborMap[49] = new short[] { 50, 51 };
        neighborMap[50] = new short[] { 48, 49 };
        neighborMap[51] = new short[] { 52, 49 };
        neighborMap[52] = new short[] { 51, 64 };
        neighborMap[53] = new short[] { 54, 45 };
        neighborMap[54] = new short[] { 55, 53 };
        neighborMap[55] = new short[] { 54 };
        neighborMap[56] = new short[] { 72 };
        neighborMap[57] = new short[] { 12, 13 };
        neighborMap[58] = new short[] { 19 };
        neighborMap[59] = new short[] { 68, 24 };
        neighborMap[60] = new short[] { 28, 29 };
        neighborMap[61] = new short[] { 33, 32 };
        neighborMap[62] = new short[] { 42 };
        neighborMap[63] = new short[] { 46 };
        neighborMap[64] = new short[] { 52 };
        neighborMap[65] = new short[] { 40 };
        neighborMap[66] = new short[] { 67, 35 };
        neighborMap[67] = new short[] { 66, 38 };
        neighborMap[68] = new short[] { 59, 38 };
        neighborMap[69] = new short[] { 70, 23 };
        neighborMap[70] = new short[] { 69, 71 };
        neighborMap[71] = new short[] { 72, 70 };
        neighborMap[72] = new short[] { 71, 39, 1, 27, 91, 94, 105, 114, 125, 157, 139, 113, 80 };
        neighborMap[73] = new short[] { 1 };
        neighborMap[74] = new short[] {};
        neighborMap[75] = new short[] {};
        neighborMap[76] = new short[] {};
        neighborMap[77] = new short[] {};
        neighborMap[78] = new short[] {};
        neighborMap[79] = new short[] {};
        neighborMap[80] = new short[] { 81, 82, 83 };
        neighborMap[81] = new short[] { 80, 84 };
        neighborMap[82] = new short[] { 80, 85 };
        neighborMap[83] = new short[] { 80, 86 };
        neighborMap[84] = new short[] { 81, 87 };
        neighborMap[85] = new short[] { 82, 88 };
        neighborMap[86] = new short[] { 83, 89 };
        neighborMap[87] = new short[] { 84, 90 };
        neighborMap[88] = new short[] { 85, 90 };
        neighborMap[89] = new short[] { 86, 90 };
        neighborMap[90] = new short[] {};
        neighborMap[91] = new short[] { 92 };
        neighborMap[92] = new short[] { 91, 93 };
        neighborMap[93] = new short[] { 92 };
        neighborMap[94] = new short[] { 95 };
        neighborMap[95] = new short[] { 94, 96 };
        neighborMap[96] = new short[] { 95, 97 };
        neighborMap[97] = new short[] { 96 };
        neighborMap[98] = new short[] { 99, 120 };
        neighborMap[99] = new short[] { 98, 101, 100, 102 };
        neighborMap[100] = new short[] { 99, 103 };
        neighborMap[101] = new short[] { 99, 103 };
        neighborMap[102] = new short[] { 99, 103 };
        neighborMap[103] = new short[] { 101, 102, 104, 100 };
        neighborMap[104] = new short[] { 103, 124 };
        neighborMap[105] = new short[] { 107, 106, 108 };
        neighborMap[106] = new short[] { 105, 109 };
        neighborMap[107] = new short[] { 105, 109 };
        neighborMap[108] = new short[] { 105, 109 };
        neighborMap[109] = new short[] { 106, 107, 108 };
        neighborMap[110] = new short[] {};
        neighborMap[111] = new short[] {};
        neighborMap[112] = new short[] { 113 };
        neighborMap[113] = new short[] { 112 };
        neighborMap[114] = new short[] { 115 };
        neighborMap[115] = new short[] { 114, 116 };
        neighborMap[116] = new short[] { 115 };
        neighborMap[117] = new short[] {};
        neighborMap[118] = new short[] {};
        neighborMap[119] = new short[] {};
        neighborMap[120] = new short[] { 121, 122, 123, 98 };
        neighborMap[121] = new short[] { 120, 124 };
        neighborMap[122] = new short[] { 120, 124 };
        neighborMap[123] = new short[] { 120, 124 };
        neighborMap[124] = new short[] { 123, 122, 121, 104 };
        neighborMap[125] = new short[] { 126 };
        neighborMap[126] = new short[] { 125, 127 };
        neighborMap[127] = new short[] { 126, 128 };
        neighborMap[128] = new short[] { 127 };
        neighborMap[129] = new short[] {};
        neighborMap[130] = new short[] {};
        neighborMap[131] = new short[] {};
        neighborMap[132] = new short[] {};
        neighborMap[133] = new short[] {};
        neighborMap[134] = new short[] { 138 };
        neighborMap[135] = new short[] { 138 };
        neighborMap[136] = new short[] { 138 };
        neighborMap[137] = new short[] { 138 };
        neighborMap[138] = new short[] { 134, 135, 136, 137 };
        neighborMap[139] = new short[] { 140 };
        neighborMap[140] = new short[] { 139, 141 };
        neighborMap[141] = new short[] { 140, 142 };
        neighborMap[142] = new short[] { 141, 143 };
        neighborMap[143] = new short[] { 142, 144 };
        neighborMap[144] = new short[] { 143, 145 };
        neighborMap[145] = new short[] { 144, 146 };
        neighborMap[146] = new short[] { 145, 147 };
        neighborMap[147] = new short[] { 146, 148 };
        neighborMap[148] = new short[] { 147 };
        neighborMap[149] = new short[] {};
        neighborMap[150] = new short[] {};
        neighborMap[151] = new short[] {};
        neighborMap[152] = new short[] {};
        neighborMap[153] = new short[] {};
        neighborMap[154] = new short[] {};
        neighborMap[155] = new short[] {};
        neighborMap[156] = new short[] {};
        neighborMap[157] = new short[] { 158, 159 };
        neighborMap[158] = new short[] { 157, 159 };
        neighborMap[159] = new short[] { 158, 157 };
        targetMapId = -1;
        travelling = false;
        waitRequested = false;
        loadLock = new Object();
        mapData = new byte[160][];

        for (int mapIndex = 0; mapIndex < mapData.length; mapIndex++) {
            InputStream is = null;

            try {
                is = "".getClass().getResourceAsStream(new StringBuffer("/map/").append(mapIndex).toString());
                mapData[mapIndex] = new byte[is.available()];
                is.read(mapData[mapIndex]);
                is.close();
            } catch (Exception readEx) {
                readEx.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (Exception closeEx) {
                }
            }
        }

        tileImages = new Image[5];
        miniTileImages = new Image[5];
    }

    public static void setView(int offsetX, int offsetY, int viewWidth, int viewHeight) {
        MapManager.viewWidth = viewWidth;
        MapManager.viewHeight = viewHeight;
        MapManager.offsetX = offsetX;
        MapManager.offsetY = offsetY;
    }

    public static void updateCamera() {
        targetScrollX = PlayerState.current().x / 12;
        targetScrollY = PlayerState.current().y / 12;
        if (targetScrollX > mapWidth * tileScale - viewWidth / 2) {
            targetScrollX = mapWidth * tileScale - viewWidth;
        } else if (targetScrollX < viewWidth / 2) {
            targetScrollX = 0;
        } else {
            targetScrollX -= viewWidth / 2;
        }

        if (targetScrollY < viewHeight / 2) {
            targetScrollY = 0;
        } else {
            targetScrollY -= viewHeight / 2;
        }

        if (targetScrollY > mapHeight * tileScale - viewHeight) {
            targetScrollY = mapHeight * tileScale - viewHeight;
        }
    }

    public static void smoothCamera() {
        if ((mapWidth * tileScale >= viewWidth) || (mapHeight * tileScale >= viewHeight)) {
            if (scrollY != targetScrollY) {
                scrollDeltaY = targetScrollY - scrollY << 2;
                scrollVelY += scrollDeltaY;
                scrollY += scrollVelY >> 4;
                scrollVelY &= 15;
            }

            if (scrollX != targetScrollX) {
                scrollDeltaX = targetScrollX - scrollX << 2;
                scrollVelX += scrollDeltaX;
                scrollX += scrollVelX >> 4;
                scrollVelX &= 15;
            }
        }
    }

    public static void releaseMapImage() {
        tilesImage = null;
        System.gc();
    }

    public static final void loadOverlayImages() {
        if (fogImage == null) {
            fogImage = GameCanvas.loadImage("/t/uwt.png");
        }

        if (waterTiles == null) {
            waterTiles = GameCanvas.loadImage("/t/wtf.png");
        }

        if (fireTiles == null) {
            fireTiles = GameCanvas.loadImage("/t/twtf.png");
        }

        if (pathTiles == null) {
            pathTiles = GameCanvas.loadImage("/t/wts.png");
        }

        if (pathTilesMini == null) {
            pathTilesMini = GameCanvas.loadImage("/t/wts1.png");
        }

        System.gc();
    }

    public static void buildMapLayers(int layerIndex) {
        mapPixelHeight = mapHeight * tileSize;
        mapPixelWidth = mapWidth * tileSize;

        try {
            for (int tileIndex = 0; tileIndex < mapWidth * mapHeight; tileIndex++) {

                if (blockedTiles != null && blockedTiles.getValue(String.valueOf(tileIndex)) != null) {
                    tileFlags[tileIndex] |= 2;
                }

                if (layerIndex == 4) {
                    if (tileIds[tileIndex] == 1
                            || tileIds[tileIndex] == 2
                            || tileIds[tileIndex] == 3
                            || tileIds[tileIndex] == 4
                            || tileIds[tileIndex] == 5
                            || tileIds[tileIndex] == 6
                            || tileIds[tileIndex] == 9
                            || tileIds[tileIndex] == 10
                            || tileIds[tileIndex] == 79
                            || tileIds[tileIndex] == 80
                            || tileIds[tileIndex] == 13
                            || tileIds[tileIndex] == 14
                            || tileIds[tileIndex] == 43
                            || tileIds[tileIndex] == 44
                            || tileIds[tileIndex] == 45
                            || tileIds[tileIndex] == 50) {
                        tileFlags[tileIndex] |= 2;
                    }

                    if (tileIds[tileIndex] == 9 || tileIds[tileIndex] == 11) {
                        tileFlags[tileIndex] |= 4;
                    }

                    if (tileIds[tileIndex] == 10 || tileIds[tileIndex] == 12) {
                        tileFlags[tileIndex] |= 8;
                    }

                    if (tileIds[tileIndex] == 13 || tileIds[tileIndex] == 14) {
                        tileFlags[tileIndex] |= 1024;
                    }

                    if (tileIds[tileIndex] == 76 || tileIds[tileIndex] == 77) {
                        tileFlags[tileIndex] |= 64;
                        if (tileIds[tileIndex] == 78) {
                            tileFlags[tileIndex] |= 4096;
                        }
                    }
                }

                if (layerIndex == 1) {
                    if (tileIds[tileIndex] == 22) {
                        tileCode = tileIds[tileIndex] - 1;
                    }

                    if (tileIds[tileIndex] == 1
                            || tileIds[tileIndex] == 2
                            || tileIds[tileIndex] == 3
                            || tileIds[tileIndex] == 4
                            || tileIds[tileIndex] == 5
                            || tileIds[tileIndex] == 6
                            || tileIds[tileIndex] == 7
                            || tileIds[tileIndex] == 36
                            || tileIds[tileIndex] == 37
                            || tileIds[tileIndex] == 54
                            || tileIds[tileIndex] == 91
                            || tileIds[tileIndex] == 92
                            || tileIds[tileIndex] == 93
                            || tileIds[tileIndex] == 94
                            || tileIds[tileIndex] == 73
                            || tileIds[tileIndex] == 74
                            || tileIds[tileIndex] == 97
                            || tileIds[tileIndex] == 98
                            || tileIds[tileIndex] == 116
                            || tileIds[tileIndex] == 117
                            || tileIds[tileIndex] == 118
                            || tileIds[tileIndex] == 120
                            || tileIds[tileIndex] == 61) {
                        tileFlags[tileIndex] |= 2;
                    }

                    if (tileIds[tileIndex] == 2
                            || tileIds[tileIndex] == 3
                            || tileIds[tileIndex] == 4
                            || tileIds[tileIndex] == 5
                            || tileIds[tileIndex] == 6
                            || tileIds[tileIndex] == 20
                            || tileIds[tileIndex] == 21
                            || tileIds[tileIndex] == 22
                            || tileIds[tileIndex] == 23
                            || tileIds[tileIndex] == 36
                            || tileIds[tileIndex] == 37
                            || tileIds[tileIndex] == 38
                            || tileIds[tileIndex] == 39
                            || tileIds[tileIndex] == 61) {
                        tileFlags[tileIndex] |= 4096;
                    }

                    if (tileIds[tileIndex] == 8
                            || tileIds[tileIndex] == 9
                            || tileIds[tileIndex] == 10
                            || tileIds[tileIndex] == 12
                            || tileIds[tileIndex] == 13
                            || tileIds[tileIndex] == 14
                            || tileIds[tileIndex] == 30) {
                        tileFlags[tileIndex] |= 16;
                    }

                    if (tileIds[tileIndex] == 17) {
                        tileFlags[tileIndex] |= 32;
                    }

                    if (tileIds[tileIndex] == 18) {
                        tileFlags[tileIndex] |= 128;
                    }

                    if (tileIds[tileIndex] == 37 || tileIds[tileIndex] == 38 || tileIds[tileIndex] == 61) {
                        tileFlags[tileIndex] |= 4;
                    }

                    if (tileIds[tileIndex] == 36 || tileIds[tileIndex] == 39 || tileIds[tileIndex] == 61) {
                        tileFlags[tileIndex] |= 8;
                    }

                    if (tileIds[tileIndex] == 19) {
                        tileFlags[tileIndex] |= 64;
                        if ((tileFlags[tileIndex - mapWidth] & 4096) == 4096) {
                            tileFlags[tileIndex] |= 4096;
                        }
                    }

                    if (tileIds[tileIndex] == 35) {
                        tileFlags[tileIndex] |= 2048;
                    }

                    if (tileIds[tileIndex] == 7) {
                        tileFlags[tileIndex] |= 1024;
                    }

                    if (tileIds[tileIndex] == 32 || tileIds[tileIndex] == 33 || tileIds[tileIndex] == 34) {
                        tileFlags[tileIndex] |= 256;
                    }
                }

                if (layerIndex == 2) {
                    if (tileIds[tileIndex] == 22 || tileIds[tileIndex] == 103 || tileIds[tileIndex] == 111) {
                        tileCode = tileIds[tileIndex] - 1;
                    }

                    if (tileIds[tileIndex] == 1
                            || tileIds[tileIndex] == 2
                            || tileIds[tileIndex] == 3
                            || tileIds[tileIndex] == 4
                            || tileIds[tileIndex] == 5
                            || tileIds[tileIndex] == 6
                            || tileIds[tileIndex] == 7
                            || tileIds[tileIndex] == 36
                            || tileIds[tileIndex] == 37
                            || tileIds[tileIndex] == 54
                            || tileIds[tileIndex] == 61
                            || tileIds[tileIndex] == 73
                            || tileIds[tileIndex] == 76
                            || tileIds[tileIndex] == 77
                            || tileIds[tileIndex] == 78
                            || tileIds[tileIndex] == 79
                            || tileIds[tileIndex] == 82
                            || tileIds[tileIndex] == 83
                            || tileIds[tileIndex] == 98
                            || tileIds[tileIndex] == 99
                            || tileIds[tileIndex] == 100
                            || tileIds[tileIndex] == 102
                            || tileIds[tileIndex] == 103
                            || tileIds[tileIndex] == 108
                            || tileIds[tileIndex] == 109
                            || tileIds[tileIndex] == 110
                            || tileIds[tileIndex] == 112
                            || tileIds[tileIndex] == 113
                            || tileIds[tileIndex] == 116
                            || tileIds[tileIndex] == 117
                            || tileIds[tileIndex] == 125
                            || tileIds[tileIndex] == 126
                            || tileIds[tileIndex] == 127
                            || tileIds[tileIndex] == 129
                            || tileIds[tileIndex] == 130) {
                        tileFlags[tileIndex] |= 2;
                    }

                    if (tileIds[tileIndex] == 1
                            || tileIds[tileIndex] == 3
                            || tileIds[tileIndex] == 4
                            || tileIds[tileIndex] == 5
                            || tileIds[tileIndex] == 6
                            || tileIds[tileIndex] == 20
                            || tileIds[tileIndex] == 21
                            || tileIds[tileIndex] == 22
                            || tileIds[tileIndex] == 23
                            || tileIds[tileIndex] == 36
                            || tileIds[tileIndex] == 37
                            || tileIds[tileIndex] == 38
                            || tileIds[tileIndex] == 39
                            || tileIds[tileIndex] == 55
                            || tileIds[tileIndex] == 109
                            || tileIds[tileIndex] == 111
                            || tileIds[tileIndex] == 112
                            || tileIds[tileIndex] == 113
                            || tileIds[tileIndex] == 114
                            || tileIds[tileIndex] == 115
                            || tileIds[tileIndex] == 116
                            || tileIds[tileIndex] == 127
                            || tileIds[tileIndex] == 129
                            || tileIds[tileIndex] == 130) {
                        tileFlags[tileIndex] |= 4096;
                    }

                    if (tileIds[tileIndex] == 8
                            || tileIds[tileIndex] == 9
                            || tileIds[tileIndex] == 10
                            || tileIds[tileIndex] == 12
                            || tileIds[tileIndex] == 13
                            || tileIds[tileIndex] == 14
                            || tileIds[tileIndex] == 30
                            || tileIds[tileIndex] == 135) {
                        tileFlags[tileIndex] |= 16;
                    }

                    if (tileIds[tileIndex] == 17) {
                        tileFlags[tileIndex] |= 32;
                    }

                    if (tileIds[tileIndex] == 18) {
                        tileFlags[tileIndex] |= 128;
                    }

                    if (tileIds[tileIndex] == 61
                            || tileIds[tileIndex] == 37
                            || tileIds[tileIndex] == 38
                            || tileIds[tileIndex] == 127
                            || tileIds[tileIndex] == 130
                            || tileIds[tileIndex] == 131) {
                        tileFlags[tileIndex] |= 4;
                    }

                    if (tileIds[tileIndex] == 61
                            || tileIds[tileIndex] == 36
                            || tileIds[tileIndex] == 39
                            || tileIds[tileIndex] == 127
                            || tileIds[tileIndex] == 129
                            || tileIds[tileIndex] == 132) {
                        tileFlags[tileIndex] |= 8;
                    }

                    if (tileIds[tileIndex] == 19) {
                        tileFlags[tileIndex] |= 64;
                        if ((tileFlags[tileIndex - mapWidth] & 4096) == 4096) {
                            tileFlags[tileIndex] |= 4096;
                        }
                    }

                    if (tileIds[tileIndex] == 134) {
                        tileFlags[tileIndex] |= 64;
                        if ((tileFlags[tileIndex - mapWidth] & 4096) == 4096) {
                            tileFlags[tileIndex] |= 4096;
                        }
                    }

                    if (tileIds[tileIndex] == 35) {
                        tileFlags[tileIndex] |= 2048;
                    }

                    if (tileIds[tileIndex] == 7) {
                        tileFlags[tileIndex] |= 1024;
                    }

                    if (tileIds[tileIndex] == 32 || tileIds[tileIndex] == 33 || tileIds[tileIndex] == 34) {
                        tileFlags[tileIndex] |= 256;
                    }

                    if (tileIds[tileIndex] == 61 || tileIds[tileIndex] == 127) {
                        tileFlags[tileIndex] |= 8192;
                    }
                }

                if (layerIndex == 3) {
                    if (tileIds[tileIndex] == 12 || tileIds[tileIndex] == 51 || tileIds[tileIndex] == 88 || tileIds[tileIndex] == 116 || tileIds[tileIndex] == 128) {
                        tileCode = tileIds[tileIndex] - 1;
                    }

                    if (tileIds[tileIndex] == 109 || tileIds[tileIndex] == 110) {
                        tileCode = tileIds[tileIndex];
                    }

                    if (tileIds[tileIndex] == 1
                            || tileIds[tileIndex] == 2
                            || tileIds[tileIndex] == 3
                            || tileIds[tileIndex] == 4
                            || tileIds[tileIndex] == 5
                            || tileIds[tileIndex] == 6
                            || tileIds[tileIndex] == 7
                            || tileIds[tileIndex] == 11
                            || tileIds[tileIndex] == 14
                            || tileIds[tileIndex] == 17
                            || tileIds[tileIndex] == 43
                            || tileIds[tileIndex] == 51
                            || tileIds[tileIndex] == 63
                            || tileIds[tileIndex] == 65
                            || tileIds[tileIndex] == 67
                            || tileIds[tileIndex] == 68
                            || tileIds[tileIndex] == 71
                            || tileIds[tileIndex] == 72
                            || tileIds[tileIndex] == 83
                            || tileIds[tileIndex] == 84
                            || tileIds[tileIndex] == 85
                            || tileIds[tileIndex] == 87
                            || tileIds[tileIndex] == 91
                            || tileIds[tileIndex] == 94
                            || tileIds[tileIndex] == 97
                            || tileIds[tileIndex] == 98
                            || tileIds[tileIndex] == 106
                            || tileIds[tileIndex] == 107
                            || tileIds[tileIndex] == 111
                            || tileIds[tileIndex] == 113
                            || tileIds[tileIndex] == 117
                            || tileIds[tileIndex] == 118
                            || tileIds[tileIndex] == 119
                            || tileIds[tileIndex] == 125
                            || tileIds[tileIndex] == 126
                            || tileIds[tileIndex] == 129
                            || tileIds[tileIndex] == 130
                            || tileIds[tileIndex] == 131
                            || tileIds[tileIndex] == 133
                            || tileIds[tileIndex] == 136
                            || tileIds[tileIndex] == 138
                            || tileIds[tileIndex] == 139
                            || tileIds[tileIndex] == 142) {
                        tileFlags[tileIndex] |= 2;
                    }

                    if (tileIds[tileIndex] == 124
                            || tileIds[tileIndex] == 116
                            || tileIds[tileIndex] == 123
                            || tileIds[tileIndex] == 44
                            || tileIds[tileIndex] == 12
                            || tileIds[tileIndex] == 15
                            || tileIds[tileIndex] == 16
                            || tileIds[tileIndex] == 45
                            || tileIds[tileIndex] == 10
                            || tileIds[tileIndex] == 9) {
                        tileFlags[tileIndex] |= 4096;
                    }

                    if (tileIds[tileIndex] == 23) {
                        tileFlags[tileIndex] |= 32;
                    }

                    if (tileIds[tileIndex] == 24) {
                        tileFlags[tileIndex] |= 128;
                    }

                    if (tileIds[tileIndex] == 6
                            || tileIds[tileIndex] == 15
                            || tileIds[tileIndex] == 51
                            || tileIds[tileIndex] == 95
                            || tileIds[tileIndex] == 97
                            || tileIds[tileIndex] == 106
                            || tileIds[tileIndex] == 111
                            || tileIds[tileIndex] == 123
                            || tileIds[tileIndex] == 125
                            || tileIds[tileIndex] == 138
                            || tileIds[tileIndex] == 140) {
                        tileFlags[tileIndex] |= 4;
                    }

                    if (tileIds[tileIndex] == 7
                            || tileIds[tileIndex] == 16
                            || tileIds[tileIndex] == 51
                            || tileIds[tileIndex] == 96
                            || tileIds[tileIndex] == 98
                            || tileIds[tileIndex] == 107
                            || tileIds[tileIndex] == 111
                            || tileIds[tileIndex] == 124
                            || tileIds[tileIndex] == 126
                            || tileIds[tileIndex] == 139
                            || tileIds[tileIndex] == 141) {
                        tileFlags[tileIndex] |= 8;
                    }

                    if (tileIds[tileIndex] == 25) {
                        tileFlags[tileIndex] |= 64;
                        if ((tileFlags[tileIndex - mapWidth] & 4096) == 4096) {
                            tileFlags[tileIndex] |= 4096;
                        }
                    }

                    if (tileIds[tileIndex] == 34) {
                        tileFlags[tileIndex] |= 2048;
                    }

                    if (tileIds[tileIndex] == 17) {
                        tileFlags[tileIndex] |= 1024;
                    }

                    if (tileIds[tileIndex] == 33 || tileIds[tileIndex] == 103 || tileIds[tileIndex] == 104 || tileIds[tileIndex] == 105 || tileIds[tileIndex] == 26 || tileIds[tileIndex] == 33) {
                        tileFlags[tileIndex] |= 256;
                    }

                    if (tileIds[tileIndex] == 51 || tileIds[tileIndex] == 111 || tileIds[tileIndex] == 68) {
                        tileFlags[tileIndex] |= 8192;
                    }

                    if (tileIds[tileIndex] == 82 || tileIds[tileIndex] == 110 || tileIds[tileIndex] == 143) {
                        tileFlags[tileIndex] |= 16384;
                    }

                    if (tileIds[tileIndex] == 113) {
                        tileFlags[tileIndex] |= 65536;
                    }

                    if (tileIds[tileIndex] == 142) {
                        tileFlags[tileIndex] |= 0x8000;
                    }

                    if (tileIds[tileIndex] == 40 || tileIds[tileIndex] == 41) {
                        tileFlags[tileIndex] |= 131072;
                    }

                    if (tileIds[tileIndex] == 110) {
                        tileFlags[tileIndex] |= 262144;
                    }

                    if (tileIds[tileIndex] == 143) {
                        tileFlags[tileIndex] |= 0x80000;
                    }
                }
            }

            mapImage = Image.createImage(mapWidth * tileScale * GraphicsCanvas.scale, mapHeight * tileScale * GraphicsCanvas.scale);
            GraphicsCanvas g = new GraphicsCanvas(mapImage.getGraphics());
            g.setColor(0);
            g.fillRect(0, 0, mapWidth * tileScale, mapHeight * tileScale);

            for (int colIndex = 0; colIndex < mapWidth; colIndex++) {
                for (int rowIndex = 0; rowIndex < mapHeight; rowIndex++) {
                    int tileIdx = tileIds[rowIndex * mapWidth + colIndex] - 1;
                    if (tileIdx != -1) {
                        g.drawRegion(miniTilesImage, 0, tileIdx * tileScale, tileScale, tileScale, 0, colIndex * tileScale, rowIndex * tileScale, 0);
                    }
                }
            }

            if (GameCanvas.paused) {
                return;
            }

            if (mapId == 0
                    || mapId <= 4
                    || mapId >= 16 && mapId <= 18
                    || mapId >= 24 && mapId <= 27
                    || mapId == 22
                    || mapId == 33
                    || mapId == 34
                    || mapId == 38
                    || mapId == 57
                    || mapId == 58
                    || mapId == 60
                    || mapId == 68
                    || mapId >= 70 && mapId <= 75
                    || mapId == 81) {
                EffectBase.effects.addElement(new ParticleEffect((byte)1, true, 10));
            }

            if (mapId >= 39 && mapId <= 44 || mapId >= 46 && mapId <= 48 || mapId == 56 || mapId >= 62 && mapId <= 65) {
                EffectBase.effects.addElement(new ParticleEffect((byte)3, true, TrigMath.randomRange(150, 200)));
            }
        } catch (Exception loadEx) {
            System.out.println("Error Load Map");
            loadEx.printStackTrace();
            GameMidlet.instance.notifyDestroyed();
        }
    }

    public static final void drawTerrain(GraphicsCanvas canvas) {
        for (int col = ActorList.viewLeft; col < ActorList.viewRight; col++) {
            for (int row = ActorList.viewTop; row < ActorList.viewBottom; row++) {
                int tile = tileIds[row * mapWidth + col] - 1;
                if ((tileFlagsAt(col, row) & 256) == 256) {
                    continue;
                }

                if (mapType == 4 && (tileFlagsAt(col, row) & 64) == 64) {
                    tile = tileIds[(row - 1) * mapWidth + col] - 1;
                    if (tile == 15) {
                        canvas.drawRegion(tilesImage, 0, 17 * tileSize, 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if (tile == 5) {
                        canvas.drawRegion(tilesImage, 0, 7 * tileSize, 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if (tile == 18 || tile == 22 || tile == 15) {
                        canvas.drawRegion(tilesImage, 0, 17 * tileSize, 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if (tile == 44 || tile == 52 || tile == 51) {
                        canvas.drawRegion(tilesImage, 0, 56 * tileSize, 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if (tile == 24 || tile == 23 || tile == 20 || tile == 21 || tile == 19 || tile == 12 || tile == 13) {
                        continue;
                    }

                    if (tile != -1) {
                        canvas.drawRegion(tilesImage, 0, tile * tileSize, 24, 24, 0, col * tileSize, row * tileSize, 0);
                    } else if (tile == -1) {
                        continue;
                    }
                }

                if (mapType == 1) {
                    if ((tileFlagsAt(col, row) & 32) == 32) {
                        canvas.drawRegion(waterTiles, 0, 24 * (GameCanvas.frame % 4), 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if ((tileFlagsAt(col, row) & 64) == 64 || (tileFlagsAt(col, row) & 2048) == 2048) {
                        if ((tileFlagsAt(col, row - 1) & 32) == 32) {
                            canvas.drawRegion(waterTiles, 0, 24 * (GameCanvas.frame % 4), 24, 24, 0, col * tileSize, row * tileSize, 0);
                            continue;
                        }

                        if ((tileFlagsAt(col, row - 1) & 4096) == 4096) {
                            canvas.drawRegion(tilesImage, 0, 504, 24, 24, 0, col * tileSize, row * tileSize, 0);
                            continue;
                        }
                    }
                }

                if (mapType == 2) {
                    if ((tileFlagsAt(col, row) & 32) == 32) {
                        canvas.drawRegion(waterTiles, 0, 24 * (GameCanvas.frame % 8 >> 1), 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if (tile == 17) {
                        canvas.drawRegion(fireTiles, 0, 24 * (GameCanvas.frame % 8 >> 1), 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if (tile == 133) {
                        canvas.drawRegion(tilesImage, 0, 132 * tileSize, 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if ((tileFlagsAt(col, row) & 64) == 64 || (tileFlagsAt(col, row) & 2048) == 2048) {
                        if ((tileFlagsAt(col, row - 1) & 32) == 32) {
                            canvas.drawRegion(waterTiles, 0, 24 * (GameCanvas.frame % 4), 24, 24, 0, col * tileSize, row * tileSize, 0);
                            continue;
                        }

                        if ((tileFlagsAt(col, row - 1) & 4096) == 4096) {
                            int aboveTile = tileIdAt(col, row - 1);
                            int sourceTile;
                            if (aboveTile == 55) {
                                sourceTile = 54;
                            } else if (aboveTile != 19 && aboveTile != 35) {
                                if (aboveTile < 40) {
                                    sourceTile = 21;
                                } else {
                                    sourceTile = 110;
                                }
                            } else if ((sourceTile = tileIdAt(col, row - 2)) == 55) {
                                sourceTile = 54;
                            } else if (sourceTile < 40) {
                                sourceTile = 21;
                            }

                            canvas.drawRegion(tilesImage, 0, sourceTile * 24, 24, 24, 0, col * tileSize, row * tileSize, 0);
                            continue;
                        }
                    }
                }

                if (mapType == 3) {
                    if ((tileFlagsAt(col, row) & 32) == 32) {
                        canvas.drawRegion(waterTiles, 0, 24 * (GameCanvas.frame % 8 >> 1), 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if (tile == 23) {
                        canvas.drawRegion(fireTiles, 0, 24 * (GameCanvas.frame % 8 >> 1), 24, 24, 0, col * tileSize, row * tileSize, 0);
                        continue;
                    }

                    if ((tileFlagsAt(col, row) & 64) == 64 || (tileFlagsAt(col, row) & 2048) == 2048) {
                        if ((tileFlagsAt(col, row - 1) & 32) == 32) {
                            canvas.drawRegion(waterTiles, 0, 24 * (GameCanvas.frame % 4), 24, 24, 0, col * tileSize, row * tileSize, 0);
                            continue;
                        }

                        if ((tileFlagsAt(col, row - 1) & 4096) == 4096) {
                            int aboveTile = tileIdAt(col, row - 1);
                            if (aboveTile == 25) {
                                aboveTile = tileIdAt(col, row - 2);
                            }

                            if (aboveTile == 45) {
                                aboveTile = 44;
                            }

                            canvas.drawRegion(tilesImage, 0, (aboveTile - 1) * 24, 24, 24, 0, col * tileSize, row * tileSize, 0);
                            continue;
                        }
                    }
                }

                if ((tileFlagsAt(col, row) & 16) == 16) {
                    tempX = col * tileSize - ActorList.cameraX - ActorList.cameraPad;
                    tempY = (tileSize - 2) * tempX / tileSize + ActorList.cameraPad;
                    canvas.drawRegion(tilesImage, 0, tile * tileSize, 24, 24, 0, tempY + ActorList.cameraX, row * tileSize, 0);
                } else if ((tileFlagsAt(col, row) & 512) == 512) {
                    if (tile != -1) {
                        canvas.drawRegion(tilesImage, 0, tile * tileSize, 24, 1, 0, col * tileSize, row * tileSize, 0);
                        canvas.drawRegion(tilesImage, 0, tile * tileSize, 24, 24, 0, col * tileSize, row * tileSize + 1, 0);
                    }
                } else if (tile != -1) {
                    canvas.drawRegion(tilesImage, 0, tile * tileSize, 24, 24, 0, col * tileSize, row * tileSize, 0);
                }
            }
        }
    }

    public static final void drawMinimap(GraphicsCanvas canvas) {
        if (GameCanvas.screenHeight > 176) {
            TrigMath.resetOrigin(canvas);
            canvas.translate(offsetX + 1, offsetY + 2);
            canvas.setColor(0);
            canvas.fillRect(-2, -2, viewWidth + 2, viewHeight);
            canvas.drawRect(-2, -2, viewWidth + 4, viewHeight + 4);

            for (int color = 0; color < 2; color++) {
                canvas.setColor(viewColors[color]);
                canvas.drawBorder(color - 2, color - 2, viewWidth + 2 - (color << 1), viewHeight - (color << 1));
            }

            canvas.drawRect(0, 0, viewWidth - 2, viewHeight - 3);
            if (GraphicsCanvas.imageWidth(mapImage) > viewWidth || GraphicsCanvas.imageHeight(mapImage) > viewHeight) {
                canvas.translate(-scrollX, -scrollY);
            }

            canvas.drawImage(mapImage, 0, 0, 0);

            for (int mobIndex = 0; mobIndex < CombatBot.attackQueue.size(); mobIndex++) {
                BuffState monster;
                int mobX = (monster = (BuffState)CombatBot.attackQueue.elementAt(mobIndex)).x / 12;
                int mobY = monster.y / 12;
                if (mobX < scrollX) mobX = scrollX;
                if (mobY < scrollY) mobY = scrollY;
                if (mobX > scrollX + viewWidth) mobX = scrollX + viewWidth;
                if (mobY > scrollY + viewHeight) mobY = scrollY + viewHeight;

                if (GameCanvas.frame % 10 < 8) {
                    canvas.setColor(16777215);
                    canvas.fillRect(mobX - 2, mobY - 2, 5, 5);
                    canvas.setColor(monster.kind == 1 ? 255 : (monster.kind == 2 ? 16711935 : 65535));
                    canvas.fillRect(mobX - 1, mobY - 1, 3, 3);
                }
            }

            int playerX = PlayerState.current().x / 12;
            int playerY = PlayerState.current().y / 12;
            canvas.setColor(16777215);
            canvas.fillRect(playerX - 2, playerY - 2, 5, 5);
            canvas.setColor(16711680);
            canvas.fillRect(playerX - 1, playerY - 1, 3, 3);
            int spawnIndex;
            int spawnX;
            int spawnY;
            if (GameClient.showSpawns) {
                for (spawnIndex = 0; spawnIndex < GameClient.monsterXs[mapId].size(); spawnIndex++) {
                    spawnX = ((Integer)GameClient.monsterXs[mapId].elementAt(spawnIndex)).intValue() / 12;
                    spawnY = ((Integer)GameClient.monsterYs[mapId].elementAt(spawnIndex)).intValue() / 12;
                    if (GameClient.listIndex == spawnIndex) {
                        canvas.setColor(16777215);
                        canvas.fillRect(spawnX - 2, spawnY - 2, 5, 5);
                    }

                    canvas.setColor(16777215);
                    canvas.fillRect(spawnX - 1, spawnY - 1, 3, 3);
                }
            }

            for (spawnIndex = 0; spawnIndex < ActorList.party.size(); spawnIndex++) {
                PartyMember member;
                if ((member = (PartyMember)ActorList.party.elementAt(spawnIndex)).player != null && member.player != PlayerState.current()) {
                    spawnX = member.player.x / 12;
                    spawnY = member.player.y / 12;
                    if (spawnX < scrollX) spawnX = scrollX;
                    if (spawnY < scrollY) spawnY = scrollY;
                    if (spawnX > scrollX + viewWidth) spawnX = scrollX + viewWidth;
                    if (spawnY > scrollY + viewHeight) spawnY = scrollY + viewHeight;

                    if (GameCanvas.frame % 10 < 8) {
                        canvas.setColor(16777215);
                        canvas.fillRect(spawnX - 2, spawnY - 2, 5, 5);
                        canvas.setColor(65280);
                        canvas.fillRect(spawnX - 1, spawnY - 1, 3, 3);
                    }
                }
            }

            TrigMath.resetOrigin(canvas);
            if (GameCanvas.showMinimap) {
                canvas.drawImage(ActorList.minimapImage, offsetX - 1, offsetY, 0);
            }
        }
    }

    public static final void drawOverlay(GraphicsCanvas canvas) {
        if (!GameCanvas.paused) {
            Object punchColor = null;

            for (int col = ActorList.viewLeft; col < ActorList.viewRight; col++) {
                for (int row = ActorList.viewTop; row < ActorList.viewBottom; row++) {
                    Image pathImg;
                    if (mapType == 4) {
                        pathImg = pathTilesMini;
                    } else {
                        pathImg = pathTiles;
                    }

                    if ((tileFlagsAt(col, row) & 2048) == 2048) {
                        canvas.drawImage(fogImage, col * tileSize, row * tileSize, 0);
                    }

                    if ((tileFlagsAt(col, row) & 64) == 64) {
                        canvas.drawRegion(pathImg, 0, (GameCanvas.frame % 8 >> 2) * 24, 24, 24, 0, col * tileSize, row * tileSize, 0);
                    }

                    if ((tileFlagsAt(col, row) & 256) == 256) {
                        canvas.drawRegion(tilesImage, 0, (tileIds[row * mapWidth + col] - 1) * tileSize, 24, 24, 0, col * tileSize, row * tileSize, 0);
                    }
                }
            }

            if (mapType != 4
                    && GameCanvas.showMinimap
                    && GameCanvas.showOverlay
                    && ActorList.viewBottom >= mapHeight - 2) {
                for (int col = ActorList.viewLeft; col < ActorList.viewRight; col++) {
                    int row = mapHeight - 2;
                    int tile = tileIds[row * mapWidth + col] - 1;
                    if ((tileFlagsAt(col, row) & 32) == 32) {
                        for (int k = 1; k <= 4; k++) {
                            canvas.drawRegion(waterTiles, 0, 24 * (GameCanvas.frame % 4), 24, 24, 0, col * tileSize, (row + k) * tileSize, 0);
                        }

                        continue;
                    }

                    if (mapId == 64) {
                        tileCode = 115;
                    }

                    if ((tileFlagsAt(col, row) & 2) == 2 || (tileFlagsAt(col, row) & 64) == 64) {
                        tile = tileCode;
                    }

                    if (tile >= 0) {
                        for (int k = 1; k <= 4; k++) {
                            canvas.drawRegion(tilesImage, 0, tile * tileSize, 24, 24, 0, col * tileSize, (row + k) * tileSize, 0);
                        }
                    }
                }
            }
        }
    }

    private static int tileIdAt(int col, int row) {
        try {
            return tileIds[row * mapWidth + col];
        } catch (Exception ex) {
            return 1000;
        }
    }

    private static int tileFlagsAt(int col, int row) {
        try {
            return tileFlags[row * mapWidth + col];
        } catch (Exception ex) {
            return 1000;
        }
    }

    public static final int flagsAt(int x, int y) {
        try {
            return tileFlags[y / tileSize * mapWidth + x / tileSize];
        } catch (Exception ex) {
            return 1000;
        }
    }

    public static final boolean hasFlagAt(int x, int y, int flag) {
        try {
            return (tileFlags[y / tileSize * mapWidth + x / tileSize] & flag) == flag;
        } catch (Exception ex) {
            return false;
        }
    }

    public static final void markBlocked(int x, int y, int flag) {
        tileFlags[y / tileSize * mapWidth + x / tileSize] |= 512;
    }

    public static final void clearBlocked(int x, int y, int flag) {
        tileFlags[y / tileSize * mapWidth + x / tileSize] &= -513;
    }

    public static final int snapToTile(int coord) {
        return coord / tileSize * tileSize;
    }

    public static final int snapToGrid(int coord) {
        return coord / tileSize * tileSize;
    }

    public static void updateAmbient() {
        if (GameCanvas.frame % 700 == 0
                && mapId != 0
                && mapId > 4
                && (mapId < 16 || mapId > 18)
                && (mapId < 24 || mapId > 27)
                && mapId != 22
                && mapId != 33
                && mapId != 34
                && mapId != 38
                && mapId != 57
                && mapId != 58
                && mapId != 60
                && mapId != 68
                && (mapId < 70 || mapId > 75)
                && mapId != 81) {
            if ((mapId < 39 || mapId > 44) && (mapId < 46 || mapId > 48) && mapId != 56 && (mapId < 62 || mapId > 65)) {
                if (!(mapId == 29 | mapId == 35)
                        && !(mapId == 50 | mapId == 51 | mapId == 52)
                        && mapId == 64
                        && TrigMath.randomRange(0, 8) % 2 == 0) {
                }
            }
        }
    }

    public static boolean isSpawnTile(int tile) {
        return tile == 10 || tile == 17 || tile == 22 || tile == 32 || tile == 38 || tile == 43 || tile == 48 || tile == 138;
    }

    public static boolean isPortalTile(int tile) {
        return tile >= 134 && tile <= 138;
    }

    public static boolean isRoadTile(int tile) {
        return tile == 1 || tile == 27 || tile == 72;
    }

    public static boolean isTeleportTile(int tile) {
        return tile == 91
                || tile == 92
                || tile == 93
                || tile == 94
                || tile == 95
                || tile == 96
                || tile == 97
                || tile == 105
                || tile == 106
                || tile == 107
                || tile == 108
                || tile == 109
                || tile == 114
                || tile == 115
                || tile == 116
                || tile == 125
                || tile == 126
                || tile == 127
                || tile == 128
                || tile == 157
                || tile == 158
                || tile == 159;
    }

    public static int nextTeleportTile(int tile) {
        if (isTeleportTile(tile)) {
            switch (tile) {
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

    public static int travelToMap(int nodeIndex, int targetMap) {
        Bounds bounds;
        int targetX = (bounds = (Bounds)nodeList.elementAt(nodeIndex)).left;
        int targetY = bounds.top;
        if (bounds.top == 0 || bounds.bottom >= mapPixelHeight - 24) {
            if (bounds.bottom <= mapPixelHeight / 2) {
                targetX = (bounds.right + bounds.left) / 2;
                targetY = bounds.bottom + 24;
            } else if (bounds.top >= mapPixelHeight / 2) {
                targetX = (bounds.right + bounds.left) / 2 + 24;
                targetY = bounds.bottom - 48;
            }
        } else if (bounds.right <= mapPixelWidth / 2) {
            targetX = bounds.right + 12;
            targetY = bounds.bottom;
        } else if (bounds.left >= mapPixelWidth / 2) {
            targetX = bounds.left - 12;
            targetY = bounds.bottom;
        }

        int hop = MapManager.hopVersion;
        long t0 = System.currentTimeMillis();
        if (mapId == 114 || mapId == 115 || mapId == 116) {
            PlayerState.walkTo(targetX, targetY);
        } else {
            PlayerState.setPosition(targetX, targetY);
        }
        long walkMs = System.currentTimeMillis() - t0;

        long sleepMs = (mapId == 36 || mapId == 51) ? 200L : 10L;
        SleepGate.sleepFor(sleepMs);
        // the map already changed while walking: report whether it is the intended one
        if (targetMap >= 0 && hop != MapManager.hopVersion) {
            if (DebugLog2.logMap) {
                DebugLog2.logGeneral("NEXTMAP cong[" + nodeIndex + "] da tu sang map " + mapId + (mapId == targetMap ? " (DUNG dich)" : (" (SAI dich " + targetMap + ")")) + " -> KHONG gui packet doi map");
            }
            return mapId == targetMap ? 1 : 2;
        }
        ActionSender.getInstance().sendMapChange();
        if (DebugLog2.logMap) {
            DebugLog2.logGeneral("NEXTMAP cong[" + nodeIndex + "] toi (" + targetX + "," + targetY + ") | di mat " + walkMs + "ms + ngu " + sleepMs + "ms -> gui packet doi map");
        }
        return 0;
    }

    private static boolean isHopBlocked(int from, int to) {
        Integer key = new Integer(from * 1000 + to);
        Integer blocked = (Integer)hopBlockUntil.get(key);
        if (blocked != null) {
            if (PlayerState.current().level <= blocked.intValue()) {
                return true;
            }
            hopBlockUntil.remove(key);
        }
        Integer fails = (Integer)hopFailures.get(key);
        return fails != null && fails.intValue() >= 2;
    }

    private static void recordHopFailure(int from, int to, boolean viaNpc, boolean denied) {
        Integer key = new Integer(from * 1000 + to);
        Integer prev = (Integer)hopFailures.get(key);
        int failures = (prev == null ? 0 : prev.intValue()) + 1;
        if (viaNpc || denied) {
            failures = 2;
        }
        hopFailures.put(key, new Integer(failures));
        if (denied) {
            hopBlockUntil.put(key, new Integer(PlayerState.current().level));
        }
    }

    private static Hashtable hopFailures = new Hashtable();

    private static Hashtable hopBlockUntil = new Hashtable();

    public static volatile long lastDenyTime = 0L;

    private static boolean probingFlag = false;

    private static int lastTargetMap = -1;

    private static long arrivedTime = 0L;

    private static int arrivedMap = -1;

    private static int bounceCount = 0;

    public static boolean goMap(int targetMap) {
        if (targetMap != lastTargetMap) {
            lastTargetMap = targetMap;
            hopFailures.clear();
            bounceCount = 0;
        }

        long nowTs = System.currentTimeMillis();
        if (mapId != targetMap && arrivedMap == targetMap && arrivedTime > 0L) {
            if (nowTs - arrivedTime < 5000L) {
                ++bounceCount;
                if (bounceCount >= 2) {
                    System.out.println("[goMap] BOUNCE: vào map " + targetMap + " xong bị văng lại <5s (lần " + bounceCount + ") -> giãn nhịp remap 12s");
                }
            } else {
                bounceCount = 0;
            }
        }

        if (mapId != targetMap && bounceCount >= 2 && nowTs - arrivedTime < 12000L) {
            return false;
        }

        int startMap = mapId;
        long goStart = System.currentTimeMillis();
        if (DebugLog2.logMap) {
            DebugLog2.logGeneral("GOMAP xin di " + startMap + " -> " + targetMap + " | " + DebugLog2.describePlayer());
        }
        targetMapId = targetMap;
        SyncVector path = null;
        int from = startMap;
        int to = targetMap;
        if (from >= 0
                && from < neighborMap.length
                && to >= 0
                && to < neighborMap.length
                && neighborMap[from].length > 0) {
            Option homePortalOpt = PlayerState.findOption(0);

            for (int i = 0; i < visitedFlags.length; i++) {
                visitedFlags[i] = true;
                pathDistance[i] = -1;
                pathPrevious[i] = -1;
            }

            pathDistance[from] = 0;
            // shortest path over the map graph; visitedFlags[n] stays true until n is settled
            boolean reached = !visitedFlags[to];

            while (!reached) {
                int minDist = -1;
                short nearestIdx = -1;
                for (int c = 0; c < neighborMap.length; c++) {
                    if (visitedFlags[c]
                            && pathDistance[c] != -1
                            && (pathDistance[c] < minDist || minDist == -1)) {
                        minDist = pathDistance[c];
                        nearestIdx = (short)c;
                    }
                }

                if (nearestIdx == -1) {
                    break;
                }

                visitedFlags[nearestIdx] = false;
                boolean isRoadFrom = isRoadTile(nearestIdx);
                short[] nbrs = neighborMap[nearestIdx];

                for (int k = 0; k < nbrs.length; k++) {
                    short cand = nbrs[k];
                    if (visitedFlags[cand] && !isHopBlocked(nearestIdx, cand)) {
                        boolean allow;
                        // quest gate: some maps are only entered above a level, unless they are the destination
                        if (cand != to && !probingFlag && PlayerState.current().questGate) {
                            int lv = PlayerState.current().level;
                            if ((cand == 1 || cand == 27 || cand == 72) && lv < 6) {
                                allow = false;
                            } else if ((cand == 10 || cand == 32 || cand == 48) && lv < 17) {
                                allow = false;
                            } else if (cand == 38 && lv < 28) {
                                allow = false;
                            } else if (cand == 43 && lv < 33) {
                                allow = false;
                            } else if (cand == 17 && lv < 38) {
                                allow = false;
                            } else if (cand == 7 && lv < 15) {
                                allow = false;
                            } else {
                                allow = true;
                            }
                        } else {
                            allow = true;
                        }

                        if (allow && (cand == to || probingFlag || !isRoadFrom || !isRoadTile(cand) || PlayerState.current().level >= 9)
                                && (pathDistance[cand] == -1 || pathDistance[cand] > pathDistance[nearestIdx] + 1)) {
                            pathDistance[cand] = pathDistance[nearestIdx] + 1;
                            pathPrevious[cand] = (short)nearestIdx;
                        }
                    }
                }

                if (isRoadFrom && homePortalOpt != null && visitedFlags[homePortalOpt.level]) {
                    if (!isHopBlocked(nearestIdx, homePortalOpt.level) && (pathDistance[homePortalOpt.level] == -1 || pathDistance[homePortalOpt.level] > pathDistance[nearestIdx] + 1)) {
                        pathDistance[homePortalOpt.level] = pathDistance[nearestIdx] + 1;
                        pathPrevious[homePortalOpt.level] = (short)nearestIdx;
                    }
                }

                if (isRoadFrom) {
                    short altIdx = (short)(ActorList.altLinkOpen ? 98 : 104);
                    if (!isHopBlocked(nearestIdx, altIdx) && (pathDistance[altIdx] == -1 || pathDistance[altIdx] > pathDistance[nearestIdx] + 1)) {
                        pathDistance[altIdx] = pathDistance[nearestIdx] + 1;
                        pathPrevious[altIdx] = (short)nearestIdx;
                    }
                }

                if (PlayerState.canUseTeleport && (pathDistance[138] == -1 || pathDistance[138] > pathDistance[nearestIdx] + 1)) {
                    pathDistance[138] = pathDistance[nearestIdx] + 1;
                    pathPrevious[138] = (short)nearestIdx;
                }

                reached = !visitedFlags[to];
            }

            if (visitedFlags[to] == false) {
                SyncVector rawPath = new SyncVector();
                rawPath.addElement(new Integer(to));

                // walk back from the target; a hop that needs a portal or NPC menu gets the high bit
                // set and its selection arguments packed into bits 24-30, 20-23 and 16-19
                while (to != from) {
                    int prev = pathPrevious[to];
                    int encoded = prev;
                    if (isSpawnTile(prev)) {
                        if (isSpawnTile(to) && to != 138) {
                            int portalIdx = 1;
                            if (to == 10) {
                                portalIdx = 1;
                            } else if (to == 17) {
                                portalIdx = 2;
                            } else if (to == 22) {
                                portalIdx = 3;
                            } else if (to == 32) {
                                portalIdx = 4;
                            } else if (to == 38) {
                                portalIdx = 5;
                            } else if (to == 43) {
                                portalIdx = 6;
                            } else if (to == 48) {
                                portalIdx = 7;
                            }
                            encoded = prev | 0x80000000 | 0x7000000 | (portalIdx << 20 & 0xF00000);
                        } else if (to == 139) {
                            encoded = prev | 0x80000000 | 0x5000000 | 0x200000;
                        }
                    } else if (isRoadTile(prev)) {
                        if (isRoadTile(to)) {
                            int portalIdx = 0;
                            if (to == 1) {
                                portalIdx = 0;
                            } else if (to == 27) {
                                portalIdx = 1;
                            } else if (to == 72) {
                                portalIdx = 2;
                            }
                            encoded = prev | 0x80000000 | 0x8000000 | (portalIdx << 20 & 0xF00000);
                        } else if (homePortalOpt != null && to == homePortalOpt.level) {
                            encoded = prev | 0x80000000 | 0x19000000 | (ActorList.portalBase << 20 & 0xF00000) | 196608;
                        } else {
                            switch (to) {
                                case 80: encoded = prev | 0x80000000 | 0x100000 | 65536; break;
                                case 91: encoded = prev | 0x80000000 | 0x200000 | 65536; break;
                                case 94: encoded = prev | 0x80000000 | 0x200000 | 131072; break;
                                case 98: encoded = prev | 0x80000000 | 0x19000000 | (ActorList.portalBase + 2 << 20 & 0xF00000); break;
                                case 104: encoded = prev | 0x80000000 | 0x19000000 | (ActorList.portalBase + 2 << 20 & 0xF00000) | 65536; break;
                                case 105: encoded = prev | 0x80000000 | 0x200000 | 196608; break;
                                case 113: encoded = prev | 0x80000000 | 0x19000000 | (ActorList.portalBase + 3 << 20 & 0xF00000); break;
                                case 114: encoded = prev | 0x80000000 | 0x200000 | 262144; break;
                                case 125: encoded = prev | 0x80000000 | 0x200000 | 327680; break;
                                case 139: encoded = prev | 0x80000000 | 0x5000000 | 0x200000; break;
                                case 157: encoded = prev | 0x80000000 | 0x200000 | 393216; break;
                            }
                        }
                    }

                    rawPath.addElement(new Integer(encoded));
                    to = prev;
                }

                path = new SyncVector();

                for (int n = rawPath.size() - 1; n >= 0; n--) {
                    path.addElement(rawPath.elementAt(n));
                }
            }
        }

        if (path == null) {
            if (!probingFlag) {
                System.out.println("[goMap] BFS null -> thử lại BỎ quest-gate (probe)");
                probingFlag = true;
                try {
                    return goMap(targetMap);
                } finally {
                    probingFlag = false;
                }
            }

            System.out.println("Không thể chuyển map!");
            return false;
        } else {
            travelling = true;
            if (DebugLog2.logMap) {
                DebugLog2.logGeneral("GOMAP duong di " + pathToString(path) + " (" + (path.size() - 1) + " hop)");
            }

            try {
                int nodeTo = mapId;
                int hopIdx = 1;

                while (hopIdx < path.size() && travelling && nodeTo == mapId) {
                    if (CombatBot.isDeadOrIdle(PlayerState.current())) {
                        System.out.println("[goMap] Chet giua duong -> huy chuyen di, hoi sinh roi remap lai");
                        travelling = false;
                        return false;
                    }
                    long hopStart = System.currentTimeMillis();
                    int nodeFrom = (Integer)path.elementAt(hopIdx - 1);
                    nodeTo = ((Integer)path.elementAt(hopIdx)).intValue() & 0xFFFF;
                    int portalIdx = -1;
                    boolean hasPortal = false;
                    boolean npcHop = false;
                    if (nodeFrom < 0) {
                        npcHop = true;
                        ActorList.selectMenu(nodeFrom >> 24 & 0x7F, nodeFrom >> 20 & 15, nodeFrom >> 16 & 15);
                    } else if (nodeFrom >= 134 && nodeFrom <= 138 || nodeTo != 138) {
                        if (nodeFrom == 0 || nodeFrom == 56 || nodeFrom == 73) {
                            npcHop = true;
                            if (ActorList.npcs.size() == 0) {
                                System.out.println("[goMap] vNpc rong -> huy chuyen di");
                                travelling = false;
                                return false;
                            }
                            Npc mapNpc = (Npc)ActorList.npcs.elementAt(0);
                            if (mapNpc != null && mapNpc.state != 15) {
                                PlayerState.setPosition(mapNpc.x, mapNpc.y);
                                PlayerState.current().talkTarget = mapNpc;
                                ActionSender.getInstance().sendNpcSelect(mapNpc.info.id);
                                ActionSender.getInstance().sendNpcAction((byte)0, mapNpc.info.id, 0, 0);
                                ActionSender.getInstance().sendNpcReply(mapNpc.info.id, 0, 0);
                            }
                        } else {
                            for (int i = 0; i < neighborMap[nodeFrom].length; i++) {
                                if (neighborMap[nodeFrom][i] == nodeTo) {
                                    portalIdx = i;
                                    break;
                                }
                            }
                            if (portalIdx == -1) {
                                System.out.println("Không thể chuyển map!");
                                return false;
                            }
                            hasPortal = true;
                            if (travelToMap(portalIdx, nodeTo) == 2) {
                                if (DebugLog2.logMap) {
                                    DebugLog2.logGeneral("HOP WRONG_MAP dang o " + mapId + " (dich " + nodeTo + ") -> huy chuyen");
                                }
                                travelling = false;
                                return false;
                            }
                        }
                    } else {
                        if (PlayerState.current().combatPower > 0) {
                            System.out.println("Hiếu chiến quá cao!");
                            return false;
                        }

                        ActionSlot recallItem;
                        if ((recallItem = GameClient.findItem(490)) == null) {
                            if (PlayerState.hasRecall && PlayerState.current().recallScrolls >= 10) {
                                Sleeper.useRecall();
                                waitMillis(1000L);
                                return false;
                            }
                            System.out.println("Không đủ cổ lệnh!");
                            return false;
                        }
                        System.out.println("Dùng cổ lệnh");
                        ActionSender.getInstance().sendUseItem(recallItem.index);
                    }

                    if (DebugLog2.logMap) {
                        DebugLog2.logGeneral("HOP " + hopIdx + "/" + (path.size() - 1) + " " + mapId + " -> " + nodeTo + (npcHop ? " [npc]" : hasPortal ? (" [cong idx=" + portalIdx + "]") : " [colenh]") + " | " + DebugLog2.describePlayer());
                    }

                    if (mapId != nodeTo) {
                        long loadWaitStart = System.currentTimeMillis();
                        waitForMapLoad();
                        if (DebugLog2.logMap) {
                            DebugLog2.logGeneral("HOP cho map load " + (System.currentTimeMillis() - loadWaitStart) + "ms -> dang o map " + mapId);
                        }

                        int retryCount = 0;
                        if (hasPortal) {
                            while (mapId != nodeTo && retryCount < 3) {
                                if (CombatBot.isDeadOrIdle(PlayerState.current())) {
                                    System.out.println("[goMap] Chet giua retry -> huy chuyen di");
                                    travelling = false;
                                    return false;
                                }
                                retryCount++;
                                if (GameCanvas.retryDelay > 0) {
                                    int delayTime = GameCanvas.retryDelay;
                                    GameCanvas.retryDelay = 0;
                                    Thread.sleep(delayTime * 1000L);
                                } else {
                                    Thread.sleep(3000L);
                                }

                                System.out.println("[goMap] Retry " + retryCount + " -> map " + nodeTo);
                                if (DebugLog2.logMap) {
                                    DebugLog2.logGeneral("HOP RETRY " + retryCount + "/3 -> map " + nodeTo + " | " + DebugLog2.describePlayer());
                                }

                                if (travelToMap(portalIdx, nodeTo) == 2) {
                                    if (DebugLog2.logMap) {
                                        DebugLog2.logGeneral("HOP RETRY WRONG_MAP dang o " + mapId + " (dich " + nodeTo + ") -> huy chuyen");
                                    }
                                    travelling = false;
                                    return false;
                                }

                                long retryWaitStart = System.currentTimeMillis();
                                waitForMapLoad();
                                if (DebugLog2.logMap) {
                                    DebugLog2.logGeneral("HOP RETRY cho map load " + (System.currentTimeMillis() - retryWaitStart) + "ms -> dang o map " + mapId);
                                }
                            }
                        }

                        if (mapId != nodeTo) {
                            boolean denied = (lastDenyTime >= hopStart);
                            recordHopFailure(mapId, nodeTo, npcHop, denied);
                            System.out.println("[goMap] Hop fail " + mapId + " -> " + nodeTo + (denied ? " (server denied)" : (npcHop ? " (npc)" : " (walk)")));
                            if (DebugLog2.logMap) {
                                DebugLog2.logGeneral("HOP FAIL " + mapId + " -> " + nodeTo + (denied ? " (server tu choi)" : (npcHop ? " (npc)" : " (walk)")) + " | huy chuyen sau " + (System.currentTimeMillis() - goStart) + "ms");
                            }
                            travelling = false;
                            return false;
                        }

                        if (DebugLog2.logMap) {
                            DebugLog2.logGeneral("HOP OK -> map " + mapId + " | ngu tdnm " + GameClient.sleepMillis + "ms");
                        }

                        Thread.sleep(GameClient.sleepMillis);
                    } else {
                        Thread.sleep(100L);
                    }

                    hopIdx++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            travelling = false;
            if (DebugLog2.logMap) {
                DebugLog2.logGeneral("GOMAP xong " + startMap + " -> " + targetMap + " | dang o map " + mapId + (mapId == targetMap ? " OK" : " HONG") + " | tong " + (System.currentTimeMillis() - goStart) + "ms");
            }
            if (mapId == targetMap) {
                arrivedTime = System.currentTimeMillis();
                arrivedMap = targetMap;
                hopFailures.clear();
                return true;
            }
            return false;
        }
    }

    private static String pathToString(SyncVector path) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < path.size(); i++) {
            if (i > 0) {
                sb.append(">");
            }

            sb.append(((Integer)path.elementAt(i)).intValue() & 0xFFFF);
        }

        return sb.toString();
    }

    public static int findFreeTileX(int px, int py) {
        int snappedY = snapToTile(py);
        if (!hasFlagAt(px, snappedY, 2)) {
            for (int i = 0; i < 7; i++) {
                int ny;
                if ((ny = snappedY - 48 + i * 24) > 0 && ny < mapPixelHeight && hasFlagAt(px, ny, 2)) {
                    return ny;
                }
            }
        }

        return snappedY;
    }

    public static int findFreeTileY(int px, int py) {
        if ((flagsAt(px, py - 16) & 16386) != 0) {
            py = snapToTile(py);

            for (int i = 24; i < 240; i += 24) {
                if (py - i > 0 && (flagsAt(px, py - i) & 16386) == 0) {
                    return py - i + 24;
                }
            }

            for (int i = 24; i < 120; i += 24) {
                if (py + i < mapPixelHeight && (flagsAt(px, py + i) & 16386) == 0) {
                    return py + i;
                }
            }
        }

        return py;
    }

    public static boolean findNearbyFreeTile(int px, int py, int[] out) {
        py = snapToTile(py);
        if (hasFlagAt(px, py, 2)) {
            out[0] = px;
            out[1] = py;
            return true;
        } else {
            for (int i = 0; i < 5; i++) {
                int ny = py + i * 24;

                for (int j = 0; j < 5; j++) {
                    int nx = px - 48 + j * 24;
                    if (ny < mapPixelHeight && nx > 24 && nx < mapPixelWidth - 24 && hasFlagAt(nx, ny, 2)) {
                        out[0] = nx;
                        out[1] = ny;
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public static void loadMapData(int mapIndex, InputStream is) {
        try {
            if (mapData.length <= mapIndex) {
                byte[][] newData = new byte[mapIndex + 10][];
                System.arraycopy(mapData, 0, newData, 0, mapData.length);
                mapData = newData;
            }

            mapData[mapIndex] = new byte[is.available()];
            is.read(mapData[mapIndex]);
        } catch (Exception ex) {
        }
    }

    public static void loadMap() {
        byte[] data = mapData[mapId];

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        try {
            mapWidth = (char)dis.readUnsignedByte();
            mapHeight = (char)dis.readUnsignedByte();
            tileIds = new char[dis.available()];

            for (int i = 0; i < mapWidth * mapHeight; i++) {
                tileIds[i] = (char)dis.readUnsignedByte();
            }

            tileFlags = new int[tileIds.length];
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void loadTileImages() {
        for (int i = 1; i < tileImages.length; i++) {
            tileImages[i] = GameCanvas.loadImage(new StringBuffer("/t/").append(i).append(".png").toString());
            miniTileImages[i] = GameCanvas.loadImage(new StringBuffer("/t/mini_").append(i).append(".png").toString());
        }
    }

    public static void selectTileImages() {
        tilesImage = null;
        System.gc();
        tilesImage = tileImages[mapType];
        miniTilesImage = miniTileImages[mapType];
    }

    public static void waitForMapLoad() {
        waitRequested = true;
        synchronized(loadLock) {
            try {
                loadLock.wait(5000L);
            } catch (InterruptedException ex) {
            }
        }
    }

    public static void waitMillis(long timeout) {
        waitRequested = true;
        synchronized(loadLock) {
            try {
                loadLock.wait(timeout);
            } catch (InterruptedException ex) {
            }
        }
    }

    public static boolean isSpecialMap() {
        return mapId == 111 || mapId >= 120 && mapId <= 124 || mapId >= 99 && mapId <= 103 || mapId == 149;
    }

    public static void wakeWaiters() {
        if (waitRequested) {
            waitRequested = false;
            synchronized(loadLock) {
                loadLock.notifyAll();
            }
        }
    }
}
