package app.game;

public class WaitPkTask extends CombatBot {
  public void beginZoneMove() {
    this.resetState();
    homeZone = Config.homeMap;
    targetZone = Config.waitMap;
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

  @Override
  public String toString() {
    return "Auto chờ PK";
  }
}
