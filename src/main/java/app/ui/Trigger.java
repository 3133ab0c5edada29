/*
 * A map point that reports whether it lies inside the GameState map bounds, which are extended 30
 * units downward, and whether the shared target marker is in a state other than 8.
 */
package app.ui;

public final class Trigger {

    public int x;

    public int y;

    public int flags;

    public byte kind;

    public int hitSize;

    /**
     * Static, so every Trigger shares one target, and each constructor that finds a type-202
     * marker replaces it.
     */
    public static MapMarker target;

    public final boolean isInside() {
		if (this.x < GameState.mapLeft) {
			return false;
		}
		if (this.x > GameState.mapLeft + GameState.mapWidth) {
			return false;
		}
		if (this.y < GameState.mapTop) {
			return false;
		}
		if (this.y > GameState.mapTop + GameState.mapHeight + 30) {
			return false;
		}
		// A null target passes the check.
		return target == null || target.state != 8;
	}

    public Trigger(int x, int y) {
        this.flags = 0;
        this.kind = 0;
        this.x = x;
        this.y = y;
        // Scans all markers and keeps the last one of type 202; if there is none, target keeps its
        // earlier value.
        for (int i = 0; i < GameState.markers.size(); i++) {
            MapMarker m;
            if ((m = (MapMarker) GameState.markers.elementAt(i)).type == 202) {
                target = m;
            }
        }
    }
}
