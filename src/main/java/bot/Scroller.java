/*
 * Touch scrolling for a list or grid shown in a clipped viewport, along y when horizontal is true
 * and along x otherwise. setup must come first, to fix the geometry and scroll bounds. Then, each
 * frame, update turns pointer state from GameState into drag movement, tap or long-press
 * selections and release flings. Also each frame, animate decays the fling and eases the displayed
 * offset toward its target. drawViewport clips and translates a Graphics so that content drawn in
 * content coordinates appears scrolled, and update consumes GameState.pointerReleased when it ends
 * a drag.
 */
package bot;

public final class Scroller {

    /**
     * Offset the view settles on. Drag, fling and centerOn keep it within 0..max, while scrollX
     * and scrollY may overshoot during a drag.
     */
    private int targetX;
    private int targetY;
    public int scrollX;
    public int scrollY;
    /**
     * Easing work values: the step is four times the remaining distance, and the accumulator keeps
     * the fraction in sixteenths between frames.
     */
    private int stepX;
    private int stepY;
    private int accumX;
    private int accumY;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Largest allowed offsets, set by setup and never negative.
     */
    private int maxX;
    private int maxY;
    public static Scroller instance;
    /**
     * Frames counted while dragging; more than 5 with the pointer unmoved makes a long press.
     */
    private int holdTicks;
    /**
     * Pointer coordinate at touch-down. It is set to -1000 once an item is chosen, so the
     * long-press and tap tests cannot match again.
     */
    private int pressPos;
    /**
     * Last three pointer samples, newest first, used for the per-frame delta and the fling speed.
     */
    private int[] history = new int[3];
    private boolean dragging;
    /**
     * True when the touch began during a fling; such a touch only stops the fling and never
     * selects or starts a new one.
     */
    private boolean wasFlinging;
    /**
     * Offset change per frame, times 100.
     */
    private int velocity;
    /**
     * -1 means no item is chosen.
     */
    private int selectedIndex;
    public int itemSize;
    /**
     * A value above 1 means a grid, where index = row * columns + col.
     */
    private int columns;
    // true: the content scrolls along the y axis
    private boolean horizontal = true;

    /**
     * Returns a new ScrollResult on each call; pressed tells whether a drag is still in progress
     * after this frame.
     */
    public final ScrollResult update() {
        if (this.horizontal) {
            int viewX = this.x;
            int viewY = this.y;
            int viewW = this.width;
            int viewH = this.height;
            if (GameState.pointerHeld) {
                // A drag begins only inside the viewport. Filling the history with the press point
                // makes the first delta zero.
                if (!this.dragging && GameState.pointerInside(viewX, viewY, viewW, viewH)) {
                    for (int index = 0; index < this.history.length; index++) {
                        this.history[index] = GameState.pointerY;
                    }

                    this.pressPos = GameState.pointerY;
                    this.dragging = true;
                    this.selectedIndex = -1;
                    this.wasFlinging = this.velocity != 0;
                    this.velocity = 0;
                } else if (this.dragging) {
                    this.holdTicks++;
                    // Long press: the pointer has stayed exactly on the press point for more than
                    // 5 frames. The index is computed once, the same way as for a tap.
                    if (this.holdTicks > 5 && this.pressPos == GameState.pointerY && !this.wasFlinging) {
                        this.pressPos = -1000;

                        if (this.columns > 1) {
                            // Content coordinate divided by item size. For example, scrollY 100,
                            // pointer 30 px below the top and itemSize 40 give row 130 / 40 = 3.
                            int row = (this.scrollY + GameState.pointerY - viewY) / this.itemSize;
                            int col = (this.scrollX + GameState.pointerX - viewX) / this.itemSize;
                            this.selectedIndex = row * this.columns + col;
                        } else {
                            this.selectedIndex = (this.scrollY + GameState.pointerY - viewY) / this.itemSize;
                        }
                    }

                    int delta;
                    // Any movement cancels a pending long-press selection.
                    if ((delta = GameState.pointerY - this.history[0]) != 0) {
                        if (this.selectedIndex != -1) {
                            this.selectedIndex = -1;
                        }
                    }

                    for (int index = this.history.length - 1; index > 0; index--) {
                        this.history[index] = this.history[index - 1];
                    }

                    this.history[0] = GameState.pointerY;
                    // The target follows the drag within 0..maxY. The displayed offset moves only
                    // half as far once it is already past a bound, giving a rubber-band feel; for
                    // example, delta 10 while scrollY is -20 moves it by 5.
                    this.targetY -= delta;

                    if (this.targetY < 0) {
                        this.targetY = 0;
                    }

                    if (this.targetY > this.maxY) {
                        this.targetY = this.maxY;
                    }

                    if (this.scrollY < 0 || this.scrollY > this.maxY) {
                        delta /= 2;
                    }

                    this.scrollY -= delta;
                }
            }

            boolean committed = false;
            int delta;
            if (GameState.pointerReleased && this.dragging) {
                delta = GameState.pointerY - this.history[0];
                // Clearing the release flag here, and again at the end, stops other handlers from
                // acting on the same release.
                GameState.pointerReleased = false;
                // Tap: the release point is within 20 px of the previous sample and of the press
                // point, and the touch did not stop a fling. The target snaps to the displayed
                // offset, kept within 0..maxY, and the index is taken from what is on screen.
                if (TrigMath.absValue(delta) < 20 && TrigMath.absValue(GameState.pointerY - this.pressPos) < 20 && !this.wasFlinging) {
                    this.velocity = 0;
                    this.targetY = this.scrollY < 0 ? 0 : (this.scrollY > this.maxY ? this.maxY : this.scrollY);
                    this.pressPos = -1000;

                    if (this.columns > 1) {
                        int row = (this.scrollY + GameState.pointerY - viewY) / this.itemSize;
                        int col = (this.scrollX + GameState.pointerX - viewX) / this.itemSize;
                        this.selectedIndex = row * this.columns + col;
                    } else {
                        this.selectedIndex = (this.scrollY + GameState.pointerY - viewY) / this.itemSize;
                    }

                    this.holdTicks = 0;
                    committed = true;
                } else if (this.selectedIndex != -1 && this.holdTicks > 5) {
                    this.holdTicks = 0;
                    committed = true;
                } else if (this.selectedIndex == -1 && !this.wasFlinging) {
                    if (this.scrollY < 0) {
                        this.targetY = 0;
                    } else if (this.scrollY > this.maxY) {
                        this.targetY = this.maxY;
                    } else {
                        int fling;
                        // The three differences sum to pointerY - history[2], the movement over
                        // the last samples. Beyond ±10 it is capped to 10, and anything smaller
                        // gives no fling. Moving 30 px up gives fling -10 and velocity 1000, which
                        // is 10 px per frame.
                        if ((fling = GameState.pointerY - this.history[0] + (this.history[0] - this.history[1]) + (this.history[1] - this.history[2])) > 10) {
                            fling = 10;
                        } else if (fling < -10) {
                            fling = -10;
                        } else {
                            fling = 0;
                        }

                        this.velocity = -fling * 100;
                    }
                }

                this.dragging = false;
                this.holdTicks = 0;
                GameState.pointerReleased = false;
            }

            ScrollResult result;
            (result = new ScrollResult()).targetIndex = this.selectedIndex;
            result.committed = committed;
            result.pressed = this.dragging;
            return result;
        } else {
            // Same handling along x. Columns are ignored here, so the index comes from x alone.
            int viewX = this.x;
            int viewY = this.y;
            int viewW = this.width;
            int viewH = this.height;
            if (GameState.pointerHeld) {
                if (!this.dragging && GameState.pointerInside(viewX, viewY, viewW, viewH)) {
                    for (int index = 0; index < this.history.length; index++) {
                        this.history[index] = GameState.pointerX;
                    }

                    this.pressPos = GameState.pointerX;
                    this.dragging = true;
                    this.selectedIndex = -1;
                    this.wasFlinging = this.velocity != 0;
                    this.velocity = 0;
                } else if (this.dragging) {
                    this.holdTicks++;
                    if (this.holdTicks > 5 && this.pressPos == GameState.pointerX && !this.wasFlinging) {
                        this.pressPos = -1000;
                        this.selectedIndex = (this.scrollX + GameState.pointerX - viewX) / this.itemSize;
                    }

                    int delta;
                    if ((delta = GameState.pointerX - this.history[0]) != 0) {
                        if (this.selectedIndex != -1) {
                            this.selectedIndex = -1;
                        }
                    }

                    for (int index = this.history.length - 1; index > 0; index--) {
                        this.history[index] = this.history[index - 1];
                    }

                    this.history[0] = GameState.pointerX;
                    this.targetX -= delta;

                    if (this.targetX < 0) {
                        this.targetX = 0;
                    }

                    if (this.targetX > this.maxX) {
                        this.targetX = this.maxX;
                    }

                    if (this.scrollX < 0 || this.scrollX > this.maxX) {
                        delta /= 2;
                    }

                    this.scrollX -= delta;
                }
            }

            boolean committed = false;
            int delta;
            if (GameState.pointerReleased && this.dragging) {
                delta = GameState.pointerX - this.history[0];
                GameState.pointerReleased = false;
                if (TrigMath.absValue(delta) < 20 && TrigMath.absValue(GameState.pointerX - this.pressPos) < 20 && !this.wasFlinging) {
                    this.velocity = 0;
                    this.targetX = this.scrollX < 0 ? 0 : (this.scrollX > this.maxX ? this.maxX : this.scrollX);
                    this.pressPos = -1000;
                    this.selectedIndex = (this.scrollX + GameState.pointerX - viewX) / this.itemSize;
                    this.holdTicks = 0;
                    committed = true;
                } else if (this.selectedIndex != -1 && this.holdTicks > 5) {
                    this.holdTicks = 0;
                    committed = true;
                } else if (this.selectedIndex == -1 && !this.wasFlinging) {
                    if (this.scrollX < 0) {
                        this.targetX = 0;
                    } else if (this.scrollX > this.maxX) {
                        this.targetX = this.maxX;
                    } else {
                        int fling;
                        if ((fling = GameState.pointerX - this.history[0] + (this.history[0] - this.history[1]) + (this.history[1] - this.history[2])) > 10) {
                            fling = 10;
                        } else if (fling < -10) {
                            fling = -10;
                        } else {
                            fling = 0;
                        }

                        this.velocity = -fling * 100;
                    }
                }

                this.dragging = false;
                this.holdTicks = 0;
                GameState.pointerReleased = false;
            }

            ScrollResult result;
            (result = new ScrollResult()).targetIndex = this.selectedIndex;
            result.committed = committed;
            result.pressed = this.dragging;
            return result;
        }
    }

    /**
     * Aims the target so that an item starting at content coordinate position sits centred, then
     * clamps it. Height 200, itemSize 40 and position 400 give 400 - 80 = 320.
     */
    public final void centerOn(int position) {
        if (this.horizontal) {
            this.targetY = position - (this.height - this.itemSize) / 2;
            if (this.targetY < 0) {
                this.targetY = 0;
            }

            if (this.targetY > this.maxY) {
                this.targetY = this.maxY;
                return;
            }
        } else {
            this.targetX = position - (this.width - this.itemSize) / 2;
            if (this.targetX < 0) {
                this.targetX = 0;
            }

            if (this.targetX > this.maxX) {
                this.targetX = this.maxX;
            }
        }
    }

    /**
     * Stores the geometry and derives the bound for the scrolling axis as content length minus
     * viewport length. A grid rounds rows up, so 7 items in 3 columns make 3 rows, and with
     * itemSize 40 and height 100, maxY is 20. The other axis keeps its earlier bound, and offsets
     * are not reset here.
     */
    public final void setup(int count, int itemSize, int x, int y, int width, int height, boolean horizontal, int columns) {
        this.x = x;
        this.y = y;
        this.itemSize = itemSize;
        this.width = width;
        this.height = height;
        this.horizontal = horizontal;
        this.columns = columns;
        if (horizontal) {
            this.maxY = (columns > 1 ? (count + columns - 1) / columns : count) * itemSize - height;
        } else {
            this.maxX = count * itemSize - width;
        }

        if (this.maxY < 0) {
            this.maxY = 0;
        }

        if (this.maxX < 0) {
            this.maxX = 0;
        }
    }

    /**
     * A fling moves the target by velocity/100 each frame and, while inside the bounds, moves the
     * displayed offset with it. At a bound the target is clamped and easing takes over. Velocity
     * shrinks by a tenth per frame (1000, 900, 810) and is zeroed once its magnitude drops below
     * 100.
     */
    public final void animate() {
        if (this.velocity != 0 && !this.dragging) {
            if (this.horizontal) {
                this.targetY += this.velocity / 100;
                if (this.targetY < 0) {
                    this.targetY = 0;
                } else if (this.targetY > this.maxY) {
                    this.targetY = this.maxY;
                } else {
                    this.scrollY = this.targetY;
                }
            } else {
                this.targetX += this.velocity / 100;
                if (this.targetX < 0) {
                    this.targetX = 0;
                } else if (this.targetX > this.maxX) {
                    this.targetX = this.maxX;
                } else {
                    this.scrollX = this.targetX;
                }
            }

            this.velocity = this.velocity * 9 / 10;
            if (this.velocity < 100 && this.velocity > -100) {
                this.velocity = 0;
            }
        }

        // ease the displayed offset toward the target, keeping the fractional remainder
        if (this.scrollX != this.targetX && !this.dragging) {
            // Each frame covers a quarter of the remaining distance. Target 100 from 0 gives step
            // 400 and a move of 25; the remaining 75 then gives step 300, a move of 18 and 12
            // carried.
            this.stepX = this.targetX - this.scrollX << 2;
            this.accumX += this.stepX;
            this.scrollX += this.accumX >> 4;
            this.accumX &= 15;
        }

        if (this.scrollY != this.targetY && !this.dragging) {
            this.stepY = this.targetY - this.scrollY << 2;
            this.accumY += this.stepY;
            this.scrollY += this.accumY >> 4;
            this.accumY &= 15;
        }

    }

    /**
     * Sets the viewport clip, clears any existing translation, then shifts by the negative scroll
     * offsets. With scrollY 120, content drawn at y 150 lands at y 30.
     */
    public final void drawViewport(Graphics g) {
        g.setClip(this.x, this.y, this.width, this.height - 1);
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);
        g.translate(-this.scrollX, -this.scrollY);
    }

    /**
     * Like drawViewport but with a caller-given clip, so part of the viewport can be drawn with
     * the same scroll.
     */
    public final void drawFocus(Graphics g, int clipX, int clipY, int width, int height) {
        g.setClip(clipX, clipY, width, height - 1);
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);
        g.translate(-this.scrollX, -this.scrollY);
    }

    /**
     * Zeroes offsets, easing state, bounds and size; velocity, drag state, position and item size
     * are left as they are.
     */
    public final void reset() {
        this.targetX = 0;
        this.targetY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.accumX = 0;
        this.accumY = 0;
        this.maxX = 0;
        this.maxY = 0;
        this.width = 0;
        this.height = 0;
    }
}
