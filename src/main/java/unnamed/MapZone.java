/*
 * Marks a map point and checks whether it lies within the current view rectangle, allowing 30
 * extra units below its bottom edge.
 */
package unnamed;

public final class MapZone {

	public int posX;
	public int posY;
	public int flags = 0;
	public byte kind = 0;
	public int extra;

	public final boolean isInside() {

		if (this.posX < AnimationTable.viewX) {
			return false;
		} else if (this.posX > AnimationTable.viewX + AnimationTable.viewWidth) {
			return false;
		} else if (this.posY < AnimationTable.viewY) {
			return false;
		} else if (this.posY > AnimationTable.viewY + AnimationTable.viewHeight + 30) {
			return false;
		} else {
			return MapZone.target == null || MapZone.target.state != 8;
		}
	}

	public static Mob target;

	/**
	 * Scans every mob and stores the last one with mobId 202 in the static target shared by all
	 * zones; isInside returns false while that mob is in state 8.
	 */
	public MapZone(int x, int y) {

		this.posX = x;
		this.posY = y;

		for (int i = 0, n = AnimationTable.mobs.size(); i < n; ++i) {
			Mob m;

			if ((m = (Mob) AnimationTable.mobs.elementAt(i)).mobId == (short) 202) {
				target = m;
			}
		}

	}
}
