package app.game;

public class AttackPlayerTask extends CombatBot {
  public int moveMode;

  public void setMoveMode(final int mode) {
    this.resetState();
    homeZone = MapManager.mapId;
    targetZone = MapManager.zoneId;
    moveMode = mode;
  }

  @Override
  protected void runTick() {
    if (isDeadOrIdle(PlayerState.current())) { processZoneState(true); return; }
    if (PlayerState.moving) {
      // Dang di chuyen ma da roi khoi vung ban dau -> quay lai
      if (MapManager.mapId != this.homeZone || MapManager.zoneId != this.targetZone) {
        handleZoneRemap(this.homeZone, this.targetZone, -1, -1);
        return;
      }
    }
    // Chay tu dong danh
    this.runAutoAction(moveMode);
  }

  @Override
  public String toString() {
    return "Auto đánh người(" + (moveMode == 1 ? "Tele" : "Di chuyển") + ")";
  }
}
