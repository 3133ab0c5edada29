/*
 * Task that walks near the player returned by AnimationTable.findPlayer(5), sets the game mode to
 * 4, and sends a drop for matching inventory slots before clearing AppUtil.currentAction.
 */
package unnamed;

public class DropItems extends AutoCombat {
    private int itemId;

    public String toString() { return "Cất đồ"; }

    public DropItems(int i) {
    	prepare();
        this.itemId = i;
    }

    protected void onTick() {
        if (AutoCombat.isUnavailable(Actor.current())) {
            AutoCombat.handleReviveWait(false);
            return;
        }

        // Moves only when more than 22 units away on either axis.
        if (AnimationTable.findPlayer(5) != null && (Math.abs(AnimationTable.findPlayer(5).x - Actor.current().x) > 22 || Math.abs(AnimationTable.findPlayer(5).y - Actor.current().y) > 22))
            Actor.moveTo(AnimationTable.findPlayer(5).x, AnimationTable.findPlayer(5).y);

        AnimationTable.game().setMode(4);

        if (AppUtil.itemCount() > 0) {
            for (int i = 0; i < Actor.current().items.length; i++) {
                ItemSlot slot = Actor.current().items[i];
                // An itemId of -1 drops every occupied slot; any other value drops only slots with
                // that item id, sending one drop every 10 ms.
                if (itemId == -1) {
                    if (slot != null) {
                        ActionSender.instance().dropItem(slot.index);
                        Sleeper.sleep(10L);
                    }
                } else if (slot != null && slot.info.id == itemId) {
                    ActionSender.instance().dropItem(slot.index);
                    Sleeper.sleep(10L);
                }
            }
        }

        Sleeper.sleep(1000L);
        // Clearing currentAction after the final 1000 ms wait follows a single pass over the
        // inventory.
        AppUtil.currentAction = null;
    }
}
