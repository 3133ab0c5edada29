/*
 * Scrolls a list or grid viewport through pointer drags, flings on release and eased movement
 * toward a target. A caller sets bounds with configure, then each frame calls updateScroll to read
 * the pointer and get the selected tile, animate to move the offsets, and clip before drawing
 * content in content coordinates. When horizontal is true, the pointer's y drives the X fields,
 * limited by maxX against height; otherwise the pointer's x drives the Y fields against width. The
 * clip methods shift screen x by currentY and screen y by currentX.
 */
package app.ui;

/**
 * Scrollable viewport that handles pointer drag and fling scrolling.
 */
public final class Scroller {
    /**
     * Offsets that the current positions ease toward. Drags and flings keep them within 0 to the
     * matching max.
     */
    private int targetY;
    private int targetX;
    public int currentY;
    public int currentX;
    private int deltaY;
    private int deltaX;
    /**
     * Sub-pixel carry for the easing in animate, in sixteenths, kept to 0..15 after each step.
     */
    private int velocityY;
    private int velocityX;
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Largest scroll offset; configure keeps it at 0 or above.
     */
    private int maxY;
    private int maxX;
    public static Scroller current;
    /**
     * Counts the frames the pointer has stayed down during a drag. More than 5 with no movement
     * from the anchor makes a long-press selection.
     */
    private int idleFrames;
    /**
     * Pointer coordinate at the press. It becomes -1000 once a tile is chosen, so the long-press
     * test cannot match again.
     */
    private int touchAnchor;
    /**
     * The last three pointer samples along the scrolled axis, newest at index 0. They give the
     * drag delta and the release velocity.
     */
    private int[] history = new int[3];
    private boolean dragging;
    /**
     * True when the current press stopped a fling. Such a press never selects a tile or counts as
     * a tap.
     */
    private boolean wasFlinging;
    /**
     * Fling speed in hundredths of a pixel per frame; animate adds one hundredth of it each frame.
     */
    private int flingSpeed;
    private int targetTile;        // -1 = no tile selected
    /**
     * Must be nonzero before a tap or long press, because tile indices divide by it.
     */
    public int tileSize;
    private int columns;
    private boolean horizontal = true;

    /**
     * Clear all scroll state: positions, velocities, bounds, and size.
     */
    public final void reset() {
        // tileSize, columns, horizontal, left, top, flingSpeed and the drag state are left as they
        // are.
        targetY = 0;
        targetX = 0;
        currentY = 0;
        currentX = 0;
        deltaY = 0;
        deltaX = 0;
        velocityY = 0;
        velocityX = 0;
        maxY = 0;
        maxX = 0;
        width = 0;
        height = 0;
    }

    /**
     * Clip and translate graphics to the given viewport area.
     */
    public final void clipTo(Graphics g, int x, int y, int w, int h) {
        // The clip is one pixel shorter than h, the translation is reset, and the content is then
        // shifted by the scroll offsets.
        g.clipRect(x, y, w, h - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-currentY, -currentX);
    }

    /**
     * Clip graphics to scroller bounds and apply scroll offset.
     */
    public final void clip(Graphics g) {
        g.clipRect(left, top, width, height - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-currentY, -currentX);
    }

    /**
     * Handle pointer drag, fling, and produce scroll state.
     */
    public final ScrollState updateScroll() {
        if (horizontal) { Scroller self = this; int left = this.left; int top = this.top; int width = this.width; int height = this.height;
            if (Game.pointerDown) {
                // A press starts a drag only inside the viewport. The history is filled with the
                // press point so the first delta is zero.
                if (!dragging && Game.isPointerInside(left, top, width, height)) {
                    for (int i = 0; i < self.history.length; i++) {
                        self.history[i] = Game.pointerY;
                    }
                    self.touchAnchor = Game.pointerY;
                    self.dragging = true;
                    self.targetTile = -1;
                    self.wasFlinging = self.flingSpeed != 0;
                    self.flingSpeed = 0;
                } else if (dragging) {
                    idleFrames++;
                    // Long press: after more than 5 drag frames with the pointer exactly on the
                    // anchor, the tile under it is chosen. Any later movement clears the choice.
                    if (idleFrames > 5 && touchAnchor == Game.pointerY && !wasFlinging) {
                        touchAnchor = -1000;
                        if (columns > 1) {
                            // Grid index. Example: tileSize 40, columns 3, currentX 100, pointer 30
                            // px below top, currentY 0 and pointer 90 px right of left: row 130/40
                            // = 3, col 90/40 = 2, tile 11.
                            int row = (currentX + Game.pointerY - top) / tileSize;
                            int col = (currentY + Game.pointerX - left) / tileSize;
                            targetTile = row * columns + col;
                        } else {
                            // Single column: the content offset divided by tileSize. Example:
                            // currentX 100, pointer 30 px below top and tileSize 40 give tile 3.
                            targetTile = (currentX + Game.pointerY - top) / tileSize;
                        }
                    }

                    int delta = Game.pointerY - history[0];
                    if (delta != 0 && targetTile != -1) {
                        targetTile = -1;
                    }
                    for (int i = history.length - 1; i > 0; i--) {
                        self.history[i] = self.history[i - 1];
                    }
                    self.history[0] = Game.pointerY;
                    // The target is clamped to 0..maxX but current is not, so content can be
                    // pulled past an edge. There each move is halved, and release snaps the target
                    // back.
                    self.targetX -= delta;
                    if (self.targetX < 0) {
                        self.targetX = 0;
                    }
                    if (self.targetX > self.maxX) {
                        self.targetX = self.maxX;
                    }
                    if (self.currentX < 0 || self.currentX > self.maxX) {
                        delta /= 2;  // dampen dragging past the edges
                    }
                    self.currentX -= delta;
                }
            }

            boolean tapped = false;
            if (Game.pointerReleased && self.dragging) {
                int delta = Game.pointerY - self.history[0];
                Game.pointerReleased = false;
                // A release within 20 px of both the last sample and the press point is a tap: the
                // target snaps to current, kept within 0..maxX, and the tile under the pointer is
                // selected.
                if (Trig.abs(delta) < 20 && Trig.abs(Game.pointerY - self.touchAnchor) < 20 && !self.wasFlinging) {
                    self.flingSpeed = 0;
                    self.targetX = self.currentX < 0 ? 0 : (self.currentX > self.maxX ? self.maxX : self.currentX);
                    self.touchAnchor = -1000;
                    if (self.columns > 1) {
                        int row = (self.currentX + Game.pointerY - top) / self.tileSize;
                        int col = (self.currentY + Game.pointerX - left) / self.tileSize;
                        self.targetTile = row * self.columns + col;
                    } else {
                        self.targetTile = (self.currentX + Game.pointerY - top) / self.tileSize;
                    }
                    self.idleFrames = 0;
                    tapped = true;
                } else if (self.targetTile == -1 || self.idleFrames <= 5) {
                    if (self.targetTile == -1 && !self.wasFlinging) {
                        if (self.currentX < 0) {
                            self.targetX = 0;
                        } else if (self.currentX > self.maxX) {
                            self.targetX = self.maxX;
                        } else {
                            // The three deltas add up to the pointer minus history[2]. A change of
                            // more than 10 px either way gives a fixed flingSpeed of ±1000,
                            // opposite to the finger's motion; slower swipes give none.
                            int velocity = Game.pointerY - self.history[0] + (self.history[0] - self.history[1]) + (self.history[1] - self.history[2]);
                            int direction = velocity > 10 ? 10 : (velocity < -10 ? -10 : 0);
                            self.flingSpeed = -direction * 100;
                        }
                    }
                } else {
                    self.idleFrames = 0;
                    tapped = true;
                }
                self.dragging = false;
                self.idleFrames = 0;
                Game.pointerReleased = false;
            }

            // A fresh state is built on each call. tile keeps the last selection until a new press
            // resets it to -1.
            ScrollState state = new ScrollState();
            state.tile = self.targetTile;
            state.tapped = tapped;
            state.dragging = self.dragging;
            return state;
        } else { Scroller self = this; int left = this.left; int top = this.top; int width = this.width; int height = this.height;
            if (Game.pointerDown) {
                if (!dragging && Game.isPointerInside(left, top, width, height)) {
                    for (int i = 0; i < self.history.length; i++) {
                        self.history[i] = Game.pointerX;
                    }
                    self.touchAnchor = Game.pointerX;
                    self.dragging = true;
                    self.targetTile = -1;
                    self.wasFlinging = self.flingSpeed != 0;
                    self.flingSpeed = 0;
                } else if (dragging) {
                    idleFrames++;
                    if (idleFrames > 5 && touchAnchor == Game.pointerX && !wasFlinging) {
                        touchAnchor = -1000;
                        targetTile = (currentY + Game.pointerX - left) / tileSize;
                    }

                    int delta = Game.pointerX - history[0];
                    if (delta != 0 && targetTile != -1) {
                        targetTile = -1;
                    }
                    for (int i = history.length - 1; i > 0; i--) {
                        self.history[i] = self.history[i - 1];
                    }
                    self.history[0] = Game.pointerX;
                    self.targetY -= delta;
                    if (self.targetY < 0) {
                        self.targetY = 0;
                    }
                    if (self.targetY > self.maxY) {
                        self.targetY = self.maxY;
                    }
                    if (self.currentY < 0 || self.currentY > self.maxY) {
                        delta /= 2;  // dampen dragging past the edges
                    }
                    self.currentY -= delta;
                }
            }

            boolean tapped = false;
            if (Game.pointerReleased && self.dragging) {
                int delta = Game.pointerX - self.history[0];
                Game.pointerReleased = false;
                if (Trig.abs(delta) < 20 && Trig.abs(Game.pointerX - self.touchAnchor) < 20 && !self.wasFlinging) {
                    self.flingSpeed = 0;
                    self.targetY = self.currentY < 0 ? 0 : (self.currentY > self.maxY ? self.maxY : self.currentY);
                    self.touchAnchor = -1000;
                    self.targetTile = (self.currentY + Game.pointerX - left) / self.tileSize;
                    self.idleFrames = 0;
                    tapped = true;
                } else if (self.targetTile == -1 || self.idleFrames <= 5) {
                    if (self.targetTile == -1 && !self.wasFlinging) {
                        if (self.currentY < 0) {
                            self.targetY = 0;
                        } else if (self.currentY > self.maxY) {
                            self.targetY = self.maxY;
                        } else {
                            int velocity = Game.pointerX - self.history[0] + (self.history[0] - self.history[1]) + (self.history[1] - self.history[2]);
                            int direction = velocity > 10 ? 10 : (velocity < -10 ? -10 : 0);
                            self.flingSpeed = -direction * 100;
                        }
                    }
                } else {
                    self.idleFrames = 0;
                    tapped = true;
                }
                self.dragging = false;
                self.idleFrames = 0;
                Game.pointerReleased = false;
            }

            ScrollState state = new ScrollState();
            state.tile = self.targetTile;
            state.tapped = tapped;
            state.dragging = self.dragging;
            return state;
        }
    }

    /**
     * Apply per-frame animation: fling deceleration and smooth scroll interpolation.
     */
    public final void animate() {
        // Flings move only the target, and only while no drag is in progress.
        if (flingSpeed != 0 && !dragging) {
            if (horizontal) {
                targetX += flingSpeed / 100;
                if (targetX < 0) {
                    targetX = 0;
                } else if (targetX > maxX) {
                    targetX = maxX;
                } else {
                    // Inside the range, current jumps straight to the target. At an edge only the
                    // target is clamped, and the easing below carries current there.
                    currentX = targetX;
                }
            } else {
                targetY += flingSpeed / 100;
                if (targetY < 0) {
                    targetY = 0;
                } else if (targetY > maxY) {
                    targetY = maxY;
                } else {
                    currentY = targetY;
                }
            }
            // Example: 1000 moves 10, 9, 8, 7, 6, 5, 5, 4 px and so on over 22 frames, 81 px in
            // all, then decays to 94 and stops.
            flingSpeed = flingSpeed * 9 / 10;
            if (flingSpeed < 100 && flingSpeed > -100) {
                flingSpeed = 0;
            }
        }

        // Ease the current position toward the target in 4-bit fixed point.
        if (currentY != targetY && !dragging) {
            // The shift applies after the subtraction, so about a quarter of the gap is covered
            // each frame. Example: target 100 from 0 steps to 25, 43, then 58.
            deltaY = targetY - currentY << 2;
            velocityY += deltaY;
            currentY += velocityY >> 4;
            // Only the low four bits are kept as the fractional remainder for the next frame.
            velocityY &= 0xf;
        }

        if (currentX != targetX && !dragging) {
            deltaX = targetX - currentX << 2;
            velocityX += deltaX;
            currentX += velocityX >> 4;
            velocityX &= 0xf;
        }
    }

    /**
     * Initialize scroller bounds and item metrics.
     */
    public final void configure(int count, int tileSize, int left, int top, int width, int height, boolean horizontal, int columns) {
        this.left = left;
        this.top = top;
        this.tileSize = tileSize;
        this.width = width;
        this.height = height;
        this.horizontal = horizontal;
        this.columns = columns;
        if (horizontal) {
            // The range along the scrolled axis is content length minus viewport length. Example:
            // 10 tiles of 40 with height 300 gives 100. A grid counts rows of columns tiles. Only
            // one of maxX and maxY is written here.
            maxX = (columns > 1 ? (count + columns - 1) / columns : count) * tileSize - height;
        } else {
            // The content length here is count*tileSize minus width. The max field that is not
            // written keeps its previous value, which reset zeroes.
            maxY = count * tileSize - width;
        }
        if (maxX < 0) {
            maxX = 0;
        }
        if (maxY < 0) {
            maxY = 0;
        }
    }

    /**
     * Scroll to center a given position in the viewport.
     */
    public final void centerOn(int position) {
        if (horizontal) {
            // Example: position 200, height 300 and tileSize 40 give 200 - 130 = 70, which is then
            // clamped. Only the target moves, and animate eases current there.
            targetX = position - (height - tileSize) / 2;
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX > maxX) {
                targetX = maxX;
            }
        } else {
            targetY = position - (width - tileSize) / 2;
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY > maxY) {
                targetY = maxY;
            }
        }
    }
}
