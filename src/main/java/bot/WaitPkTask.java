/*
 * Waits at the configured spot in the PK map's waiting zone and auto-attacks only while exactly on
 * it. throttleSwitch loads the map, zone and spot from Config. update remaps when the character is
 * elsewhere, and a -1 spot coordinate makes the current position the spot.
 */
package bot;

public class WaitPkTask extends BotTask {
    @Override
    public void throttleSwitch() {
        enterMap();
        this.currentMap = Config.pkMap;
        this.targetMap = Config.pkWaitZone;
        this.posX = Config.pkX;
        this.posY = Config.pkY;
    }
    @Override
    protected void update() {
        if (isPlayerIdle(Player.current())) {
            handleZoneSwitch(true);
            return;
        }
        if (MapInfo.currentMapId == currentMap
                && MapInfo.spawnType == targetMap) {
            if (Player.current().x == Config.pkX
                    && Player.current().y == Config.pkY) {
                GameState.autoAttack();
                return;
            }
            if (Config.pkX != -1 && Config.pkY != -1)
                Player.moveTo(Config.pkX, Config.pkY);
            else {
                Config.pkX = Player.current().x;
                Config.pkY = Player.current().y;
            }
            // A half-second pause follows each move or spot capture before the next check.
            Sleeper.sleep(500);
        } else
            onRemap(currentMap, targetMap, -1, -1);
    }
    public String toString() {
        return "Auto chờ PK";
    }
}
