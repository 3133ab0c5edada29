package app.auto;

/**
 * Filled fresh by each updateScroll call as a snapshot of that frame. clicked is true only in the
 * frame where the release is handled.
 */
public final class ScrollResult {
    /** Index of the selected item, or -1 if none. */
    public int selected = -1;
    /** True if an item was picked when the finger was released. */
    public boolean clicked = false;
    /** True while the finger is still down (dragging gesture). */
    public boolean dragging = false;
}
