/*
 * Moves a view point smoothly toward whatever the target PlayerState follows, preferring
 * followSprite to followPlayer, and draws a frame chosen by direction at that point. update runs
 * each tick before draw. reset clears all motion and the target's follow links when nothing is
 * followed, or when the view is inside the box around the target or cooldown is zero.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class SpriteFollower {
	public int cooldown;
	private PlayerState target;
	public int viewX;
	private int targetX;
	public int viewY;
	private int targetY;
	private int velocityX;
	private int velocityY;
	private int remainderX;
	private int remainderY;
	private SpriteSheet sprites;
	private static byte[] frameIndexTable = { 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2,
			1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0 };
	private static int[] angleThresholds = { 0, 15, 37, 52, 75, 105, 127, 142,
			165, 195, 217, 232, 255, 285, 307, 322, 345, 370 };
	private static int[] frameDelays = { 0, 0, 0, 7, 6,
			6, 6, 2, 2, 3, 3, 4, 5, 5, 5, 1 };

	public SpriteFollower(PlayerState target, SpriteSheet sprites) {
		this.cooldown = 0;
		this.sprites = null;
		this.target = target;
		this.sprites = sprites;
	}

	public final void update() {
		if (target.followSprite == null
				&& target.followPlayer == null) {
			this.reset();
			return;
		}
		if (target.followSprite != null) {
			this.targetX = target.followSprite.x;
			this.targetY = target.followSprite.y - target.followSprite.height / 4;
		} else if (target.followPlayer != null) {
			this.targetX = target.followPlayer.x;
			this.targetY = target.followPlayer.y - target.followPlayer.height / 4;
		}
		final int dx = this.targetX - this.viewX;
		final int dy = this.targetY - this.viewY;
		// closer targets are approached with a smaller smoothing shift
		int shift = 4;
		// The signed sum dx + dy is used, not a magnitude, so dx=100 and dy=-80 count as 20 and
		// pick shift 2.
		final int distance = dx + dy;
		if (distance < 60) {
			shift = 3;
		}
		if (distance < 30) {
			shift = 2;
		}
		if (this.viewX != this.targetX) {
			// Gaps of 1 to 4 pixels in either direction snap straight to the target.
			if (dx <= 0 || dx >= 5) {
				if (dx >= 0 || dx <= -5) {
					// The gap times 4 goes into a remainder that keeps its low 4 bits. With a gap
					// of 40 and shift 4, the view moves 160 >> 4 = 10 pixels. With shift 2 it
					// moves the whole gap.
					this.velocityX = this.targetX - this.viewX << 2;
					this.remainderX += this.velocityX;
					this.viewX += this.remainderX >> shift;
					this.remainderX &= 0xF;
				} else {
					this.viewX = this.targetX;
				}
			} else {
				this.viewX = this.targetX;
			}
		}
		if (this.viewY != this.targetY) {
			if (dy <= 0 || dy >= 5) {
				if (dy >= 0 || dy <= -5) {
					this.velocityY = this.targetY - this.viewY << 2;
					this.remainderY += this.velocityY;
					this.viewY += this.remainderY >> shift;
					this.remainderY &= 0xF;
				} else {
					this.viewY = this.targetY;
				}
			} else {
				this.viewY = this.targetY;
			}
		}
		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;
		// The box reaches a quarter of the followed object's width and height each way from the
		// target point.
		if (target.followSprite != null) {
			minX = this.targetX - this.target.followSprite.width / 4;
			maxX = this.targetX + this.target.followSprite.width / 4;
			minY = this.targetY - this.target.followSprite.height / 4;
			maxY = this.targetY + this.target.followSprite.height / 4;
		} else if (target.followPlayer != null) {
			minX = this.targetX - this.target.followPlayer.width / 4;
			maxX = this.targetX + this.target.followPlayer.width / 4;
			minY = this.targetY - this.target.followPlayer.height / 4;
			maxY = this.targetY + this.target.followPlayer.height / 4;
		}
		if (this.cooldown > 0) {
			--this.cooldown;
		}
		// Following goes on only while cooldown is non-zero and the view is outside the box.
		// Cooldown reaching zero resets even when the view is outside.
		if (this.cooldown != 0
				&& (this.viewX < minX || this.viewX > maxX
						|| this.viewY < minY || this.viewY > maxY)) {
			return;
		}
		this.reset();
	}

	/**
	 * Zeroes all motion state and clears the target's follow links, refreshing the target only if
	 * it is flagged.
	 */
	private void reset() {
		this.target.followTarget = null;
		this.remainderY = 0;
		this.remainderX = 0;
		this.velocityY = 0;
		this.velocityX = 0;
		this.targetY = 0;
		this.targetX = 0;
		this.viewY = 0;
		this.viewX = 0;
		this.target.clearFollow();
		if (this.target.needsRefresh) {
			this.target.refresh();
		}
	}

	public final void draw(GraphicsCanvas g) {
		// y is negated so that up on screen counts as a positive angle.
		final int angle = TrigMath.atan2Degrees(
				this.targetX - this.viewX, -(this.targetY - this.viewY));
		int frame = 0;
		// frame is the first band that holds the angle, so an angle exactly on a threshold takes
		// the lower band. The last band, 345 to 370, maps to 0.
		for (int i = 0; i < SpriteFollower.angleThresholds.length - 1; i++) {
			if (angle >= SpriteFollower.angleThresholds[i]
					&& angle <= SpriteFollower.angleThresholds[i + 1]) {
				frame = i >= 16 ? 0 : i;
				break;
			}
		}
		// Any exception from the lookup or draw is caught and dropped, so nothing is drawn this
		// tick.
		try {
			ImageCache.draw(
					g,
					this.sprites.frames[SpriteFollower.frameIndexTable[frame]],
					this.viewX,
					this.viewY,
					SpriteFollower.frameDelays[frame], Graphics.VCENTER
							| Graphics.HCENTER);
		} catch (Exception ex) {
		}
	}
}
