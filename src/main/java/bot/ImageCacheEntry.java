/*
 * Holds an image together with the time it was last used.
 */
package bot;

import javax.microedition.lcdui.Image;

public final class ImageCacheEntry {
    public Image image;
    public long lastUsed;
}
