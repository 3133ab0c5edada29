package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One zone (instance) of a map: its own players, monsters and drops. */
final class Zone {
    final GameMap map;
    final int index;
    /** monsters and quest items placed (on the first entry) */
    boolean spawned;
    final List<Hero> heroes = new ArrayList<>();
    final List<Mob> mobs = new ArrayList<>();
    final Map<Integer, Drop> drops = new LinkedHashMap<>();
    /** drop id -> index of the quest spot it lies on */
    final Map<Integer, Integer> spotDrops = new LinkedHashMap<>();
    /** fixed quest drops: spot index -> time it was picked up (0 = lying there) */
    final long[] spotTakenAt;

    Zone(GameMap map, int index) {
        this.map = map;
        this.index = index;
        this.spotTakenAt = new long[map.questSpots.size()];
    }

    Mob mob(int id) {
        for (Mob m : mobs) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    int keeperId() {
        return 900000 + map.id * 100 + index;
    }
}
