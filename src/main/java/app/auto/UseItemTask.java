package app.auto;

public class UseItemTask extends BotTask {
    
    private int skillId;

    public UseItemTask(int skillId) {
        beginRound();
        this.skillId = skillId;
    }

    protected void runTick() {
        if (BotTask.isInactive(Player.current())) { BotTask.tickZoneState(false); return; }
        if (World.getPlayerAt(5) != null && (Math.abs(World.getPlayerAt(5).visualX - Player.current().visualX) > 22 || Math.abs(World.getPlayerAt(5).visualY - Player.current().visualY) > 22)) {
            Player.moveTo(World.getPlayerAt(5).visualX, World.getPlayerAt(5).visualY);
        }
        
        World.getPlayerState().setAction(4);
        if (GameState.getItemCount() > 0) {
            for (int i = 0; i < Player.current().items.length; i++) {
                Item2 item = Player.current().items[i];
                if (skillId == -1) {
                    if (item != null) { PacketSender.getInstance().discardItem(item.slotIndex); Sleeper.sleep(10); }
                } else {
                    if (item != null && item.template.id == skillId) { PacketSender.getInstance().discardItem(item.slotIndex); Sleeper.sleep(10); }
                }
            }
        }
        Sleeper.sleep(1000);
        GameState.pendingAction = null;
    }

    @Override
    public String toString() { return "C\u1ea5t \u0111\u1ed3"; }
}
