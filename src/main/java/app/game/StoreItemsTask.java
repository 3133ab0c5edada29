package app.game;

public class StoreItemsTask extends CombatBot {
  private int skillFilter;

  public StoreItemsTask(final int type) {
    this.resetState();
    this.skillFilter = type;
  }

  @Override
  protected void runTick() {
    if (isDeadOrIdle(PlayerState.current())) { processZoneState(false); return; }

    // Tu dong di chuyen den NPC khi xa hon 22px
    if (ActorList.findNpc(5) != null &&
       (Math.abs(ActorList.findNpc(5).x - PlayerState.current().x) > 22 ||
        Math.abs(ActorList.findNpc(5).y - PlayerState.current().y) > 22)) {
      PlayerState.moveTo(ActorList.findNpc(5).x, ActorList.findNpc(5).y);
    }

    ActorList.getInstance().setMode(4);

    if (GameClient.countItems() > 0) {
      for (int i = 0; i < PlayerState.current().items.length; ++i) {
        ActionSlot slot = PlayerState.current().items[i];
        if (this.skillFilter == -1) {
          if (slot != null) {
            ActionSender.getInstance().storeItem(slot.index);
            Sleeper.sleep(10L);
          }
        } else if (slot != null && slot.item.type == this.skillFilter) {
          ActionSender.getInstance().storeItem(slot.index);
          Sleeper.sleep(10L);
        }
      }
    }
    Sleeper.sleep(1000L);
    // Giai phong pendingTrade
    GameClient.bot = null;
  }

  @Override
  public String toString() {
    return "Cất đồ";
  }
}
