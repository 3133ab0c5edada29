/*
 * Fights wherever the player stood when throttleSwitch captured map, zone and coordinates as home.
 * Each update waits out idle ticks, walks home only when a zone switch is pending and the player
 * is elsewhere, and otherwise attacks and picks up items. selectTarget returns the monster at the
 * player's position, first cycling monster groups when group mode is on and this map has monsters.
 */
package bot;

public class CasterBot extends CombatBot {
    
    /**
     * update compares against these fields, so this must run before the first tick.
     */
    public final void throttleSwitch() {
        super.enterMap();
        this.currentMap = TileMap.currentMapId;
        this.targetMap = TileMap.spawnType;
        this.posX = Player.current().x;
        this.posY = Player.current().y;
    }

    public final void update() {
        if (isPlayerIdle(Player.current())) {
            if (Player.zoneSwitchPending) {
                handleZoneSwitch(true);
            }
        } else {
            // Without a pending zone switch the bot fights wherever it currently is.
            if (Player.zoneSwitchPending && (this.currentMap != TileMap.currentMapId || this.targetMap != TileMap.spawnType)) {
                this.onRemap(this.currentMap, this.targetMap, this.posX, this.posY);
            } else {
                this.attackAtPoint(-1, isBlockedByMob(Player.searchX, Player.searchY, Player.searchRange));
                this.pickUpItems(-1);
            }
        }
    }

    
    protected final BuffState selectTarget(Player player, int level, int range, Player other, boolean grouped) {
        if (GameState.groupMode && GameState.monstersByMap[TileMap.currentMapId].size() > 0) {
            this.cycleMonsterGroup(range, grouped);
            return findMonsterAt(player.x, player.y);
        } else {
            return findMonsterAt(player.x, player.y);
        }
    }

    public final String toString() {
        return "Tự đánh";
    }
}
