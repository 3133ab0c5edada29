/*
 * Holds an image together with the time it was last used, in two public fields that callers set.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class ImageEntry {
   public Image image;
   public long lastUsed;
}
