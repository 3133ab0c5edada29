/*
 * Holds an image with its last-use time and the wall-clock millisecond at which the holder was
 * created.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class TimedImage {
   public Image image = null;
   public long lastUsed = 0L;
   public long createdAt = System.currentTimeMillis();
}
