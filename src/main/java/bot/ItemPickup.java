/*
 * Each tick walks toward list entry 5 when it is more than 22 away on either axis and switches the
 * status tab to 4. While potionCount is positive, it calls dropItem on matching inventory slots,
 * then pauses and clears pendingPickup.
 */
package bot;

public class ItemPickup
extends CombatBot {
    /**
     * An itemFilter of -1 selects every occupied slot. Any other value matches slots whose item id
     * equals it.
     */
    private int itemFilter;

    public ItemPickup(int itemId) {
        enterMap();
        itemFilter = itemId;
    }

    protected void update() {
        if (CombatBot.isPlayerIdle(Player.current())) {
            CombatBot.handleZoneSwitch(false);
            return;
        }
        if (GameCanvas.getListAt(5) != null && (Math.abs(GameCanvas.getListAt(5).x - Player.current().x) > 22
                || Math.abs(GameCanvas.getListAt(5).y - Player.current().y) > 22)) {
            Player.moveTo(GameCanvas.getListAt(5).x, GameCanvas.getListAt(5).y);
        }
        GameCanvas.getStatus().setTab(4);
        if (GameData.potionCount() > 0) {
            for (int i = 0; i < Player.current().inventory.length; ++i) {
                EquipSlot slot = Player.current().inventory[i];
                if (itemFilter == -1) {
                    if (slot == null) continue;
                    ActionDispatcher.getInstance().dropItem(slot.index);
                    // The 10 ms pause spaces the dropItem requests one slot at a time.
                    Delay.pause(10L);
                    continue;
                }
                if (slot == null || slot.item == null || slot.item.id != itemFilter) continue;
                ActionDispatcher.getInstance().dropItem(slot.index);
                Delay.pause(10L);
            }
        }
        Delay.pause(1000L);
        GameData.pendingPickup = null;
    }

    public String toString() {
        return "Lấy đồ";
    }
}
