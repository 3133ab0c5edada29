/*
 * Caches effect images by the decimal string of their id. getEffect creates an entry on first
 * request. While the entry has no image, it tries a lookup through MessageHandler and
 * SettingsStore, then, no more than once every 10 seconds per entry, a bundled PNG and finally a
 * server request. loadEffect stores the bytes that arrive from the server, so a later getEffect
 * returns the decoded image.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class EffectCache
{
    public static ObjectMap effectCache;
    public static ObjectMap spareCache;
    
    static {
        effectCache = new ObjectMap();
        spareCache = new ObjectMap();
    }
    
    public static ImageCacheEntry getEffect(short effectId)
    {
        try
        {
            ImageCacheEntry imageCacheEntry = null;
            imageCacheEntry = (ImageCacheEntry) effectCache.get(String.valueOf(effectId));
            
            if(imageCacheEntry == null || imageCacheEntry != null && imageCacheEntry.image == null)
            {
                
                if(imageCacheEntry == null)
                {
                    imageCacheEntry = new ImageCacheEntry();
                    
                    effectCache.put(String.valueOf(effectId), imageCacheEntry);
                }
                
                // The settings lookup runs on every call while the image is missing, before the
                // 10-second throttle is checked.
                imageCacheEntry.image = MessageHandler.lookup(SettingsStore.get(new StringBuffer().append("effect ").append(effectId).toString()));
                
                // cachedAt holds whole seconds. With cachedAt at 1000, a call at second 1005 skips
                // the retry and one at 1011 retries.
                if(imageCacheEntry.image == null && System.currentTimeMillis() / 1000L - imageCacheEntry.cachedAt > 10L)
                {
                    
                    imageCacheEntry.cachedAt = (int)(System.currentTimeMillis() / 1000L);
                    
                    // Only non-negative ids are looked up as bundled files under /eff_auto/.
                    if(effectId >= 0)
                    {
                        imageCacheEntry.image = Game.loadImage(new StringBuffer().append("/eff_auto/").append(effectId).append(".png").toString());
                    }
                    
                    if(imageCacheEntry.image == null && GameConnection.getInstance().isConnected())
                    {
                        PacketSender.getInstance().requestEffect(effectId);
                        
                        // The timestamp is renewed after the request, so the next request waits
                        // another 10 seconds.
                        imageCacheEntry.cachedAt = (int) (System.currentTimeMillis() / 1000L);
                    }
                }
                
                System.currentTimeMillis();
            }
            
            return imageCacheEntry;
        }
        catch(Exception x)
        {
            return null;
        }
    }
    
    public static void loadEffect(short effectId, byte[] data)
    {
        try
        {
            ImageCacheEntry imageCacheEntry = (ImageCacheEntry) effectCache.get(String.valueOf(effectId));
            
            if(imageCacheEntry == null)
            {
                imageCacheEntry = new ImageCacheEntry();
            }
            
            // The entry is stored before decoding, so a failed decode still leaves it in the cache
            // for getEffect's later attempts.
            effectCache.put(String.valueOf(effectId), imageCacheEntry);
            
            // Empty data only stamps cachedAt, which delays getEffect's next load or request by 10
            // seconds.
            if(data.length > 0)
            {
                imageCacheEntry.image = Image.createImage(data, 0, data.length);
            } else
            {
                imageCacheEntry.cachedAt = (int)(System.currentTimeMillis() / 1000L);
            }
            
            System.currentTimeMillis();
            
        }
        catch(Exception x)
        {
        }
    }
    
}
