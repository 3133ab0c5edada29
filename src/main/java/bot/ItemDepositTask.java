/*
 * Moves inventory items into storage in one pass and then clears the current task. The
 * constructor's id selects items whose template id equals it, and -1 stores every item. The update
 * walks to within 22 px of NPC 5 when it is present, opens tab 4 and, if storageSpace is positive,
 * sends one store packet per chosen item.
 */
package bot;

public class ItemDepositTask extends BotTask {
    private int skillId;
    public ItemDepositTask(int skillId) {
        this.enterMap();
        this.skillId = skillId;
    }
    @Override
    protected void update() {
        if (isPlayerIdle(Player.current())) {
            handleZoneSwitch(false);
            return;
        }

        if (GameState2.getNpc(5) != null
         && ((Math.abs(GameState2.getNpc(5).x - Player.current().x) > 22)
              || (Math.abs(GameState2.getNpc(5).y - Player.current().y) > 22))) {
            Player.moveTo(GameState2.getNpc(5).x, GameState2.getNpc(5).y);
        }
        GameState2.getInstance().openTab(4);
        if (GameState.storageSpace() > 0) {
            for (int i = 0; i < Player.current().items.length; i++) {
                Item2 c = Player.current().items[i];
                // -1 stores every non-empty slot, whatever its template.
                if (skillId == -1) {
                    if (c != null) {
                        PacketSender.getInstance().sendStoreItem(c.index);
                        Sleeper.sleep(10);
                    }
                } else {
                    if (c != null && c.template.id == skillId) {
                        PacketSender.getInstance().sendStoreItem(c.index);
                        Sleeper.sleep(10);
                    }
                }

            }
        }
        // After the pass the task removes itself, so one deposit runs per start.
        Sleeper.sleep(1000);
        GameState.currentTask = null;
    }
    public String toString() {
        return "Cất đồ";
    }
}
