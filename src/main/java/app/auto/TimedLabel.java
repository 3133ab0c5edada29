/*
 * Draws a label either as plain text or as an icon followed by text or a countdown, and reports
 * when a countdown has passed its deadline. With timerMode 1, expireTime is an absolute deadline
 * in milliseconds and the remaining time is shown through formatTime. Mode 0 keeps the raw number
 * passed in and shows the text only. Icons come from Image2.cache keyed by itemId; they are
 * decoded from Prefs on first use, or requested from Downloader when Prefs has none.
 */
package app.auto;

/**
 * A text label with an optional icon and an optional countdown
 * ("name : 0:30").
 */
public final class TimedLabel {
    public long expireTime;
    public String text;
    public boolean expired;
    public short itemId;
    public short iconIndex;
    private byte timerMode;

    public TimedLabel(short itemId, short iconIndex, long expireTimeSec, String text, byte timerMode) {
        // The seconds argument becomes a deadline. For mode 0 it is overwritten below with the raw
        // argument, so mode 0 labels never count down.
        this.expireTime = System.currentTimeMillis() + expireTimeSec * 1000L;
        this.text = text;
        this.itemId = itemId;
        this.iconIndex = iconIndex;
        this.timerMode = timerMode;
        if (this.timerMode == 0)
            this.expireTime = expireTimeSec;
    }

    public final void paint(Graphics g, int x, int y) {
        if (iconIndex == -1) {
            if (timerMode != 1) {
                Font.shadow.drawString(g, text, x + 1, y + 1, 1);
                Font.plain.drawString(g, text, x, y, 1);
            } else {
                int seconds = (int) ((expireTime - System.currentTimeMillis()) / 1000L);
                // The countdown text disappears once less than one full second remains.
                if (seconds > 0) {
                    Font.shadow.drawString(g, new StringBuffer().append(text).append(" : ").append(formatTime(seconds)).toString(), x - 5, y + 1, 1);
                    Font.plain.drawString(g, new StringBuffer().append(text).append(" : ").append(formatTime(seconds)).toString(), x - 4, y, 1);
                }
            }
            return;
        }

        TimedImage entry;
        if ((entry = (TimedImage) Image2.cache.get(String.valueOf(itemId))) == null) {
            entry = new TimedImage();
            // The entry is cached before decoding, so a failed decode is not retried on every
            // frame. lastUsed then limits download requests to one per 60 s: a request at time t
            // is repeated on the first paint after t + 60000 ms.
            Image2.cache.put(String.valueOf(itemId), entry);
            entry.image = ImageDecoder.decode(Prefs.get(String.valueOf(itemId)));
            if (entry.image == null) {
                entry.lastUsed = System.currentTimeMillis();
                Downloader.getInstance().requestImage(itemId);
            }
        } else if (entry.image == null && System.currentTimeMillis() - entry.lastUsed > 60000L) {
            entry.lastUsed = System.currentTimeMillis();
            Downloader.getInstance().requestImage(itemId);
        }

        if (entry != null && entry.image != null) {
            if (timerMode == 0) {
                int textWidth = Font.shadow.stringWidth(new StringBuffer().append(text).append(" : ").toString());
                // x acts as a right anchor. The icon is placed textWidth plus twice its own width
                // to the left and a quarter of its height down, with the text just after it and a
                // 1 px shadow offset.
                g.drawImage(entry.image, x - textWidth - (entry.image.getWidth() << 1), y + Graphics.getImageHeight(entry.image) / 4, 0);
                Font.shadow.drawString(g, text, x - textWidth - (entry.image.getWidth() << 1) + 1 + Graphics.getImageWidth(entry.image), y + 1 + Graphics.getImageHeight(entry.image) / 4, 0);
                Font.plain.drawString(g, text, x - textWidth - (entry.image.getWidth() << 1) + Graphics.getImageWidth(entry.image), y + Graphics.getImageHeight(entry.image) / 4, 0);
            } else if (timerMode == 1) {
                int seconds = (int) ((expireTime - System.currentTimeMillis()) / 1000L);
                int textWidth = Font.shadow.stringWidth(new StringBuffer().append(formatTime(seconds)).append(":").toString());
                g.drawImage(entry.image, x - textWidth - (entry.image.getWidth() << 1), y + Graphics.getImageHeight(entry.image) / 4, 0);
                Font.shadow.drawString(g, new StringBuffer().append(" : ").append(formatTime(seconds)).toString(),
                        x - textWidth - (entry.image.getWidth() << 1) + 1 + Graphics.getImageWidth(entry.image), y + 1 + Graphics.getImageHeight(entry.image) / 4, 0);
                Font.plain.drawString(g, new StringBuffer().append(" : ").append(formatTime(seconds)).toString(),
                        x - textWidth - (entry.image.getWidth() << 1) + Graphics.getImageWidth(entry.image), y + Graphics.getImageHeight(entry.image) / 4, 0);
            }
        }
    }

    /**
     * Only mode 1 labels expire. Once the current time reaches expireTime the flag is set, and
     * nothing here clears it.
     */
    public final void checkExpired() {
        if (timerMode != 1 || System.currentTimeMillis() - expireTime < 0L)
            return;
        expired = true;
    }

    /**
     * With hours present the seconds are dropped, and no field is zero-padded: 3725 s gives "1:2",
     * 65 s gives "1:5" and 45 s gives "45".
     */
    private static String formatTime(int seconds) {
        int s = seconds % 60;
        int mins = (seconds / 60) % 60;
        int hours = (seconds / 60) / 60;
        if (hours > 0)
            return new StringBuffer().append(hours).append(":").append(mins).toString();
        if (mins > 0)
            return new StringBuffer().append(mins).append(":").append(s).toString();
        if (s < 0)
            return new StringBuffer().append("0:").append(s).toString();
        return String.valueOf(s);
    }
}
