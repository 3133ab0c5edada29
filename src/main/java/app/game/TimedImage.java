package app.game;

import javax.microedition.lcdui.Image;

/**
 * Anh kem mot moc thoi gian.
 */
public final class TimedImage {
	/**
	 * Plain holder. Both fields stay at their defaults until a caller sets them.
	 */
	public Image anh;
	public long thoiGianTruyCap;
}
