/*
 * Mutable position holder that also remembers its starting y in baseY.
 */
package app.game;

public final class Cursor {

	public int x;

	public int baseY;
	public int frames = 3;

	public int y;

	public boolean done;

	public Cursor(int x, int y) {
		this.x = x;
		this.y = y;
		this.baseY = y;
		this.done = false;
	}
}
