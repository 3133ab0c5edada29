/*
 * Draws a status badge, either as shadowed text or as a cached icon beside text, and tracks when a
 * countdown badge has run out. The constructor fixes expireTime according to mode, draw picks the
 * text-only or icon layout from kind and mode, and checkExpired sets the expired flag that callers
 * read. Icons are shared through SpriteRenderer.cache, keyed by the icon id as a string, so every
 * badge with the same id reuses one TimedImage entry.
 */
package app.ui;

/**
 * A status badge with an optional icon and countdown.
 */
public final class Badge {
    /**
     * Absolute wall-clock milliseconds when mode is 1; with mode 0 it holds the raw constructor
     * argument instead.
     */
    public long expireTime;
    public String text;
    public boolean expired;
    public short iconId;
    public short kind;                // -1 = text-only badge
    /**
     * Mode 1 is a countdown that can expire. A text-only badge draws plain text for any other
     * value, while an icon badge draws only for 0 or 1.
     */
    private byte mode;

    public Badge(short iconId, short kind, long expireSeconds, String text, byte mode) {
        this.expireTime = System.currentTimeMillis() + expireSeconds * 1000L;
        this.text = text;
        this.iconId = iconId;
        this.kind = kind;
        this.mode = mode;
        // Mode 0 replaces the computed deadline with the raw value, so expireSeconds is not
        // treated as a duration there.
        if (this.mode == 0) {
            this.expireTime = expireSeconds;
        }
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        if (kind == -1) {
            if (mode != 1) {
                // The text is drawn one pixel down and right in the shadow font, then at the exact
                // spot in the text font, which gives a drop shadow.
                Fonts.shadowFont.draw(g, this.text, screenX + 1, screenY + 1, 1);
                Fonts.textFont.draw(g, this.text, screenX, screenY, 1);
                return;
            }
            // Whole seconds left, truncated. Once this reaches 0 a text-only countdown draws
            // nothing at all. Example: 90500 ms left gives 90, shown as "1:30".
            int remaining = (int)((this.expireTime - System.currentTimeMillis()) / 1000L);
            if (remaining > 0) {
                Fonts.shadowFont.draw(g, this.text + " : " + formatTime(remaining),
                    screenX - 5, screenY + 1, 1);
                Fonts.textFont.draw(g, this.text + " : " + formatTime(remaining),
                    screenX - 4, screenY, 1);
                return;
            }
        } else {
            // Look up the icon image in the cache.
            TimedImage timedImage = (TimedImage)SpriteRenderer.cache.get(String.valueOf(this.iconId));
            // The entry is cached before loading, so later frames find it and go to the 60-second
            // retry check instead of reading storage again.
            if (timedImage == null) {
                // First use: cache an entry, load it from storage and request it from the server if missing.
                timedImage = new TimedImage();
                SpriteRenderer.cache.put(String.valueOf(this.iconId), timedImage);
                timedImage.image = MessageHandler.loadImage(SettingsStore.pathFor(String.valueOf(this.iconId)));
                if (timedImage.image == null) {
                    // lastUsed is set only when loading failed, so the retry check below measures
                    // the time since the last server request.
                    timedImage.lastUsed = System.currentTimeMillis();
                    PacketSender.getInstance().requestSprite(this.iconId);
                }
            } else if (timedImage.image == null && System.currentTimeMillis() - timedImage.lastUsed > 60000L) {
                // Image still pending after 60s — re-request from server.
                timedImage.lastUsed = System.currentTimeMillis();
                PacketSender.getInstance().requestSprite(this.iconId);
            }
            // The icon starts left of screenX by the measured text width plus two image widths,
            // and the text starts one image width after the icon. Example: screenX 200, text width
            // 50 and both width calls giving 16 put the icon at 118 and the text at 134.
            if (timedImage != null && timedImage.image != null) {
                if (mode == 0) {
                    int textWidth = Fonts.shadowFont.stringWidth(text + " : ");
                    g.drawImage(timedImage.image,
                        screenX - textWidth - (timedImage.image.getWidth() << 1),
                        screenY + Graphics.imageHeight(timedImage.image) / 4, 0);
                    Fonts.shadowFont.draw(g, text,
                        screenX - textWidth - (timedImage.image.getWidth() << 1) + 1 + Graphics.imageWidth(timedImage.image),
                        screenY + 1 + Graphics.imageHeight(timedImage.image) / 4, 0);
                    Fonts.textFont.draw(g, text,
                        screenX - textWidth - (timedImage.image.getWidth() << 1) + Graphics.imageWidth(timedImage.image),
                        screenY + Graphics.imageHeight(timedImage.image) / 4, 0);
                    return;
                } else if (mode == 1) {
                    // In mode 1 the icon offset uses the width of the time plus ":", while the
                    // drawn string is " : " and the time, without the badge text.
                    int remaining = (int)((this.expireTime - System.currentTimeMillis()) / 1000L);
                    int timeWidth = Fonts.shadowFont.stringWidth(formatTime(remaining) + ":");
                    g.drawImage(timedImage.image,
                        screenX - timeWidth - (timedImage.image.getWidth() << 1),
                        screenY + Graphics.imageHeight(timedImage.image) / 4, 0);
                    Fonts.shadowFont.draw(g, " : " + formatTime(remaining),
                        screenX - timeWidth - (timedImage.image.getWidth() << 1) + 1 + Graphics.imageWidth(timedImage.image),
                        screenY + 1 + Graphics.imageHeight(timedImage.image) / 4, 0);
                    Fonts.textFont.draw(g, " : " + formatTime(remaining),
                        screenX - timeWidth - (timedImage.image.getWidth() << 1) + Graphics.imageWidth(timedImage.image),
                        screenY + Graphics.imageHeight(timedImage.image) / 4, 0);
                    return;
                }
            }
        }
    }

    /**
     * Only countdown badges expire. The flag is set once the current time reaches expireTime and
     * is never cleared here.
     */
    public final void checkExpired() {
        if (this.mode == 1 && System.currentTimeMillis() - this.expireTime >= 0L) {
            this.expired = true;
        }
    }

    /**
     * Shows hours:minutes from one hour up and minutes:seconds from one minute up, without zero
     * padding. Example: 3725 gives "1:2", 125 gives "2:5" and 42 gives "42".
     */
    private static String formatTime(int seconds) {
        int secs = seconds % 60;
        int minutes = seconds / 60;
        int mins = minutes % 60;
        int hours = minutes / 60;
        if (hours > 0) {
            return hours + ":" + mins;
        }
        if (mins > 0) {
            return mins + ":" + secs;
        }
        if (secs < 0) {
            return "0:" + secs;
        }
        return String.valueOf(secs);
    }
}
