/*
 * Status label drawn on the HUD, either as text alone or with an icon, optionally with a
 * countdown. kind 1 counts down to an absolute expiry time and marks itself expired once that
 * passes. kind 0 keeps the raw duration value and never expires. Icons are looked up in a shared
 * sprite cache by icon id, loaded from the record store, and requested from the server when
 * missing.
 */
package game.core;

public final class TimedLabel {
    public String label;
    /**
     * 0 means no countdown; 1 means countdown until expireTime.
     */
    private byte kind;
    public short iconId;
    /**
     * -1 selects the text-only drawing path.
     */
    public short rowId;
    public boolean expired;
    public long expireTime;

    public TimedLabel(short iconId, short rowId, long duration, String label, byte kind) {
        // For timed labels duration is in seconds: 30 gives an expiry 30000 ms from now.
        this.expireTime = System.currentTimeMillis() + duration * 1000L;
        this.label = label;
        this.iconId = iconId;
        this.rowId = rowId;
        this.kind = kind;
        // kind 0 replaces the computed time with the raw duration; it is never compared against
        // the clock.
        if (this.kind == 0) {
            this.expireTime = duration;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // Text-only path: kind 1 shows "label : countdown" while time remains and draws nothing
        // after that; other kinds draw the plain label. Each text is drawn twice, shadow first,
        // one pixel apart.
        if (this.rowId == -1) {
            if (this.kind != 1) {
                TextRenderer.shadowFont.draw(g, this.label, x + 1, y + 1, 1);
                TextRenderer.textFont.draw(g, this.label, x, y, 1);
                return;
            }
            int t;
            if ((t = (int)((this.expireTime - System.currentTimeMillis()) / 1000L)) > 0) {
                TextRenderer.shadowFont.draw(g, new StringBuffer().append(this.label).append(" : ").append(formatCountdown(t)).toString(), x - 5, y + 1, 1);
                TextRenderer.textFont.draw(g, new StringBuffer().append(this.label).append(" : ").append(formatCountdown(t)).toString(), x - 4, y, 1);
                return;
            }
        } else {
            TimedImage z;
            // The cache entry is stored before its image is decoded, so a missing image is not
            // read from the store again on every frame.
            if ((z = (TimedImage)Sprites.cache.get(String.valueOf(this.iconId))) == null) {
                z = new TimedImage();
                Sprites.cache.put(String.valueOf(this.iconId), z);
                z.image = ImageLoader.decode(RecordStore2.read(String.valueOf(this.iconId)));
                // With no stored image the icon is requested from the server and the request time
                // recorded.
                if (z.image == null) {
                    z.lastUsed = System.currentTimeMillis();
                    ActionSender.getInstance().requestIcon(this.iconId);
                }
            } else if (z.image == null && System.currentTimeMillis() - z.lastUsed > 60000L) {
                z.lastUsed = System.currentTimeMillis();
                ActionSender.getInstance().requestIcon(this.iconId);
            }
            if (z != null && z.image != null) {
                if (this.kind == 0) {
                    // Shifts x left by the label's width and twice the icon width, then draws the
                    // label just right of the icon and a quarter of the icon's height lower.
                    g.drawImage(z.image, (x = x - TextRenderer.shadowFont.width(new StringBuffer().append(this.label).append(" : ").toString()) - (z.image.getWidth() << 1)), y + Graphics.imageHeight(z.image) / 4, 0);
                    TextRenderer.shadowFont.draw(g, this.label, x + 1 + Graphics.imageWidth(z.image), y + 1 + Graphics.imageHeight(z.image) / 4, 0);
                    TextRenderer.textFont.draw(g, this.label, x + Graphics.imageWidth(z.image), y + Graphics.imageHeight(z.image) / 4, 0);
                    return;
                }
                if (this.kind == 1) {
                    int t = (int)((this.expireTime - System.currentTimeMillis()) / 1000L);
                    g.drawImage(z.image, (x = x - TextRenderer.shadowFont.width(new StringBuffer().append(formatCountdown(t)).append(":").toString()) - (z.image.getWidth() << 1)), y + Graphics.imageHeight(z.image) / 4, 0);
                    TextRenderer.shadowFont.draw(g, new StringBuffer().append(" : ").append(formatCountdown(t)).toString(), x + 1 + Graphics.imageWidth(z.image), y + 1 + Graphics.imageHeight(z.image) / 4, 0);
                    TextRenderer.textFont.draw(g, new StringBuffer().append(" : ").append(formatCountdown(t)).toString(), x + Graphics.imageWidth(z.image), y + Graphics.imageHeight(z.image) / 4, 0);
                }
            }
        }
    }

    /**
     * Only kind 1 labels can expire; the flag is set once the clock reaches expireTime.
     */
    public final void updateExpiry() {
        if (this.kind == 1 && System.currentTimeMillis() - this.expireTime >= 0L) {
            this.expired = true;
        }
    }

    /**
     * Formats seconds as "h:m" when an hour or more remains, else "m:s", else bare seconds,
     * without zero padding. For example, 3725 gives "1:2", 125 gives "2:5" and 45 gives "45".
     * Because % keeps the sign, -65 gives minutes -1 and seconds -5, which falls through to
     * "0:-5".
     */
    private static String formatCountdown(int t) {
        int seconds = t % 60;
        int totalMinutes = t / 60;
        int minutes = totalMinutes % 60;
        int hours;
        if ((hours = totalMinutes / 60) > 0) {
            return new StringBuffer().append(hours).append(":").append(minutes).toString();
        }
        return minutes > 0 ? new StringBuffer().append(minutes).append(":").append(seconds).toString() : (seconds < 0 ? new StringBuffer().append("0:").append(seconds).toString() : String.valueOf(seconds));
    }
}
