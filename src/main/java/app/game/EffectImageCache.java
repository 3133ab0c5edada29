/*
 * Caches effect images by id, keyed by the id's decimal string, and fills them from three sources
 * in turn: the config store, a bundled PNG and a server request. getEffect returns the cache
 * entry, which may still lack an image. It limits the bundled file and the server request to one
 * try per 10 seconds, using the entry's stamp in seconds. loadEffect handles server replies: it
 * decodes the bytes into the same entry or, on empty data, restamps it so the next retry waits.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class EffectImageCache {

    public static ObjectMap cache = new ObjectMap();
    public static ObjectMap altCache = new ObjectMap();

    /**
     * Returns null only when an exception is thrown; callers must check whether the entry holds an
     * image.
     */
    public static TimedImage getEffect(short effID) {
        try {
            TimedImage effChip = null;
            if ((effChip = (TimedImage) cache.get(String.valueOf(effID))) != null && (effChip == null || effChip.anh != null)) {
                System.currentTimeMillis();
            } else {
                // A new entry is stored before any load, so later calls and loadEffect find the
                // same object.
                if (effChip == null) {
                    effChip = new TimedImage();
                    cache.put(String.valueOf(effID), effChip);
                }
                String path = new StringBuffer().append("effect ").append(effID).toString();
                effChip.anh = DefaultRegistrations.resolve(ConfigStore.get(path));
                // retry other sources at most once every 10 seconds
                if (effChip.anh == null && System.currentTimeMillis() / 1000L - effChip.thoiGianTruyCap > 10L) {
                    // The stamp is set before trying, so a failed PNG load and a server request
                    // both wait the full 10 seconds before the next try.
                    effChip.thoiGianTruyCap = (int) (System.currentTimeMillis() / 1000L);
                    // Negative ids skip the bundled file and go straight to a server request.
                    if (effID >= 0) {
                        effChip.anh = GameCanvas.loadImage(new StringBuffer().append("/eff_auto/").append(effID).append(".png").toString());
                    }
                    if (effChip.anh == null && GameSocket.getInstance().isConnected()) {
                        ActionSender.getInstance().requestEffect(effID);
                        effChip.thoiGianTruyCap = (int) (System.currentTimeMillis() / 1000L);
                    }
                    System.currentTimeMillis();
                }
            }
            return effChip;
        } catch (Exception e) {
            return null;
        }
    }

    public static void loadEffect(short effID, byte[] data) {
        try {
            TimedImage effChip = (TimedImage) cache.get(String.valueOf(effID));
            if (effChip == null) {
                effChip = new TimedImage();
            }
            cache.put(String.valueOf(effID), effChip);
            if (data.length > 0) {
                // A decode failure is swallowed, and the entry stays in the cache without an
                // image.
                effChip.anh = Image.createImage(data, 0, data.length);
            } else {
                // empty data: remember the failed attempt so the retry waits
                effChip.thoiGianTruyCap = (int) (System.currentTimeMillis() / 1000L);
            }
            System.currentTimeMillis();
        } catch (Exception e) {
        }
    }
}
