/*
 * Holds an Image with a last-use time and a creation time taken from the clock.
 */
package app.auto;

import javax.microedition.lcdui.Image;

public final class TimedImage {
    public Image image = null;
    public long lastUsed = 0L;
    public long createdTime = System.currentTimeMillis();
}
