/*
 * Draws a short label at a given point, either plain text or an item icon followed by text. In
 * countdown mode it shows the time left until expireAt, and update marks it finished once that
 * time passes; draw never changes that state. Icons come from the shared ImageCache, and a missing
 * one is loaded from local storage or requested through PacketSender.
 */
package unnamed;

/**
 * A floating UI label that displays text or an item icon,
 * optionally with a countdown timer.
 */
public final class FloatingLabel {

	public static final byte MODE_STATIC = 0;
	public static final byte MODE_COUNTDOWN = 1;

	public long expireAt;
	public String text;
	public short itemId;

	public boolean finished;
	public short targetId;
	private byte mode;

	public FloatingLabel(short itemId, short targetId, long duration, String text, byte mode) {
		// duration is in seconds for countdown mode; in static mode it is stored unchanged in
		// expireAt, which static drawing never reads.
		this.expireAt = System.currentTimeMillis() + duration * 1000;
		this.text = text;
		this.itemId = itemId;
		this.targetId = targetId;
		this.mode = mode;
		if (this.mode == MODE_STATIC) {
			expireAt = duration;
		}
	}

	public final void draw(Graphics context, int originX, int originY) {
		// A targetId of -1 selects text-only drawing; the text is drawn in smallFont one pixel
		// down and right, then in outlineFont on top.
		if (targetId == -1) {
			if (mode != 1) {
				Fonts.smallFont.drawString(context, this.text, originX + 1, originY + 1, 1);
				Fonts.outlineFont.drawString(context, this.text, originX, originY, 1);
				return;
			}
			int remaining;
			// Whole seconds left; the text is hidden once this reaches 0, e.g. 900 ms left
			// truncates to 0.
			if ((remaining = (int) ((this.expireAt - System.currentTimeMillis()) / 1000L)) > 0) {
				Fonts.smallFont.drawString(context, new StringBuffer().append(text).append(" : ").append(formatTime(remaining)).toString(), originX - 5, originY + 1, 1);
				Fonts.outlineFont.drawString(context, new StringBuffer().append(text).append(" : ").append(formatTime(remaining)).toString(), originX - 4, originY, 1);
			}
		} else {
			ImageEntry entry;
			// The cache entry is stored before loading so later frames find it; while its image is
			// still absent, a request is sent and then repeated at most once per 60 seconds.
			if ((entry = (ImageEntry) ImageCache.images.get(String.valueOf(this.itemId))) == null) {
				entry = new ImageEntry();
				ImageCache.images.put(String.valueOf(this.itemId), entry);
				entry.image = ResourceLoader.load(SettingStore.getPath(String.valueOf(this.itemId)));
				if (entry.image == null) {
					entry.lastUsed = System.currentTimeMillis();
					PacketSender.getInstance().requestIcon(this.itemId);
				}
			} else if (entry.image == null && System.currentTimeMillis() - entry.lastUsed > 60000) {
				entry.lastUsed = System.currentTimeMillis();
				PacketSender.getInstance().requestIcon(this.itemId);
			}
			if (entry != null && entry.image != null) {
				if (mode == MODE_STATIC) {
					int width = Fonts.smallFont.stringWidth(new StringBuffer().append(text).append(" : ").toString());
					// The icon sits two icon widths plus the text-prefix width left of originX,
					// lowered by a quarter of its height, and the text starts one icon width to
					// its right.
					context.drawImage(entry.image, originX - width - (entry.image.getWidth() << 1), originY + Graphics.imageHeight(entry.image) / 4, 0);
					Fonts.smallFont.drawString(context, text, originX - width - (entry.image.getWidth() << 1) + 1 + Graphics.imageWidth(entry.image), originY + 1 + Graphics.imageHeight(entry.image) / 4, 0);
					Fonts.outlineFont.drawString(context, text, originX - width - (entry.image.getWidth() << 1) + Graphics.imageWidth(entry.image), originY + Graphics.imageHeight(entry.image) / 4, 0);
				} else if (mode == MODE_COUNTDOWN) {
					// This branch draws even when remaining is 0 or negative.
					int remaining = (int) ((this.expireAt - System.currentTimeMillis()) / 1000L);
					int width = Fonts.smallFont.stringWidth(new StringBuffer().append(formatTime(remaining)).append(":").toString());
					context.drawImage(entry.image, originX - width - (entry.image.getWidth() << 1), originY + Graphics.imageHeight(entry.image) / 4, 0);
					Fonts.smallFont.drawString(context, new StringBuffer().append(" : ").append(formatTime(remaining)).toString(), originX - width - (entry.image.getWidth() << 1) + 1 + Graphics.imageWidth(entry.image), originY + 1 + Graphics.imageHeight(entry.image) / 4, 0);
					Fonts.outlineFont.drawString(context, new StringBuffer().append(" : ").append(formatTime(remaining)).toString(), originX - width - (entry.image.getWidth() << 1) + Graphics.imageWidth(entry.image), originY + Graphics.imageHeight(entry.image) / 4, 0);
				}
			}
		}
	}

	public final void update() {
		if (mode != MODE_COUNTDOWN) return;
		// This is time past expiry; finished is set once it is zero or more.
		long remaining = System.currentTimeMillis() - expireAt;
		if (remaining >= 0) finished = true;
	}

	/**
	 * Gives h:m when there are hours, m:s when there are minutes, else just seconds, with no zero
	 * padding: 3725 gives 1:2, 125 gives 2:5 and 45 gives 45, while negative input under a minute
	 * gives 0: followed by the negative seconds.
	 */
	private static String formatTime(int seconds) {
        int secs = seconds % 60;
        int hours;
        int mins = (hours = seconds / 60) % 60;
        hours /= 60;
        return hours > 0? new StringBuffer().append(hours).append(":").append(mins).toString() :
            mins > 0? (new StringBuffer()).append(mins).append(":").append(secs).toString() :
            secs < 0? (new StringBuffer()).append("0:").append(secs).toString() :
            String.valueOf(secs);
    }
}
