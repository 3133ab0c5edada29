/*
 * Drives touch scrolling of a list, row or grid along one axis, vertical or horizontal. configure
 * must set the view, item size, axis and scroll limit before processInput, whose index math
 * divides by itemSize. Each frame processInput reads the pointer from GameCanvas, moves the drawn
 * position with the finger, turns a quick tap or a still hold into an item index, starts a fling
 * on release and returns a ScrollResult. stepMotion then applies and decays the fling and eases
 * the position toward its target. clipAndTranslate and clipToView set up the graphics so content
 * is drawn in scrolled coordinates.
 */
package app.game;

public final class MenuScroller {
	/**
	 * Targets are where the view should settle and stay within 0 to the limit; the Pos fields are
	 * the drawn offsets, which a drag can push past the edges.
	 */
	private int horizontalTarget;
	private int verticalTarget;
	public int horizontalPos;
	public int verticalPos;
	private int horizontalVelocity;
	private int verticalVelocity;
	/**
	 * Low four bits of the easing accumulator, carried between frames so slow easing still
	 * advances.
	 */
	private int horizontalFraction;
	private int verticalFraction;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	private int maxHorizontalScroll;
	private int maxVerticalScroll;
	public static MenuScroller sharedInstance;

	/**
	 * Frames the pointer has been held in the current drag; more than 5 at the press position
	 * counts as a hold.
	 */
	private int idleFrames;
	/**
	 * Pointer coordinate where the drag began; -1000 marks the hold or tap as already handled so
	 * it fires once.
	 */
	private int pressPosition;
	/**
	 * Pointer coordinate on the last three frames, newest first; used for per-frame drag deltas
	 * and fling speed.
	 */
	private int[] recentPositions;
	private boolean dragging;
	/**
	 * True when the press interrupted a fling; such a press only stops the motion and is never
	 * taken as a tap or hold.
	 */
	private boolean wasFlinging;
	/**
	 * Fling speed in hundredths of a pixel per frame; 0 means no fling.
	 */
	private int momentum;
	/**
	 * Index of the selected item, or -1 for none.
	 */
	private int snapIndex;
	public int itemSize;
	private int columnCount;
	private boolean vertical;

	/**
	 * Only scroll offsets, limits and view size are cleared; drag state, momentum, view origin and
	 * item settings are kept, and targets clamp to 0 until configure runs again.
	 */
	public final void reset() {
		this.verticalTarget = 0;
		this.horizontalTarget = 0;
		this.verticalPos = 0;
		this.horizontalPos = 0;
		this.horizontalVelocity = 0;
		this.verticalVelocity = 0;
		this.horizontalFraction = 0;
		this.verticalFraction = 0;

		this.maxVerticalScroll = 0;
		this.maxHorizontalScroll = 0;
		this.viewWidth = 0;
		this.viewHeight = 0;
	}
	/**
	 * Clips to the rectangle minus its bottom row, resets translation to the origin, then shifts
	 * by minus the scroll offsets, so content drawn at its own coordinates appears scrolled.
	 */
	public final void clipAndTranslate(GraphicsCanvas graphics, int x, int y,
			int width, int height) {
		graphics.setClip(x, y, width, height - 1);
		graphics.translate(-graphics.getTranslateX(),
				-graphics.getTranslateY());
		graphics.translate(-this.horizontalPos, -this.verticalPos);
	}

	/**
	 * Same as clipAndTranslate, using the configured view rectangle.
	 */
	public final void clipToView(GraphicsCanvas graphics) {
		graphics.setClip(this.viewX, this.viewY, this.viewWidth,
				this.viewHeight - 1);
		graphics.translate(-graphics.getTranslateX(),
				-graphics.getTranslateY());
		graphics.translate(-this.horizontalPos, -this.verticalPos);
	}
	public final ScrollResult processInput() {
		if (this.vertical) {
			if (GameCanvas.pointerHeld) {
				// A drag starts only for a press inside the view. Filling the history with the
				// current coordinate makes the first delta 0.
				if (!this.dragging && GameCanvas.pressedInArea(viewX, viewY, viewWidth, viewHeight)) {
					for (int idx = 0; idx < this.recentPositions.length; idx++) {
						this.recentPositions[idx] = GameCanvas.pointerY;
					}

					this.pressPosition = GameCanvas.pointerY;
					this.dragging = true;
					this.snapIndex = -1;
					this.wasFlinging = this.momentum != 0;
					this.momentum = 0;
				} else if (this.dragging) {
					this.idleFrames++;
					// holding still selects the item under the pointer
					if (this.idleFrames > 5 && this.pressPosition == GameCanvas.pointerY && !this.wasFlinging) {
						this.pressPosition = -1000;
						if (this.columnCount > 1) {
							int vertIdx = (this.verticalPos + GameCanvas.pointerY - viewY) / this.itemSize;
							int horizIdx = (this.horizontalPos + GameCanvas.pointerX - viewX) / this.itemSize;
							// Grid index is row times columns plus column. E.g. itemSize 40,
							// verticalPos 80 and pointer 50 below viewY give row 3; pointer 90
							// right of viewX gives column 2; with 4 columns the index is 14.
							this.snapIndex = vertIdx * this.columnCount + horizIdx;
						} else {
							this.snapIndex = (this.verticalPos + GameCanvas.pointerY - viewY) / this.itemSize;
						}
					}

					// The delta is taken against the previous frame, so any movement, even one
					// pixel, cancels a pending selection.
					int dy = GameCanvas.pointerY - this.recentPositions[0];
					if (dy != 0 && this.snapIndex != -1) {
						this.snapIndex = -1;
					}

					for (int k = this.recentPositions.length - 1; k > 0; k--) {
						this.recentPositions[k] = this.recentPositions[k - 1];
					}

					this.recentPositions[0] = GameCanvas.pointerY;
					// The target is clamped to the scroll range while the drawn position is not,
					// which lets the content overshoot; after release the target pulls it back.
					this.verticalTarget -= dy;

					if (this.verticalTarget < 0) {
						this.verticalTarget = 0;
					}
					if (this.verticalTarget > this.maxVerticalScroll) {
						this.verticalTarget = this.maxVerticalScroll;
					}

					// dragging past the edges moves at half speed
					if (this.verticalPos < 0 || this.verticalPos > this.maxVerticalScroll) {
						dy /= 2;
					}

					this.verticalPos -= dy;
				}
			}

			boolean tapped = false;
			if (GameCanvas.pointerReleased && this.dragging) {
				int dy = GameCanvas.pointerY - this.recentPositions[0];
				GameCanvas.pointerReleased = false;

				// A tap needs under 20 pixels of movement on the last frame and since the press.
				// After a hold pressPosition is -1000, so the hold branch below takes that release
				// instead.
				if (TrigMath.absValue(dy) < 20 && TrigMath.absValue(GameCanvas.pointerY - this.pressPosition) < 20 && !this.wasFlinging) {
					this.momentum = 0;
					// Stops at the current position, clamped into range.
					this.verticalTarget = Math.max(0, Math.min(this.verticalPos, this.maxVerticalScroll));
					this.pressPosition = -1000;
					if (this.columnCount > 1) {
						int vertIdx = (this.verticalPos + GameCanvas.pointerY - viewY) / this.itemSize;
						int horizIdx = (this.horizontalPos + GameCanvas.pointerX - viewX) / this.itemSize;
						this.snapIndex = vertIdx * this.columnCount + horizIdx;
					} else {
						this.snapIndex = (this.verticalPos + GameCanvas.pointerY - viewY) / this.itemSize;
					}

					this.idleFrames = 0;
					tapped = true;
				} else if (this.snapIndex != -1 && this.idleFrames > 5) {
					this.idleFrames = 0;
					tapped = true;
				} else if (this.snapIndex == -1 && !this.wasFlinging) {
					if (this.verticalPos < 0) {
						this.verticalTarget = 0;
					} else if (this.verticalPos > this.maxVerticalScroll) {
						this.verticalTarget = this.maxVerticalScroll;
					} else {
						// The sum telescopes to pointerY minus recentPositions[2]. Any motion
						// beyond 10 pixels gives a fixed step of 10, so fling speed does not grow
						// with swipe speed.
						int delta = GameCanvas.pointerY - this.recentPositions[0]
								+ (this.recentPositions[0] - this.recentPositions[1])
								+ (this.recentPositions[1] - this.recentPositions[2]);

						int step;
						if (delta > 10) {
							step = 10;
						} else if (delta < -10) {
							step = -10;
						} else {
							step = 0;
						}

						// Negated so the fling continues the drag direction; step 10 gives -1000,
						// which stepMotion turns into target moves of 10, 9, 8 and so on pixels,
						// 81 in all over 22 frames if no edge is reached.
						this.momentum = -step * 100;
					}
				}

				this.dragging = false;
				this.idleFrames = 0;
				// pointerReleased is consumed so other handlers do not act on the same release.
				GameCanvas.pointerReleased = false;
			}

			// snapIndex carries over between calls until a new press or movement clears it, while
			// tapped is true only on the releasing frame.
			ScrollResult result = new ScrollResult();
			result.snapIndex = this.snapIndex;
			result.tapped = tapped;
			result.dragging = this.dragging;
			return result;
		} else {
			// Horizontal mode mirrors the vertical one on pointerX, without grid indexing.
			if (GameCanvas.pointerHeld) {
				if (!this.dragging && GameCanvas.pressedInArea(viewX, viewY, viewWidth, viewHeight)) {
					for (int idx = 0; idx < this.recentPositions.length; idx++) {
						this.recentPositions[idx] = GameCanvas.pointerX;
					}

					this.pressPosition = GameCanvas.pointerX;
					this.dragging = true;
					this.snapIndex = -1;
					this.wasFlinging = this.momentum != 0;
					this.momentum = 0;
				} else if (this.dragging) {
					this.idleFrames++;
					if (this.idleFrames > 5 && this.pressPosition == GameCanvas.pointerX && !this.wasFlinging) {
						this.pressPosition = -1000;
						this.snapIndex = (this.horizontalPos + GameCanvas.pointerX - viewX) / this.itemSize;
					}

					int dx = GameCanvas.pointerX - this.recentPositions[0];
					if (dx != 0 && this.snapIndex != -1) {
						this.snapIndex = -1;
					}

					for (int k = this.recentPositions.length - 1; k > 0; k--) {
						this.recentPositions[k] = this.recentPositions[k - 1];
					}

					this.recentPositions[0] = GameCanvas.pointerX;
					this.horizontalTarget -= dx;

					if (this.horizontalTarget < 0) {
						this.horizontalTarget = 0;
					}
					if (this.horizontalTarget > this.maxHorizontalScroll) {
						this.horizontalTarget = this.maxHorizontalScroll;
					}

					if (this.horizontalPos < 0 || this.horizontalPos > this.maxHorizontalScroll) {
						dx /= 2;
					}

					this.horizontalPos -= dx;
				}
			}

			boolean tapped = false;
			if (GameCanvas.pointerReleased && this.dragging) {
				int dx = GameCanvas.pointerX - this.recentPositions[0];
				GameCanvas.pointerReleased = false;

				if (TrigMath.absValue(dx) < 20 && TrigMath.absValue(GameCanvas.pointerX - this.pressPosition) < 20 && !this.wasFlinging) {
					this.momentum = 0;
					this.horizontalTarget = Math.max(0, Math.min(this.horizontalPos, this.maxHorizontalScroll));
					this.pressPosition = -1000;
					this.snapIndex = (this.horizontalPos + GameCanvas.pointerX - viewX) / this.itemSize;
					this.idleFrames = 0;
					tapped = true;
				} else if (this.snapIndex != -1 && this.idleFrames > 5) {
					this.idleFrames = 0;
					tapped = true;
				} else if (this.snapIndex == -1 && !this.wasFlinging) {
					if (this.horizontalPos < 0) {
						this.horizontalTarget = 0;
					} else if (this.horizontalPos > this.maxHorizontalScroll) {
						this.horizontalTarget = this.maxHorizontalScroll;
					} else {
						int delta = GameCanvas.pointerX - this.recentPositions[0]
								+ (this.recentPositions[0] - this.recentPositions[1])
								+ (this.recentPositions[1] - this.recentPositions[2]);

						int step;
						if (delta > 10) {
							step = 10;
						} else if (delta < -10) {
							step = -10;
						} else {
							step = 0;
						}

						this.momentum = -step * 100;
					}
				}

				this.dragging = false;
				this.idleFrames = 0;
				GameCanvas.pointerReleased = false;
			}

			ScrollResult result = new ScrollResult();
			result.snapIndex = this.snapIndex;
			result.tapped = tapped;
			result.dragging = this.dragging;
			return result;
		}
	}

	public final void stepMotion() {
		// The fling moves the target by momentum / 100 per frame; inside the range the position
		// jumps with it, and at an edge the target is clamped and easing brings the position
		// there.
		if (this.momentum != 0 && !this.dragging) {
			if (this.vertical) {
				this.verticalTarget += this.momentum / 100;
				if (this.verticalTarget < 0) {
					this.verticalTarget = 0;
				} else if (this.verticalTarget > this.maxVerticalScroll) {
					this.verticalTarget = this.maxVerticalScroll;
				} else {
					this.verticalPos = this.verticalTarget;
				}
			} else {
				this.horizontalTarget += this.momentum / 100;
				if (this.horizontalTarget < 0) {
					this.horizontalTarget = 0;
				} else if (this.horizontalTarget > this.maxHorizontalScroll) {
					this.horizontalTarget = this.maxHorizontalScroll;
				} else {
					this.horizontalPos = this.horizontalTarget;
				}
			}

			// Decays by a tenth per frame with truncation, and stops once below one pixel per
			// frame.
			this.momentum = this.momentum * 9 / 10;
			if (this.momentum < 100 && this.momentum > -100) {
				this.momentum = 0;
			}
		}

		// ease positions toward their targets using 1/16 fixed-point steps
		if (this.horizontalPos != this.horizontalTarget && !this.dragging) {
			// Shifting left by 2 and then right by 4 moves a quarter of the remaining gap per
			// frame: target 100 from 0 steps 25, then 18 with 12 left in the fraction. The
			// arithmetic shift floors and the mask keeps the non-negative remainder, so negative
			// steps carry the same way.
			this.horizontalVelocity = this.horizontalTarget - this.horizontalPos << 2;
			this.horizontalFraction += this.horizontalVelocity;
			this.horizontalPos += this.horizontalFraction >> 4;
			this.horizontalFraction &= 0xf;
		}

		if (this.verticalPos != this.verticalTarget && !this.dragging) {
			this.verticalVelocity = this.verticalTarget - this.verticalPos << 2;
			this.verticalFraction += this.verticalVelocity;
			this.verticalPos += this.verticalFraction >> 4;
			this.verticalFraction &= 0xf;
		}
	}

	/**
	 * Stores the geometry and recomputes the scroll limit; the current offsets and targets are not
	 * re-clamped here.
	 */
	public final void configure(int itemCount, int itemSize, int viewX, int viewY,
			int viewWidth, int viewHeight, boolean isVertical, int columnCount) {
		this.viewX = viewX;
		this.viewY = viewY;
		this.itemSize = itemSize;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.vertical = isVertical;
		this.columnCount = columnCount;

		if (isVertical) {
			// Only the configured axis limit is recomputed; e.g. 10 items of 40 in a 300 view give
			// 100. A grid counts rows of columnCount items. A negative result, from content smaller
			// than the view, becomes 0.
			this.maxVerticalScroll = (columnCount > 1 ? (itemCount + columnCount - 1) / columnCount : itemCount) * itemSize - viewHeight;
		} else {
			this.maxHorizontalScroll = itemCount * itemSize - viewWidth;
		}

		// Both limits are floored at 0, so the axis not recomputed keeps its previous non-negative
		// value.
		if (this.maxVerticalScroll < 0) {
			this.maxVerticalScroll = 0;
		}
		if (this.maxHorizontalScroll < 0) {
			this.maxHorizontalScroll = 0;
		}
	}

	/**
	 * Sets only the target, so stepMotion eases there. targetPos is the item's leading edge in
	 * content pixels: an item at 400 with itemSize 40 in a 300 view gives 400 - 130 = 270, then
	 * clamped to the range.
	 */
	public final void centerOn(int targetPos) {
		if (this.vertical) {
			this.verticalTarget = targetPos - (this.viewHeight - this.itemSize) / 2;
			if (this.verticalTarget < 0) {
				this.verticalTarget = 0;
			}
			if (this.verticalTarget > this.maxVerticalScroll) {
				this.verticalTarget = this.maxVerticalScroll;
			}
		} else {
			this.horizontalTarget = targetPos - (this.viewWidth - this.itemSize) / 2;
			if (this.horizontalTarget < 0) {
				this.horizontalTarget = 0;
			}
			if (this.horizontalTarget > this.maxHorizontalScroll) {
				this.horizontalTarget = this.maxHorizontalScroll;
			}
		}
	}

	/**
	 * The fling sum reads three history samples; vertical is the default axis.
	 */
	public MenuScroller() {
		this.recentPositions = new int[3];
		this.vertical = true;
	}
}
