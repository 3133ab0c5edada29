/*
 * Keeps effect images in a string-keyed store by effect id and fills entries lazily. getEffect
 * tries stored bytes first, then a bundled PNG, then asks the server. setEffectImage stores the
 * images the server sends back. Each entry's lastUsed value, in seconds, limits these fallbacks to
 * one attempt per ten seconds.
 */
package bot;

import javax.microedition.lcdui.Image;

/**
 * Cache for effect images and entries.
 */
public final class EffectCache {
    public static KeyedStore effectCache = new KeyedStore();
    public static KeyedStore imageCache = new KeyedStore();

    public static ImageCacheEntry getEffect(short id) {
        ImageCacheEntry entry;
        try {
            // Only entries that are absent or have no image go through loading; an entry that
            // already has an image is returned as is.
            if ((entry = (ImageCacheEntry) effectCache.get(String.valueOf(id))) == null
                    || entry.image == null) {

                if (entry == null) {
                    entry = new ImageCacheEntry();
                    effectCache.put(String.valueOf(id), entry);
                }

                entry.image = ImageStore.decode(Storage.read("effect " + id));
                // Stored bytes are tried on every call, but the fallbacks run only when more than
                // 10 seconds have passed since lastUsed; e.g. a miss at second 100 blocks them
                // until second 111.
                if (entry.image == null && System.currentTimeMillis() / 1000L - entry.lastUsed > 10L) {
                    entry.lastUsed = (int) (System.currentTimeMillis() / 1000L);
                    // Negative ids skip the bundled file and can only be filled by the server.
                    if (id >= 0) {
                        entry.image = GameState.loadImage("/eff_auto/" + id + ".png");
                    }
                    if (entry.image == null && GameSocket.getInstance().isConnected()) {
                        ActionDispatcher.getInstance().requestEffect(id);
                        entry.lastUsed = (int) (System.currentTimeMillis() / 1000L);
                    }

                    System.currentTimeMillis();
                }
            } else {
                System.currentTimeMillis();
            }
        } catch (Exception ex) {
            return null;
        }
        return entry;
    }

    public static void setEffectImage(short id, byte[] imageData) {
        try {
            ImageCacheEntry entry;
            if ((entry = (ImageCacheEntry) effectCache.get(String.valueOf(id))) == null) {
                entry = new ImageCacheEntry();
            }
            effectCache.put(String.valueOf(id), entry);
            // An empty payload leaves the image null but stamps lastUsed, so getEffect waits ten
            // seconds before trying again.
            if (imageData.length > 0) {
                entry.image = Image.createImage(imageData, 0, imageData.length);
            } else {
                entry.lastUsed = (int) (System.currentTimeMillis() / 1000L);
            }

            System.currentTimeMillis();
        } catch (Exception ex) {
        }
    }
}
