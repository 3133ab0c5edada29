package app.auto;

public class AttackPlayerTask extends BotTask {

    public int teleMode;

    public void setTeleMode(int teleMode) {
        super.beginRound();
        this.targetZone = MapInfo.currentMapId;
        this.currentZone = MapInfo.borderStyleA;
        this.teleMode = teleMode;
    }

    protected void runTick() {
        if (BotTask.isInactive(Player.current())) { BotTask.tickZoneState(true); return; }
        if (Player.mapReady && (MapInfo.currentMapId != targetZone || MapInfo.borderStyleA != currentZone)) {
            handleRemap(targetZone, currentZone, -1, -1);
            return;
        }
        followAndCast(teleMode);
    }

    @Override
    public String toString() { 
        return "Auto \u0111\u00e1nh ng\u01b0\u1eddi" + "(" + (teleMode == 1 ? "Tele" : "Di chuy\u1ec3n") + ")"; 
    }
}
