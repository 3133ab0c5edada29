/*
 * Each tick outside the safe state walks toward object 5 when it is more than 22 units away on
 * either axis, switches the session to tab 4, and, when GameState.getDelay() is positive, uses
 * matching inventory items with 10 ms between use packets. It then waits a second and clears
 * GameState.pickupTarget.
 */
package app.ui;

public class ItemPickup extends BotTask {
    private int itemType;

    public ItemPickup(int itemType) {
        this.prepareForZone();
        this.itemType = itemType;
    }

    protected void updateTick() {
        if (BotTask.isSafeState(Player.current())) {
            BotTask.handleZoneLoad(false);
            return;
        }
        if (GameState2.getObject(5) != null && (Math.abs(GameState2.getObject(5).x - Player.current().x) > 22 || Math.abs(GameState2.getObject(5).y - Player.current().y) > 22)) {
            Player.moveTo(GameState2.getObject(5).x, GameState2.getObject(5).y);
        }
        GameState2.getSession().switchTab(4);
        if (GameState.getDelay() > 0) {
            int i = 0;
            while (i < Player.current().inventory.length) {
                Item2 item = Player.current().inventory[i];
                // itemType -1 uses every non-empty slot; otherwise only items whose info id equals
                // itemType are used, and items without info are skipped.
                if (this.itemType == -1) {
                    if (item != null) {
                        PacketSender.getInstance().useItem(item.slot);
                        Sleeper.sleep(10L);
                    }
                } else if (item != null && item.info != null && item.info.id == this.itemType) {
                    PacketSender.getInstance().useItem(item.slot);
                    Sleeper.sleep(10L);
                }
                ++i;
            }
        }
        Sleeper.sleep(1000L);
        GameState.pickupTarget = null;
    }

    public String toString() {
        return "Lấy đồ";
    }
}
