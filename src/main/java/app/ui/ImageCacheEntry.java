/*
 * Pairs a cached image with the time it was stored.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class ImageCacheEntry {
   public Image image;
   public long cachedAt;
}
