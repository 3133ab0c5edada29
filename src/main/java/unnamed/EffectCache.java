/*
 * Caches effect images in a table keyed by the decimal string of the effect id. getEffect returns
 * the cached entry, or creates an empty one and tries to fill it: first from ResourceLocator data,
 * then from a bundled PNG, then by asking the server. The last two are throttled by expireTime, a
 * seconds timestamp, to once per 10 seconds. loadEffect is the receiving end for server data: it
 * decodes the bytes into the entry, or, for an empty payload, restamps expireTime so the next
 * retry waits.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class EffectCache {
    public static Cache effects = new Cache();
    public static Cache otherCache = new Cache();
    public static CachedImage getEffect(short id) {
        try {
            CachedImage ci;
            // Loading is tried on a miss and also when an entry exists but still has no image.
            if ((ci = (CachedImage) effects.get(String.valueOf(id))) == null || ci != null && ci.image == null) {
                long l = System.currentTimeMillis();
                if (ci == null) {
                    ci = new CachedImage();
                    // The entry is registered before loading, so callers get a non-null holder
                    // even while its image is still missing.
                    effects.put(String.valueOf(id), ci);
                }
                ci.image = ImageDecoder.loadImage(ResourceLocator.locate(new StringBuffer().append("effect ").append(id).toString()));
                // The fallbacks run only when more than 10 seconds have passed since the last
                // stamped attempt.
                if (ci.image == null && System.currentTimeMillis() / 1000L - (long) ci.expireTime > 10L) {
                    ci.expireTime = (int) (System.currentTimeMillis() / 1000L);
                    // Negative ids skip the bundled file lookup.
                    if (id >= 0)
                        ci.image = Game.loadImageFile(new StringBuffer().append("/eff_auto/").append(id).append(".png").toString());
                    // The server request needs a live connection, and the timestamp is refreshed
                    // to start a new 10 second wait.
                    if (ci.image == null && GameConnection.getInstance().isConnected()) {
                        ActionSender.getInstance().requestEffect(id);
                        ci.expireTime = (int) (System.currentTimeMillis() / 1000L);
                    }
                    l = System.currentTimeMillis() - l;
                }
            }
            return ci;
        } catch (Exception exception) {
            // Any failure yields null rather than the entry.
            return null;
        }
    }

    public static void loadEffect(short id, byte rawData[]) {
        try {
            long l = System.currentTimeMillis();
            CachedImage ci;
            if ((ci = (CachedImage) effects.get(String.valueOf(id))) == null)
                ci = new CachedImage();
            // The entry is put back even when it already existed, so server data always lands
            // under this id.
            effects.put(String.valueOf(id), ci);
            if (rawData.length > 0)
                ci.image = Image.createImage(rawData, 0, rawData.length);
            else
                ci.expireTime = (int) (System.currentTimeMillis() / 1000L);
            l = System.currentTimeMillis() - l;
        } catch (Exception ex) {
        }
    }
}
