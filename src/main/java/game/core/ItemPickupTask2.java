/*
 * Follows the player in GameState2 slot 5, asks the session for request 4, and uses held items
 * each tick. A targetType of -1 uses every occupied item slot; any other value uses only items
 * whose definition id matches. Each tick ends with a one-second pause and clears
 * BotHelper.pendingItem.
 */
package game.core;

public class ItemPickupTask2 extends CombatBot {

    private int targetType;

    public ItemPickupTask2(int targetType) {
        reset();
        this.targetType = targetType;
    }

    protected void tick() {
        if (isUntargetable(Player.current())) {
            updateZoneState(false);
            return;
        }
        // Moves only when the followed player is more than 22 units away on either axis, so small
        // drift is ignored.
        if (GameState2.playerAt(5) != null && (Math.abs(GameState2.playerAt(5).x - Player.current().x) > 22 || Math.abs(GameState2.playerAt(5).y - Player.current().y) > 22)) {
            Player.moveTo(GameState2.playerAt(5).x, GameState2.playerAt(5).y);
        }
        GameState2.session().request(4);
        // When pickup mode is 0 or less, no items are used, but the follow step, the request and
        // the pause still happen.
        if (BotHelper.pickupMode() > 0) {
            for (int i = 0; i < Player.current().items.length; i++) {
                Item2 item = Player.current().items[i];
                if (this.targetType == -1) {
                    if (item != null) {
                        ActionSender.getInstance().useItem(item.slot);
                        Sleeper.pause(10);
                    }
                } else if (item != null && item.def != null && item.def.id == this.targetType) {
                    ActionSender.getInstance().useItem(item.slot);
                    Sleeper.pause(10);
                }
            }
        }
        Sleeper.pause(1000);
        BotHelper.pendingItem = null;
    }

    public String toString() {
        return "Lấy đồ";
    }
}
