package app.game;

/**
 * Bon gia tri nguyen cua mot hinh chu nhat.
 */
public final class Rect {
	/**
	 * The fields default to 0, and nothing here enforces left <= right or top <= bottom.
	 */
	public int left;
	public int right;
	public int top;
	public int bottom;
}
