package app.game;

import javax.microedition.lcdui.Graphics;

public final class SpeechBubble extends EffectBase implements Listener {
	public static SpeechBubble current;
	private int bubbleWidth = 100;
	public MenuItem nextButton;
	private String[] allLines;
	private int lineIndex;
	private String[] lines;
	private int ttl;
	private PlayerState target;
	private int anchorX;
	private int anchorY;
	private int heightOffset;
	private int rise;

	/**
	 * A hint is split on newlines. One line gets a standalone bubble; several lines are chained,
	 * one bubble per line, each shown after the nextButton fires event 8000.
	 */
	public static void show(String hint, int duration, PlayerState player) {
		String[] subs = TrigMath.splitRecursive(hint, "\n", 0);
		if (subs.length == 1) {
			createBubble(subs[0], 1000, player);
		} else {
			SpeechBubble.current = createBubble(subs[0], 1000, player);
			SpeechBubble.current.lineIndex = 0;
			SpeechBubble.current.allLines = subs;
			SpeechBubble.current.nextButton = new MenuItem(Labels.Y,
					SpeechBubble.current, 8000, null);
		}
	}

	public static SpeechBubble createBubble(String text, int duration,
			PlayerState player) {
		SpeechBubble b = new SpeechBubble();
		// Text under 10 characters gets the narrow 64-pixel bubble. A 128-pixel-wide screen always
		// gets a full-width bubble.
		if (text.length() < 10) {
			b.bubbleWidth = 64;
		}
		if (GameCanvas.screenWidth == 128) {
			b.bubbleWidth = 128;
		}
		// Wrapping at the width minus 10 leaves 5 pixels of padding on each side.
		b.lines = TextDrawer.splitter.split(text, b.bubbleWidth - 10);
		b.ttl = duration;
		b.target = player;
		b.anchorX = b.target.x;
		b.anchorY = b.target.y;
		// Registering on the target means a newer bubble for the same player replaces this one,
		// and update then removes the older bubble.
		b.target.speechBubble = b;
		b.rise = 7;
		EffectBase.activeEffects.addElement(b);
		return b;
	}

	public final void update() {
		if (this.target != null) {
			// cap nhat vi tri
			this.anchorX = this.target.x;
			this.anchorY = this.target.y;
			this.heightOffset = this.target.height + 10;
		}
		if (this.ttl > 0) {
			this.ttl--;
		}
		// Rise counts down from 7 to 1, so the bubble slides up 6 pixels over its first frames.
		if (this.rise > 1) {
			this.rise--;
		}
		if ((this.target != null && this.target.speechBubble != null && this.target.speechBubble != this)
				|| (this.target != null && this.target.speechBubble == null)
				|| this.ttl == 0) {
			EffectBase.pendingRemoval.removeElement(this);
			EffectBase.activeEffects.removeElement(this);
		}
	}

	public final void draw(GraphicsCanvas g) {
		int dx = this.anchorX;
		int dy = this.anchorY;
		int rad = 12;
		// ve nen
		g.setColor(0xFFFFFF);
		// The box grows upward by 12 pixels per line. Its bottom is always 3 pixels below the
		// base; for 2 lines the height is 37.
		g.fillRoundRect(dx - this.bubbleWidth / 2 - 1, dy - this.heightOffset - 15
				+ this.rise - this.lines.length * 12 - 10, this.bubbleWidth + 2,
				(this.lines.length + 1) * 12 + 1, rad, rad);
		// ve vien
		g.setColor(0x000000);
		g.drawRoundRect(dx - this.bubbleWidth / 2 - 1, dy - this.heightOffset - 15
				+ this.rise - this.lines.length * 12 - 10, this.bubbleWidth + 1,
				(this.lines.length + 1) * 12, rad, rad);

		// The tail is drawn 2 pixels below the base, one pixel inside the box's bottom edge, so it
		// joins the outline.
		ImageCache.draw(
				g,
				941,
				dx - 3,
				dy - this.heightOffset - 15 + this.rise + 2, 0,
				Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < this.lines.length; i++) {
			TextDrawer.splitter.drawText(g, this.lines[i], dx, dy
					- this.heightOffset - 15 + this.rise + i * 12
					- this.lines.length * 12 - 4, 2);
		}
	}

	// shows the next line of a multi-line bubble, or ends the sequence
	public final void onAction(int id, Object data) {
		if (id == 8000) {
			// The chain is driven through the static current field, not this, because the nextButton's
			// listener is the first bubble of the chain.
			SpeechBubble cur = SpeechBubble.current;
			int i = cur.lineIndex;
			i++;
			if (i >= cur.allLines.length) {
				// Clearing the target's bubble makes the last bubble remove itself on its next
				// update.
				cur.target.speechBubble = null;
				SpeechBubble.current = null;
				return;
			}
			// Creating the next bubble replaces the target's bubble. allLines and nextButton are copied
			// from current before current is reassigned.
			cur = SpeechBubble.createBubble(cur.allLines[i], 1000, cur.target);
			cur.lineIndex = i;
			cur.allLines = SpeechBubble.current.allLines;
			cur.nextButton = SpeechBubble.current.nextButton;
			SpeechBubble.current = cur;
		}
	}
}
