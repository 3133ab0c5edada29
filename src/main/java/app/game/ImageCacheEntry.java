package app.game;

import javax.microedition.lcdui.Image;

/**
 * Anh kem hai moc thoi gian; thoiGianNap lay luc tao doi tuong.
 */
public final class ImageCacheEntry {
	public Image image=null;
	public long thoiGianNap=0;
	public long thoiGianTruyCap=0;
	public ImageCacheEntry() {
		this.thoiGianTruyCap=0;
		// The load time is taken at construction, while the access time stays 0 until a caller
		// sets it.
		this.thoiGianNap=System.currentTimeMillis();
	}
}
