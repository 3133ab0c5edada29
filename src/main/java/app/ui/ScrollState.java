package app.ui;

/**
 * Result returned by {@link app.ui.Scroller#updateScroll()}.
 * Carries the selected tile index, whether a tap occurred, and drag-in-progress flag.
 */
public final class ScrollState {
    public int tile;       // selected tile index, -1 if none
    public boolean tapped; // true when a tap (not a drag) was detected
    public boolean dragging; // true while the pointer is dragging

    /**
     * dragging keeps its default false; updateScroll sets all three fields.
     */
    public ScrollState() {
        this.tile = -1;
        this.tapped = false;
    }
}
