/*
 * Builds a task that keeps the character within 22 units of player 5 on each axis and requests
 * pickup of inventory slots, either all filled slots or only those holding a given item id.
 * Pickups are attempted only while potionCount is above zero.
 */
package app.auto;

public class LootPickup extends BotTask {
    /**
     * -1 means every filled slot; any other value matches slot.item.id.
     */
    private int itemTypeFilter;

    public LootPickup(int i){
        beginRound();
        itemTypeFilter=i;
    }

    protected void runTick() {
        PlayerState playerState = PlayerState.current();
        if (BotTask.isInactive(playerState)) {
            BotTask.tickZoneState(false);
            return;
        }
        if (Game2.findPlayer(5) != null && (Math.abs(Game2.findPlayer(5).posX - PlayerState.current().posX) > 22 || Math.abs(Game2.findPlayer(5).posY - PlayerState.current().posY) > 22)) {
            PlayerState.moveTo(Game2.findPlayer(5).posX, Game2.findPlayer(5).posY);
        }
        Game2.getCharacter().setAction(4);
        if (BotSettings.potionCount() > 0) {
            for (int i = 0; i < PlayerState.current().slots.length; i++) {
                ItemSlot slot = PlayerState.current().slots[i];
                if (itemTypeFilter == -1) {
                    if (slot != null) {
                        Downloader.instance().pickUp(slot.uid);
                        Sleeper.sleep(10L);
                    }
                } else if (slot != null && slot.item != null && slot.item.id == itemTypeFilter) {
                    Downloader.instance().pickUp(slot.uid);
                    Sleeper.sleep(10L);
                }
            }
        }
        // Paces ticks at about one second and clears the shared target after each pass.
        Sleeper.sleep(1000L);
        BotSettings.target = null;
    }

    public String toString(){
        return"Lấy đồ";
    }
}
