/*
 * One frame's scroll outcome: selected index or -1, plus tap and drag flags.
 */
package app.game;

public final class ScrollResult {
	public int snapIndex;
	public boolean tapped;
	public boolean dragging;

	public ScrollResult() {
		this.snapIndex = -1;
		this.tapped = false;
	}
}
