/*
 * Holds an image with its last-use time and the wall-clock time the holder was created.
 */
package bot;

import javax.microedition.lcdui.Image;

public final class TimedImage {
    public Image image;
    public long lastUsed;
    public long createdMillis;

    /**
     * Starts with no image and a last-use time of 0, but stamps the creation time right away.
     */
    public TimedImage() {
        this.image = null;
        this.lastUsed = 0;
        this.createdMillis = System.currentTimeMillis();
    }
}
