/*
 * Holds an image with its last-use time and the time this holder was created.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class TimedImage {
   public Image image = null;
   public long lastUsed = 0L;
   public long createdAt = System.currentTimeMillis();
}
