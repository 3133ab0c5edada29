/*
 * Per-frame result of Scroller.update: touch held, selected index, tap committed.
 */
package bot;

public final class ScrollResult {

    public boolean pressed;
    public int targetIndex = -1;
    public boolean committed = false;
}
