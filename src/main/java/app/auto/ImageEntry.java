/*
 * Holder pairing an Image with a long load timestamp; it has no behaviour.
 */
package app.auto;

import javax.microedition.lcdui.Image;

public final class ImageEntry {
   public Image image;
   public long loadTime;
}
