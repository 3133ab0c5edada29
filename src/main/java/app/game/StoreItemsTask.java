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
    if (ActorList.findActor(5) != null &&
       (Math.abs(ActorList.findActor(5).x - PlayerState.current().x) > 22 ||
        Math.abs(ActorList.findActor(5).y - PlayerState.current().y) > 22)) {
      PlayerState.moveTo(ActorList.findActor(5).x, ActorList.findActor(5).y);
    }

    ActorList.getSession().setAction(4);

    if (GameClient.countItems() > 0) {
      for (int i = 0; i < PlayerState.current().inventory.length; ++i) {
        ActionSlot slot = PlayerState.current().inventory[i];
        if (this.skillFilter == -1) {
          if (slot != null) {
            ActionSender.getInstance().useItem(slot.index);
            Bootstrap.sleep(10L);
          }
        } else if (slot != null && slot.item.type == this.skillFilter) {
          ActionSender.getInstance().useItem(slot.index);
          Bootstrap.sleep(10L);
        }
      }
    }
    Bootstrap.sleep(1000L);
    // Giai phong pendingTrade
    GameClient.pendingTrade = null;
  }

  @Override
  public String toString() {
    return "Cất đồ";
  }
}
