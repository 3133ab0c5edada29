/*
 * Picks up the actor's item slots, either every occupied one or only those holding a given item
 * id, then clears AppUtil.pendingItem. Each tick first moves the actor onto cached position 5 if
 * it has drifted, then sets status mode 4.
 */
package unnamed;

public class ItemPickupTask extends AutoCombat {

    private int itemId;

    public ItemPickupTask(int itemId) {
        prepare();
        this.itemId = itemId;
    }

    protected void onTick() {
        if (isUnavailable(Actor.current())) {
            handleReviveWait(false);
            return;
        }
        ItemSlot slot;
        if (GameState2.getCache(5) != null) {
            // A gap of more than 22 on either axis triggers a teleport back to the cached point.
            if (Math.abs(GameState2.getCache(5).x - Actor.current().x) > 22
                    || Math.abs(GameState2.getCache(5).y - Actor.current().y) > 22) {
                Actor.teleport(
                        GameState2.getCache(5).x, GameState2.getCache(5).y);
            }
        }
        GameState2.getStatus().setMode(4);
        if (AppUtil.freeSlots() > 0) {
            for (int i1 = 0; i1 < Actor.current().items.length; i1++) {
                slot = Actor.current().items[i1];
                // An itemId of -1 means pick up every occupied slot, whatever it holds.
                if (itemId == -1) {
                    if (slot != null) {
                        ActionSender.getInstance().pickUp(slot.index);
                        Delay.pause(10);
                    }
                } else if (slot != null && slot.item != null && slot.item.id == itemId) {
                    ActionSender.getInstance().pickUp(slot.index);
                    Delay.pause(10);
                }
            }
        }
        Delay.pause(1000);
        AppUtil.pendingItem = null;
    }

    public String toString() {
        return "Lấy đồ";
    }

}
