/*
 * Caches effect images by id, keyed by the id's decimal string. getEffect tries the record store
 * first. If that fails, then at most once per 10 seconds it tries a bundled /eff_auto/ image for
 * non-negative ids, and then a server request. putEffect stores the reply: non-empty bytes are
 * decoded into an image, and an empty reply stamps lastUsed so the next retry waits.
 */
package game.core;

import javax.microedition.lcdui.Image;

public final class EffectCache {
    public static Cache effects = new Cache();

    public static Cache effectImages = new Cache();

    public static EffectEntry getEffect(short s) {
        EffectEntry e;

        try {
            // An entry that exists without an image is retried from the record store on every
            // call; any exception makes the method return null.
            if ((e = (EffectEntry) effects.get(String.valueOf(s))) == null
                    || (e != null && e.image == null)) {
                if (e == null) {
                    e = new EffectEntry();
                    effects.put(String.valueOf(s), e);
                }
                e.image = ImageLoader.load(RecordStore2.read(new StringBuffer().append("effect ").append(s)
                        .toString()));
                // retry bundled or server images at most every 10 seconds
                if (e.image == null) {
                    // Times are in seconds; e.g. with lastUsed at 100, retries are blocked until
                    // the clock passes 110.
                    if (System.currentTimeMillis() / 1000L - e.lastUsed > 10L) {
                        e.lastUsed = (int) (System.currentTimeMillis() / 1000L);
                        if (s >= 0) {
                            e.image = GameState.loadImage(new StringBuffer().append("/eff_auto/").append(s)
                                    .append(".png").toString());
                        }

                        if (e.image == null && GameSocket.getInstance().isConnected()) {
                            ActionSender.getInstance().requestEffect(s);
                            e.lastUsed = (int) (System.currentTimeMillis() / 1000L);
                        }

                        System.currentTimeMillis();
                    }
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return e;
    }

    public static void putEffect(short s, byte[] b) {
        EffectEntry i;

        try {
            if ((i = (EffectEntry) effects.get(String.valueOf(s))) == null) {
                i = new EffectEntry();
            }
            effects.put(String.valueOf(s), i);
            // An empty payload leaves the image null and only restarts the 10-second wait in
            // getEffect.
            if (b.length > 0) {
                i.image = Image.createImage(b, 0, b.length);
            } else {
                i.lastUsed = (int) (System.currentTimeMillis() / 1000L);
            }
            System.currentTimeMillis();
        } catch (Exception ex) {
        }
    }
}
