package app.game;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Small images by numeric id. An image comes from the config store (where the dispatcher keeps
 * the bytes the server sent), else it is asked of the server, at most once a minute per id; until
 * it arrives nothing is drawn.
 */
public final class ImageCache {
    /** ImageCacheEntry by the decimal string of the id (shared with StatusBadge). */
    public static Hashtable entries = new Hashtable();

    private ImageCache() {}

    /**
     * Draws image id at (x, y); transform is a Sprite transform (0 none, 2 mirrored), anchor a
     * Graphics anchor.
     */
    public static void draw(GraphicsCanvas g, int id, int x, int y, int transform, int anchor) {
        Image image = get(id);
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    /** The image of id, or null while it is not there yet. */
    private static Image get(int id) {
        String key = String.valueOf(id);
        ImageCacheEntry entry = (ImageCacheEntry) entries.get(key);
        if (entry == null) {
            entry = new ImageCacheEntry();
            // The entry is kept even while its image is missing, so the time of the last request
            // is kept per id.
            entries.put(key, entry);
        }
        if (entry.image == null) {
            // Checked on every call while missing, so bytes stored later are picked up.
            byte[] data = ConfigStore.get(key);
            if (data != null) {
                entry.image = DefaultRegistrations.resolve(data);
            }
            long now = System.currentTimeMillis();
            // A time of 0 means never requested. Otherwise ask again after more than 60000 ms:
            // asked at 1000, next at 61001 or later.
            if (entry.image == null && (entry.thoiGianTruyCap == 0 || now - entry.thoiGianTruyCap > 60000L)) {
                request(entry, id, now);
            }
        }
        return entry.image;
    }

    private static void request(ImageCacheEntry entry, int id, long now) {
        if (GameSocket.getInstance().isConnected()) {
            // Stamped only when sent, so while disconnected every draw tries again.
            entry.thoiGianTruyCap = now;
            ActionSender.getInstance().requestImage((short) id);
        }
    }
}
