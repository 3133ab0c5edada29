package server;

import java.util.ArrayList;
import java.util.List;

/**
 * A map: side view, 24 px tiles, one ground line; portals sit at the left and right edges.
 * Portal i leads to the client's MapManager.neighborMap[id][i].
 */
final class GameMap {
    static final int TILE = 24;
    /** a tile the client's tile set 1 marks as solid ground */
    static final int GROUND_TILE = 1;

    static final class Portal {
        final int left, top, right, bottom, toMap;

        Portal(int left, int top, int right, int bottom, int toMap) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.toMap = toMap;
        }

        /** distance from a point to the rectangle, 0 inside */
        int distance(int x, int y) {
            int dx = x < left ? left - x : (x > right ? x - right : 0);
            int dy = y < top ? top - y : (y > bottom ? y - bottom : 0);
            return Math.max(dx, dy);
        }

        boolean onLeft() {
            return left == 0;
        }
    }

    static final class NpcDef {
        final int templateId;
        final String name;
        final int x, y;

        NpcDef(int templateId, String name, int x, int y) {
            this.templateId = templateId;
            this.name = name;
            this.x = x;
            this.y = y;
        }
    }

    static final class Spawn {
        /** kind: the template's (-1), or 0 for a normal one of a boss template */
        final int templateId, x, y, kind;

        Spawn(int templateId, int x, int y, int kind) {
            this.templateId = templateId;
            this.x = x;
            this.y = y;
            this.kind = kind;
        }
    }

    /** a fixed spot where a quest item lies and comes back after it is picked up */
    static final class QuestSpot {
        final int itemId, x, y;

        QuestSpot(int itemId, int x, int y) {
            this.itemId = itemId;
            this.x = x;
            this.y = y;
        }
    }

    /** a character the server plays in every zone of the map, standing at x on the ground */
    static final class FighterDef {
        final String name;
        final int job, level, role, x;

        FighterDef(String name, int job, int level, int role, int x) {
            this.name = name;
            this.job = job;
            this.level = level;
            this.role = role;
            this.x = x;
        }
    }

    final int id;
    final String name;
    final int tileSet = 1;
    final int width;
    final int height;
    final int groundY;
    final byte[] tiles;
    final int zoneCount;
    final int minLevel;
    final List<Portal> portals = new ArrayList<>();
    final List<NpcDef> npcs = new ArrayList<>();
    final List<Spawn> spawns = new ArrayList<>();
    final List<QuestSpot> questSpots = new ArrayList<>();
    final List<FighterDef> fighters = new ArrayList<>();
    int keeperX = -1;
    int keeperY = -1;
    private Zone[] zones;

    GameMap(int id, String name, int widthTiles, int heightTiles, int groundRow, int zoneCount, int minLevel) {
        this.id = id;
        this.name = name;
        this.width = widthTiles;
        this.height = heightTiles;
        this.groundY = groundRow * TILE;
        this.zoneCount = zoneCount;
        this.minLevel = minLevel;
        this.tiles = new byte[widthTiles * heightTiles];
        for (int r = groundRow; r < heightTiles; r++) {
            for (int c = 0; c < widthTiles; c++) {
                tiles[r * widthTiles + c] = GROUND_TILE;
            }
        }
    }

    /** the zones, made on first use (after the map is fully described) */
    Zone[] zones() {
        if (zones == null) {
            zones = new Zone[zoneCount];
            for (int i = 0; i < zoneCount; i++) {
                zones[i] = new Zone(this, i);
            }
        }
        return zones;
    }

    int pixelWidth() {
        return width * TILE;
    }

    /** adds the next portal (its index is the next neighbour of the client's table) */
    GameMap portal(int toMap, boolean left) {
        int w = pixelWidth();
        if (left) {
            portals.add(new Portal(0, groundY - 72, TILE, groundY, toMap));
        } else {
            portals.add(new Portal(w - TILE, groundY - 72, w, groundY, toMap));
        }
        return this;
    }

    /** adds the next portal as a door standing on the ground at column col */
    GameMap door(int toMap, int col) {
        portals.add(new Portal(col * TILE, groundY - 72, col * TILE + TILE, groundY, toMap));
        return this;
    }

    /** a floating platform of ground tiles in one row */
    GameMap platform(int col0, int col1, int row) {
        for (int c = col0; c <= col1; c++) {
            tiles[row * width + c] = GROUND_TILE;
        }
        return this;
    }

    GameMap npc(int templateId, String name, int x, int y) {
        npcs.add(new NpcDef(templateId, name, x, y));
        return this;
    }

    /** monsters placed only in the zones whose index is a multiple of 5 (the Tà thú) */
    final List<Spawn> beastSpawns = new ArrayList<>();

    GameMap beasts(int templateId, int... xs) {
        for (int x : xs) {
            beastSpawns.add(new Spawn(templateId, x, groundY, -1));
        }
        return this;
    }

    GameMap spawn(int templateId, int... xs) {
        for (int x : xs) {
            spawns.add(new Spawn(templateId, x, groundY, -1));
        }
        return this;
    }

    /** monsters of a boss template standing as normal ones (kind 0, the template's hp) */
    GameMap normal(int templateId, int... xs) {
        for (int x : xs) {
            spawns.add(new Spawn(templateId, x, groundY, 0));
        }
        return this;
    }

    GameMap keeper(int x) {
        keeperX = x;
        keeperY = groundY;
        return this;
    }

    /** role 3: in PK mode (anyone may fight it), 0: peaceful */
    GameMap fighter(String name, int job, int level, int role, int x) {
        fighters.add(new FighterDef(name, job, level, role, x));
        return this;
    }

    GameMap questSpot(int itemId, int x, int y) {
        questSpots.add(new QuestSpot(itemId, x, y));
        return this;
    }

    NpcDef npc(int templateId) {
        for (NpcDef n : npcs) {
            if (n.templateId == templateId) {
                return n;
            }
        }
        return null;
    }

    /** where a character coming from another map appears */
    int[] arrival(int fromMap) {
        for (Portal p : portals) {
            if (p.toMap == fromMap) {
                return new int[] {p.onLeft() ? 96 : pixelWidth() - 96, groundY};
            }
        }
        return new int[] {pixelWidth() / 2, groundY};
    }
}
