package app.game;

/**
 * Places the extra targets of an area skill around the first one.
 */
public final class Formation {

    private Formation() {
    }

    /**
     * Pulls every point (Point elements) to within size pixels of origin on each axis, keeping its
     * side. With sort set the points are first ordered by distance to origin, nearest first.
     */
    public static void arrange(SyncVector points, Point origin, boolean sort, int size) {
        if (points == null || origin == null) {
            return;
        }
        if (size < 0) {
            size = 0;
        }
        if (sort) {
            for (int i = 1; i < points.size(); i++) {
                Point p = (Point) points.elementAt(i);
                int d = TrigMath.distance(origin.x, origin.y, p.x, p.y);
                int j = i - 1;
                while (j >= 0) {
                    Point q = (Point) points.elementAt(j);
                    if (TrigMath.distance(origin.x, origin.y, q.x, q.y) <= d) {
                        break;
                    }
                    points.setElementAt(q, j + 1);
                    j--;
                }
                points.setElementAt(p, j + 1);
            }
        }
        for (int i = 0; i < points.size(); i++) {
            Point p = (Point) points.elementAt(i);
            p.x = clamp(p.x, origin.x - size, origin.x + size);
            p.y = clamp(p.y, origin.y - size, origin.y + size);
        }
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }
}
