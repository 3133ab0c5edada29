/*
 * Draws a timed or labelled status badge, either as text alone or with an icon looked up in
 * ImageCache and requested through ActionSender when missing. Display mode 1 shows a live
 * countdown and lets checkExpiry mark the badge expired; mode 0 shows the label and keeps its raw
 * end value unchanged.
 */
package app.game;

public final class StatusBadge {
	public long expiresAt;
	public String label;
	public short iconId;
	public short layout;
	public boolean expired;
	private byte displayMode;

	public StatusBadge(short iconId, short layout, long durationOrEndTime, String label, byte displayMode) {
		// Mode 0 takes the last argument as is; other modes treat it as seconds from now, so 90
		// gives now plus 90000 ms.
		this.expiresAt = System.currentTimeMillis() + durationOrEndTime * 1000;
		this.label = label;
		this.iconId = iconId;
		this.layout = layout;
		this.displayMode = displayMode;
		if (this.displayMode == 0) {
			this.expiresAt = durationOrEndTime;
		}
	}

	public final void draw(GraphicsCanvas graphics, int x, int y) {
		// A layout of -1 means text only; the shadow copy is drawn one pixel down and right first.
		// A countdown that has reached 0 draws nothing.
		if (this.layout == -1) {
			if (this.displayMode != 1) {
				TextDrawer.shadowFont.drawText(graphics, this.label, x + 1, y + 1, 1);
				TextDrawer.textFont.drawText(graphics, this.label, x, y, 1);
			} else {
				int remaining = (int) ((this.expiresAt - System.currentTimeMillis()) / 1000);
				if (remaining > 0) {
					TextDrawer.shadowFont.drawText(graphics, this.label + " : " + formatTime(remaining), x - 5, y + 1, 1);
					TextDrawer.textFont.drawText(graphics, this.label + " : " + formatTime(remaining), x - 4, y, 1);
				}
			}
		} else {
			ImageCacheEntry entry = (ImageCacheEntry) ImageCache.entries.get(String.valueOf(this.iconId));
			// On a first miss a placeholder entry is stored so later frames skip the lookup. If
			// the stored config yields no image, the icon is requested and the time noted, and it
			// is requested again at most once a minute while still missing.
			if (entry == null) {
				entry = new ImageCacheEntry();
				ImageCache.entries.put(String.valueOf(this.iconId), entry);
				entry.image = DefaultRegistrations.resolve(ConfigStore.get(String.valueOf(this.iconId)));
				if (entry.image == null) {
					entry.thoiGianTruyCap = System.currentTimeMillis();
					ActionSender.getInstance().requestImage(this.iconId);
				}
			} else if (entry.image == null && System.currentTimeMillis() - entry.thoiGianTruyCap > 60000) {
				entry.thoiGianTruyCap = System.currentTimeMillis();
				ActionSender.getInstance().requestImage(this.iconId);
			}

			if (entry != null && entry.image != null) {
				if (this.displayMode == 0) {
					int labelWidth = TextDrawer.shadowFont.width(this.label + " : ");
					// The icon sits left of x by the label width plus twice its own width, and a
					// quarter of its height lower.
					graphics.drawImage(entry.image, x - labelWidth - (entry.image.getWidth() << 1),
							y + GraphicsCanvas.imageHeight(entry.image) / 4, 0);
					TextDrawer.shadowFont.drawText(graphics, this.label,
							x - labelWidth - (entry.image.getWidth() << 1) + 1 + GraphicsCanvas.imageWidth(entry.image),
							y + 1 + GraphicsCanvas.imageHeight(entry.image) / 4, 0);
					TextDrawer.textFont.drawText(graphics, this.label,
							x - labelWidth - (entry.image.getWidth() << 1) + GraphicsCanvas.imageWidth(entry.image),
							y + GraphicsCanvas.imageHeight(entry.image) / 4, 0);
				} else if (this.displayMode == 1) {
					// In mode 1 with an icon, only the remaining time is drawn after it, not the
					// label.
					int remaining = (int) ((this.expiresAt - System.currentTimeMillis()) / 1000);
					int labelWidth = TextDrawer.shadowFont.width(formatTime(remaining) + ":");
					graphics.drawImage(entry.image, x - labelWidth - (entry.image.getWidth() << 1),
							y + GraphicsCanvas.imageHeight(entry.image) / 4, 0);
					TextDrawer.shadowFont.drawText(graphics, " : " + formatTime(remaining),
							x - labelWidth - (entry.image.getWidth() << 1) + 1 + GraphicsCanvas.imageWidth(entry.image),
							y + 1 + GraphicsCanvas.imageHeight(entry.image) / 4, 0);
					TextDrawer.textFont.drawText(graphics, " : " + formatTime(remaining),
							x - labelWidth - (entry.image.getWidth() << 1) + GraphicsCanvas.imageWidth(entry.image),
							y + GraphicsCanvas.imageHeight(entry.image) / 4, 0);
				}
			}
		}
	}

	public final void checkExpiry() {
		// Only mode 1 badges ever expire.
		if (this.displayMode == 1 && System.currentTimeMillis() - this.expiresAt >= 0) {
			this.expired = true;
		}
	}

	/**
	 * Shows hours:minutes past an hour, minutes:seconds past a minute, else plain seconds, with no
	 * zero padding: 3725 gives 1:2, 125 gives 2:5, 45 gives 45.
	 */
	private static String formatTime(int seconds) {
		int remainingSeconds = seconds % 60;
		int totalMinutes = seconds / 60;
		int minutes = totalMinutes % 60;
		int hours = totalMinutes / 60;
		if (hours > 0) {
			return hours + ":" + minutes;
		} else if (minutes > 0) {
			return minutes + ":" + remainingSeconds;
		} else {
			return remainingSeconds < 0 ? "0:" + remainingSeconds : String.valueOf(remainingSeconds);
		}
	}
}
