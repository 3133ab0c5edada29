package app.auto;

/**
 * Scroll controller for touch-dragged lists and grids, with fling and
 * spring animation.
 *
 * Set up with configure(...) → call paint() during render → call animate()
 * during update → call updateScroll() to handle drag input.
 */
public final class ScrollController {
    /** Scroll direction: true for vertical, false for horizontal. */
    private boolean vertical = true;

    /**
     * targetX/Y is where the view should come to rest; offsetX/Y is what paint() applies, and it
     * trails the target through animate(). Both axes exist, but drag and fling move only the axis
     * chosen by vertical.
     */
    private int targetX, targetY;
    public int offsetX, offsetY;
    private int springX, springY;
    private int velocityX, velocityY;
    public int viewX, viewY;
    public int viewWidth, viewHeight;
    private int maxOffsetX, maxOffsetY;
    public int itemSize;
    private int columns; // for grid mode
    private boolean dragging;
    private boolean wasFlinging;
    private int flingSpeed;
    private int selectedIndex;

    // Drag history for velocity calc
    private int[] recentPositions = new int[3];
    /**
     * This is the pointer position at drag start. It is set to -1000 once an item is picked, so
     * the release tap test (distance under 20) cannot succeed again.
     */
    private int anchorPos;
    /**
     * Counts every frame of the current drag, not only still frames, and is reset only on release.
     */
    private int idleFrames;

    /**
     * Clears positions, limits and view size, but leaves drag state, fling speed, selection,
     * columns and item size as they were.
     */
    public final void reset() {
        targetX = targetY = 0;
        offsetX = offsetY = 0;
        springX = springY = 0;
        velocityX = velocityY = 0;
        maxOffsetX = maxOffsetY = 0;
        viewWidth = viewHeight = 0;
    }

    /** Apply the rolling offset to the graphics (translate + clip). */
    public final void paintRegion(Graphics g, int x, int y, int w, int h) {
        // The clip is set before the translation changes. The two translate calls first cancel the
        // current translation and then shift by the scroll offset, so items are drawn in content
        // coordinates. The last pixel row is left out of the clip.
        g.setClip(x, y, w, h - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-this.offsetX, -this.offsetY);
    }

    public final void paint(Graphics g) {
        // Same as paintRegion, using the configured view rectangle.
        g.setClip(viewX, viewY, viewWidth, viewHeight - 1);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(-offsetX, -offsetY);
    }

    /**
     * Handle finger drag. Returns a ScrollResult describing what the
     * user did this frame (scrolling, tapped item, etc.).
     */
    public final ScrollResult updateScroll() {
        // Vertical mode
        if (vertical) {
            int x = viewX, y = viewY, w = viewWidth, h = viewHeight;
            ScrollResult result;
            if (Game.pointerDown) {
                if (!dragging && Game.isPointerInside(x, y, w, h)) {
                    // Start drag
                    int i;
                    // Seeding the history with the press position gives the first drag frame a
                    // zero delta, so nothing from an earlier gesture feeds the fling.
                    for (i = 0; i < recentPositions.length; i++)
                        recentPositions[i] = Game.pointerY;
                    anchorPos = Game.pointerY;
                    dragging = true;
                    selectedIndex = -1;
                    // A touch that stops a running fling is remembered, so on release it neither
                    // picks an item nor starts a new fling.
                    wasFlinging = flingSpeed != 0;
                    flingSpeed = 0;
                } else if (dragging) {
                    idleFrames++;
                    // Long press: after more than 5 frames with the pointer exactly at its start
                    // point, the item under it is picked. Example: offsetY 100, pointer 30 px
                    // below viewY and itemSize 40 give row 130 / 40 = 3. With columns > 1 the row
                    // is multiplied by columns and the column from X is added.
                    if (idleFrames > 5 && anchorPos == Game.pointerY && !wasFlinging) {
                        anchorPos = -1000;
                        if (columns > 1)
                            selectedIndex = (offsetY + Game.pointerY - y) / itemSize * columns
                                    + (offsetX + Game.pointerX - x) / itemSize;
                        else
                            selectedIndex = (offsetY + Game.pointerY - y) / itemSize;
                    }
                    int dy = Game.pointerY - recentPositions[0];
                    // Any movement cancels a long-press pick.
                    if (dy != 0 && selectedIndex != -1)
                        selectedIndex = -1;
                    for (int i = recentPositions.length - 1; i > 0; i--)
                        recentPositions[i] = recentPositions[i - 1];
                    recentPositions[0] = Game.pointerY;
                    targetY -= dy;
                    // The target stays inside 0..maxOffsetY, but the drawn offset may overshoot.
                    // Past an edge it moves at half speed, which gives a rubber-band pull that
                    // animate() eases back after release.
                    if (targetY < 0)
                        targetY = 0;
                    if (targetY > maxOffsetY)
                        targetY = maxOffsetY;
                    if (offsetY < 0 || offsetY > maxOffsetY)
                        dy /= 2;
                    offsetY -= dy;
                }
            }

            boolean clicked = false;
            if (Game.pointerReleased && dragging) {
                int dy = Game.pointerY - recentPositions[0];
                // Consuming the release here stops later handlers in the same frame from treating
                // it as their own tap.
                Game.pointerReleased = false;
                // A tap moved under 20 px in the last frame and from the press point, and did not
                // stop a fling. Setting targetY to offsetY freezes the view where it is, and the
                // target is then clamped so an overshot pull still springs back.
                if (MathUtil.abs(dy) < 20 && MathUtil.abs(Game.pointerY - anchorPos) < 20 && !wasFlinging) {
                    flingSpeed = 0;
                    targetY = offsetY;
                    anchorPos = -1000;
                    if (columns > 1)
                        selectedIndex = (targetY + Game.pointerY - y) / itemSize * columns
                                + (offsetX + Game.pointerX - x) / itemSize;
                    else
                        selectedIndex = (targetY + Game.pointerY - y) / itemSize;
                    if (targetY < 0) targetY = 0;
                    else if (targetY > maxOffsetY) targetY = maxOffsetY;
                    idleFrames = 0;
                    clicked = true;
                } else if (selectedIndex != -1 && idleFrames > 5) {
                    idleFrames = 0;
                    clicked = true;
                } else if (selectedIndex == -1 && !wasFlinging) {
                    if (offsetY < 0) targetY = 0;
                    else if (offsetY > maxOffsetY) targetY = maxOffsetY;
                    else {
                        // The three deltas telescope to pointerY - recentPositions[2]. The result
                        // is all or nothing: more than 10 px gives flingSpeed ±1000, and anything
                        // less gives no fling. A finger moving down scrolls toward 0.
                        int vel = Game.pointerY - recentPositions[0]
                                + (recentPositions[0] - recentPositions[1])
                                + (recentPositions[1] - recentPositions[2]);
                        if (vel > 10) vel = 10;
                        else if (vel < -10) vel = -10;
                        else vel = 0;
                        flingSpeed = -vel * 100;
                    }
                }
                dragging = false;
                idleFrames = 0;
                Game.pointerReleased = false;
            }

            // A new result object is created on every call.
            result = new ScrollResult();
            result.selected = selectedIndex;
            result.clicked = clicked;
            result.dragging = dragging;
            return result;
        } else {
            // Horizontal mode: mirror of vertical
            int x = viewX, y = viewY, w = viewWidth, h = viewHeight;
            ScrollResult result;
            if (Game.pointerDown) {
                if (!dragging && Game.isPointerInside(x, y, w, h)) {
                    int i;
                    for (i = 0; i < recentPositions.length; i++)
                        recentPositions[i] = Game.pointerX;
                    anchorPos = Game.pointerX;
                    dragging = true;
                    selectedIndex = -1;
                    wasFlinging = flingSpeed != 0;
                    flingSpeed = 0;
                } else if (dragging) {
                    idleFrames++;
                    if (idleFrames > 5 && anchorPos == Game.pointerX && !wasFlinging) {
                        anchorPos = -1000;
                        // A horizontal pick uses only the X position, and columns is ignored.
                        selectedIndex = (offsetX + Game.pointerX - x) / itemSize;
                    }
                    int dx = Game.pointerX - recentPositions[0];
                    if (dx != 0 && selectedIndex != -1)
                        selectedIndex = -1;
                    for (int i = recentPositions.length - 1; i > 0; i--)
                        recentPositions[i] = recentPositions[i - 1];
                    recentPositions[0] = Game.pointerX;
                    targetX -= dx;
                    if (targetX < 0) targetX = 0;
                    if (targetX > maxOffsetX) targetX = maxOffsetX;
                    if (offsetX < 0 || offsetX > maxOffsetX)
                        dx /= 2;
                    offsetX -= dx;
                }
            }

            boolean clicked = false;
            if (Game.pointerReleased && dragging) {
                int dx = Game.pointerX - recentPositions[0];
                Game.pointerReleased = false;
                if (MathUtil.abs(dx) < 20 && MathUtil.abs(Game.pointerX - anchorPos) < 20 && !wasFlinging) {
                    flingSpeed = 0;
                    targetX = offsetX;
                    anchorPos = -1000;
                    selectedIndex = (targetX + Game.pointerX - x) / itemSize;
                    if (targetX < 0) targetX = 0;
                    else if (targetX > maxOffsetX) targetX = maxOffsetX;
                    idleFrames = 0;
                    clicked = true;
                } else if (selectedIndex != -1 && idleFrames > 5) {
                    idleFrames = 0;
                    clicked = true;
                } else if (selectedIndex == -1 && !wasFlinging) {
                    if (offsetX < 0) targetX = 0;
                    else if (offsetX > maxOffsetX) targetX = maxOffsetX;
                    else {
                        int vel = Game.pointerX - recentPositions[0]
                                + (recentPositions[0] - recentPositions[1])
                                + (recentPositions[1] - recentPositions[2]);
                        if (vel > 10) vel = 10;
                        else if (vel < -10) vel = -10;
                        else vel = 0;
                        flingSpeed = -vel * 100;
                    }
                }
                dragging = false;
                idleFrames = 0;
                Game.pointerReleased = false;
            }

            result = new ScrollResult();
            result.selected = selectedIndex;
            result.clicked = clicked;
            result.dragging = dragging;
            return result;
        }
    }

    /** Advance the rolling animation by one frame (physics step). */
    public final void animate() {
        // flingSpeed is in hundredths of a pixel per frame. It decays by 9/10 each frame and stops
        // below 100 in magnitude. Starting from 1000, the view moves 10, 9, 8, ... px, about 81 px
        // over 22 frames. Inside the limits the offset follows the target directly. Past them only
        // the clamped target changes, and the easing below brings the offset there.
        if (flingSpeed != 0 && !dragging) {
            if (vertical) {
                targetY += flingSpeed / 100;
                if (targetY < 0) targetY = 0;
                else if (targetY > maxOffsetY) targetY = maxOffsetY;
                else offsetY = targetY;
            } else {
                targetX += flingSpeed / 100;
                if (targetX < 0) targetX = 0;
                else if (targetX > maxOffsetX) targetX = maxOffsetX;
                else offsetX = targetX;
            }
            flingSpeed = flingSpeed * 9 / 10;
            if (flingSpeed < 100 && flingSpeed > -100)
                flingSpeed = 0;
        }
        // This eases the offset by about a quarter of the gap each frame, in 1/16 px fixed point.
        // The gap times 4 is added, whole pixels (>> 4) are applied, and only the remainder 0..15
        // (& 15) is kept. Example: a gap of 100 gives 400, a 25 px step and no remainder. It runs
        // for both axes and is skipped while dragging, so the drag owns the offset.
        if (offsetX != targetX && !dragging) {
            springX = (targetX - offsetX) << 2;
            velocityX += springX;
            offsetX += velocityX >> 4;
            velocityX &= 15;
        }
        if (offsetY != targetY && !dragging) {
            springY = (targetY - offsetY) << 2;
            velocityY += springY;
            offsetY += velocityY >> 4;
            velocityY &= 15;
        }
    }

    /** Set up the controller with screen and item metrics. */
    public final void configure(int itemCount, int itemSizePx, int vx, int vy,
                                int vw, int vh, boolean vert, int cols) {
        viewX = vx;
        viewY = vy;
        // itemSizePx is a divisor when updateScroll picks an item, so it must not be 0.
        itemSize = itemSizePx;
        viewWidth = vw;
        viewHeight = vh;
        vertical = vert;
        columns = cols;
        // Only the scrolling axis's limit is recomputed, and the other keeps its earlier value.
        // A vertical grid counts rows of cols items. Example: 20 items of 30 px in one column in
        // a 200 px view give 400. Content shorter than the view gives 0.
        if (vert)
            maxOffsetY = (cols > 1 ? (itemCount + cols - 1) / cols : itemCount) * itemSizePx - vh;
        else
            maxOffsetX = itemCount * itemSizePx - vw;
        if (maxOffsetY < 0) maxOffsetY = 0;
        if (maxOffsetX < 0) maxOffsetX = 0;
    }

    /** Center the view on the given position. */
    public final void centerOn(int position) {
        if (vertical) {
            // This sets only the target, and animate() eases the offset there. Example: position
            // 300, view 200 and item 40 give 300 - 80 = 220, which puts the item's centre at the
            // view's centre, clamped to the scroll range.
            targetY = position - (viewHeight - itemSize) / 2;
            if (targetY < 0) targetY = 0;
            if (targetY > maxOffsetY) targetY = maxOffsetY;
        } else {
            targetX = position - (viewWidth - itemSize) / 2;
            if (targetX < 0) targetX = 0;
            if (targetX > maxOffsetX) targetX = maxOffsetX;
        }
    }

    /** Shared instance. */
    public static ScrollController shared;
}
