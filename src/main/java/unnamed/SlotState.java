/*
 * Holds a slot index, -1 by default, plus visible and active flags, both initially false.
 */
package unnamed;

public final class SlotState {
    public int index = -1;
    public boolean visible = false;
    public boolean active = false;
}
