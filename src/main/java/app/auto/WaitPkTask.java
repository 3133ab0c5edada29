package app.auto;

public class WaitPkTask extends BotTask {

    public void resetWithCooldown() {
        super.beginRound();
        this.targetZone = Config.mapId;
        this.currentZone = Config.zoneId;
        this.lastX = Config.posX;
        this.lastY = Config.posY;
    }

    protected void runTick() {
        if (BotTask.isInactive(Player.current())) { BotTask.tickZoneState(true); return; }
        if (MapInfo.currentMapId != targetZone || MapInfo.borderStyleA != currentZone) {
            handleRemap(targetZone, currentZone, -1, -1);
            return;
        }
        if (Player.current().visualX == Config.posX && Player.current().visualY == Config.posY) {
            GameState.holdPosition();
        } else {
            if (Config.posX != -1 && Config.posY != -1) {
                Player.moveTo(Config.posX, Config.posY);
            } else {
                Config.posX = Player.current().visualX;
                Config.posY = Player.current().visualY;
            }
            Sleeper.sleep(500);
        }
    }

    @Override
    public String toString() { return "Auto ch\u1edd PK"; }
}
