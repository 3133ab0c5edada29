/*
 * Holds an image reference and a long timestamp, both public and set directly by callers.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CachedImage {
    public Image image;
    public long expireTime;
}
