package app.game;

public class AttackPkTask extends CombatBot {
  private static long lastCastTime = 0;

  public void beginZoneMove() {
    this.resetState();
    homeZone = Config.homeMap;
    targetZone = Config.pkMap;
    posX = Config.homeX;
    posY = Config.homeY;
  }

  @Override
  protected void runTick() {
    if (isDeadOrIdle(PlayerState.current())) { processZoneState(true); return; }
    if (MapManager.mapId != this.homeZone || MapManager.zoneId != this.targetZone) {
      handleZoneRemap(this.homeZone, this.targetZone, -1, -1);
      return;
    }
    if (PlayerState.current().x == Config.homeX && PlayerState.current().y == Config.homeY) {
      // Da o vi tri home -> danh nguoi choi gan do
      applyPendingDelay();
      GameClient.resetAction();
      return;
    }
    if (Config.homeX != -1 && Config.homeY != -1) {
      PlayerState.moveTo(Config.homeX, Config.homeY);
    } else {
      Config.homeX = PlayerState.current().x;
      Config.homeY = PlayerState.current().y;
    }
    Sleeper.sleep(500L);
  }

  /**
   * Danh cac nguoi choi gan (trong 50px) khong phai ban be / danh sach loai tru,
   * toi da 1 lan moi 300ms.
   */
  private void applyPendingDelay() {
    if (System.currentTimeMillis() - lastCastTime < 300L) return;
    int maxTargets = CombatBot.pendingSkill != null ? CombatBot.pendingSkill.width : 1;
    SyncVector plVec = new SyncVector();
    SyncVector npcVec = new SyncVector();
    PlayerState self = PlayerState.current();
    for (int i = 0; i < ActorList.players.size() && plVec.size() < maxTargets; i++) {
      PlayerState p = (PlayerState) ActorList.players.elementAt(i);
      if (p != null && p.id != self.id && p.hp > 0
          && p.status != 14 && p.status != 5 && p.status != 15
          && p.role == 3
          && Math.abs(self.x - p.x) <= 50 && Math.abs(self.y - p.y) <= 50
          && !GameClient.isIgnoredName(p.name) && !Blacklist.contains(p.name)) {
        plVec.addElement(p);
      }
    }
    if (plVec.size() > 0) {
      ActionSender.getInstance().sendSkillTargets(npcVec, plVec, 2);
      lastCastTime = System.currentTimeMillis();
    }
  }

  @Override
  public String toString() {
    return "Auto đánh PK";
  }
}
