package app.auto;

public class AttackPkTask extends BotTask {

    private static long lastSearchTime = 0;

    public void resetWithCooldown() {
        super.beginRound();
        this.targetZone = Config.mapId;
        this.currentZone = Config.zoneIndex;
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
            applyZoneLock();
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

    // Attacks up to the allowed number of nearby side-3 players, at most once every 300 ms.
    private void applyZoneLock() {
        long now = System.currentTimeMillis();
        if (now - lastSearchTime < 300) return;

        int maxTargets = (BotTask.pendingSkill != null) ? BotTask.pendingSkill.maxLevelCap : 1;
        SyncVector targets = new SyncVector();
        
        Player self = Player.current();
        for (int i = 0; i < World.nearbyPlayers.size(); i++) {
            if (targets.size() >= maxTargets) break;
            Player p = (Player) World.nearbyPlayers.elementAt(i);
            if (p == null || p.id == self.id || p.hp <= 0 || p.type == 14 || p.type == 5 || p.type == 15 || p.side != 3) continue;
            
            if (Math.abs(self.visualX - p.visualX) <= 50 && Math.abs(self.visualY - p.visualY) <= 50) {
                if (!GameState.isExcluded(p.name) && !Blacklist.isBlacklisted(p.name)) {
                    targets.addElement(p);
                }
            }
        }

        if (targets.size() > 0) {
            PacketSender.getInstance().sendAttack(new SyncVector(), targets, 2);
            lastSearchTime = System.currentTimeMillis();
        }
    }

    @Override
    public String toString() { return "Auto \u0111\u00e1nh PK"; }
}
