/*
 * A text label, optionally with an icon, that can count down. In mode 1, endTime is an absolute
 * time the given number of seconds after construction; drawAt shows the remaining time, and
 * checkExpired sets expired once that time passes. In mode 0, endTime holds the raw seconds value
 * and the label is static. Icons are cached in Painter.cache by iconId and requested through
 * ActionDispatcher when they cannot be decoded from Storage.
 */
package bot;

public final class TimedLabel {

    public String text;
    public long endTime;
    public boolean expired;
    private byte mode;
    public short iconId;
    public short itemId;
    public TimedLabel(short iconId, short itemId, long seconds, String text, byte mode) {
        this.endTime = System.currentTimeMillis() + seconds * 1000L;
        this.text = text;
        this.iconId = iconId;
        this.itemId = itemId;
        this.mode = mode;
        if(this.mode == 0) {
            // Mode 0 keeps the raw seconds argument instead of an absolute time; checkExpired
            // ignores this mode.
            this.endTime = seconds;
        }
    }

    public final void drawAt(Graphics g, int x, int y) {
        TimedImage icon;
        // An itemId of -1 draws text only; any other value draws the cached icon first.
        if(this.itemId == - 1) {
            if(this.mode == 1) {
                int remaining = (int)((this.endTime - System.currentTimeMillis()) / 1000L);
                // Nothing is drawn once the countdown reaches zero.
                if(remaining > 0) {
                    Font.shadowFont.drawText(g, this.text + " : " + formatTime(remaining), x - 5, y + 1, 1);
                    Font.textFont.drawText(g, this.text + " : " + formatTime(remaining), x - 4, y, 1);
                }
            } else {
                Font.shadowFont.drawText(g, this.text, x + 1, y + 1, 1);
                Font.textFont.drawText(g, this.text, x, y, 1);
            }
        } else {
            // On a cache miss, an entry is stored even when decoding fails, so later calls
            // re-request the missing image at most once per 60000 ms.
            icon = (TimedImage)Painter.cache.get(String.valueOf(this.iconId));
            if(icon == null) {
                icon = new TimedImage();
                Painter.cache.put(String.valueOf(this.iconId), icon);
                icon.image = ImageStore.decode(Storage.read(String.valueOf(this.iconId)));
                if(icon.image == null) {
                    icon.lastUsed = System.currentTimeMillis();
                    ActionDispatcher.getInstance().requestImage(this.iconId);
                }
            } else if(icon.image == null && System.currentTimeMillis() - icon.lastUsed > 60000L) {
                icon.lastUsed = System.currentTimeMillis();
                ActionDispatcher.getInstance().requestImage(this.iconId);
            }

            // Nothing is drawn until the image is available.
            if(icon == null || icon.image == null) {
                return;
            }

            if(this.mode == 0) {
                int labelWidth = Font.shadowFont.textWidth(this.text + " : ");
                // The icon sits left of x by the label width plus twice its own width, a quarter
                // of its height down, with the text placed just right of it.
                g.drawImage(icon.image, x - labelWidth - (icon.image.getWidth() << 1), y + Graphics.imageHeight(icon.image) / 4, 0);
                Font.shadowFont.drawText(g, this.text, x - labelWidth - (icon.image.getWidth() << 1) + 1 + Graphics.imageWidth(icon.image), y + 1 + Graphics.imageHeight(icon.image) / 4, 0);
                Font.textFont.drawText(g, this.text, x - labelWidth - (icon.image.getWidth() << 1) + Graphics.imageWidth(icon.image), y + Graphics.imageHeight(icon.image) / 4, 0);
                return;
            } else if(this.mode == 1) {
                int remaining = (int)((this.endTime - System.currentTimeMillis()) / 1000L);
                int labelWidth = Font.shadowFont.textWidth(formatTime(remaining) + ":");
                g.drawImage(icon.image, x - labelWidth - (icon.image.getWidth() << 1), y + Graphics.imageHeight(icon.image) / 4, 0);
                Font.shadowFont.drawText(g, " : " + formatTime(remaining), x - labelWidth - (icon.image.getWidth() << 1) + 1 + Graphics.imageWidth(icon.image), y + 1 + Graphics.imageHeight(icon.image) / 4, 0);
                Font.textFont.drawText(g, " : " + formatTime(remaining), x - labelWidth - (icon.image.getWidth() << 1) + Graphics.imageWidth(icon.image), y + Graphics.imageHeight(icon.image) / 4, 0);
            }
        }

    }

    public final void checkExpired() {
        if(this.mode == 1 && System.currentTimeMillis() - this.endTime >= 0L) {
            this.expired = true;
            return;
        }
    }

    /**
     * Formats seconds as h:m, m:s or s without zero padding: 3725 gives 1:2, 125 gives 2:5 and 45
     * gives 45. Negative values under a minute give 0: followed by the negative seconds.
     */
    private static String formatTime(int v) {
        int seconds = v % 60;
        int minutes = v / 60 % 60;
        int hours = v / 60 / 60;
        return hours > 0 ? (hours + ":" + minutes) : (minutes > 0 ? (minutes + ":" + seconds) : (seconds < 0 ? ("0:" + seconds) : "" + seconds));
    }
}
