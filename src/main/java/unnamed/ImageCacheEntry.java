package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCacheEntry {
    public Image image = null;
    public long lastUsed = 0L;
    /**
     * Stamped at construction; lastUsed stays 0 until something sets it.
     */
    public long createdAt = System.currentTimeMillis();

    public ImageCacheEntry() {
    }
}
