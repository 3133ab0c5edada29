package app.game;

public class TradeTask extends CombatBot {
  private String        targetName;
  private int           skillType;
  private long          lastActionTime;

  public TradeTask(final String name, final int type) {
    this.resetState();
    this.targetName = name;
    this.skillType  = type;
  }

  public ActionSlot[] selectSkills(int amt, final int skillTyp) {
    ActionSlot[] myItems = PlayerState.current().items;
    ActionSlot[] chosen  = new ActionSlot[12];
    int j = 0;
    for (int i = 0; i < myItems.length; i++) {
      if (myItems[i] != null && myItems[i].item.type == skillTyp
          && !myItems[i].locked && amt > 0) {
        chosen[j++] = myItems[i];
        amt--;
      }
    }
    return chosen;
  }

  @Override
  protected void runTick() {
    if (isDeadOrIdle(PlayerState.current())) { processZoneState(false); return; }
    if (!GameClient.hasItemOfType(this.skillType)) {
      GameClient.showMessage("Đã giao dịch hết vp");
      GameClient.bot = null;
      return;
    }
    PlayerState partner = Sleeper.findByName(this.targetName);
    if (partner != null) {
      if (Math.abs(partner.x - PlayerState.current().x) <= 50
          && Math.abs(partner.y - PlayerState.current().y) <= 50) {
        if (!ActorList.tradeOpen
            && System.currentTimeMillis() - this.lastActionTime >= 1000L) {
          ActionSender.getInstance().sendInvite(partner.id);
          this.lastActionTime = System.currentTimeMillis();
        }
      } else {
        PlayerState.moveTo(partner.x, partner.y);
      }
    }
    if (ActorList.tradeOpen) {
      int amt = GameClient.countItemsOfType(this.skillType) >= 12
                ? 12 : GameClient.countItemsOfType(this.skillType);
      ActorList.getInstance().step = 0;
      ActionSlot[] selected = selectSkills(amt, this.skillType);
      ActorList.tradeItems = selected;
      ActionSender.getInstance().sendItems(0, (ActionSlot[]) ActorList.tradeItems);
      ActorList.getInstance().stage = 1;
      long deadline = System.currentTimeMillis();
      while (System.currentTimeMillis() - deadline < 1000L) {
        Sleeper.sleep(100L);
        if (!ActorList.tradeOpen) return;
      }
      ActionSender.getInstance().sendConfirm();
      ActorList.getInstance().stage = 1;
      System.currentTimeMillis();
      for (int i = 0; i < 12; i++) {
        if (selected[i] != null) {
          int rkSlot = selected[i].index;
          PlayerState.current().items[rkSlot] = null;
        }
      }
      while (ActorList.tradeOpen) {
        Sleeper.sleep(200L);
      }
    }
  }

  @Override
  public String toString() {
    return "Auto giao dịch: " + this.skillType + "/" + this.targetName;
  }
}
