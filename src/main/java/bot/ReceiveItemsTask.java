/*
 * Pins the map and spawnType current at construction, and travels back to them if moved. It then
 * sends an empty 12-slot equipment list, waits for responseState 1, waits 5 more seconds, calls
 * finishSale, sets requestState 2, and blocks until GameCanvas.running turns false.
 */
package bot;

public class ReceiveItemsTask
extends CombatBot {
    ReceiveItemsTask() {
        super.enterMap();
        currentMap = TileMap.currentMapId;
        targetMap = TileMap.spawnType;
    }

    protected void update() {
        if (CombatBot.isPlayerIdle(Player.current())) {
            CombatBot.handleZoneSwitch(false);
            return;
        }
        if (currentMap != TileMap.currentMapId || targetMap != TileMap.spawnType) {
            onRemap(currentMap, targetMap, -1, -1);
            return;
        }
        if (GameCanvas.running) {
            GameCanvas.getStatus().equipMode = 0;
            GameCanvas.equipSlots = new EquipSlot[12];
            ActionDispatcher.getInstance().sendEquipSlots(0, (EquipSlot[]) GameCanvas.equipSlots);
            GameCanvas.getStatus().requestState = 1;
            // Polls every 100 ms with no time limit. It exits early only if running turns false.
            while (GameCanvas.getStatus().responseState != 1) {
                Delay.pause(100L);
                if (!GameCanvas.running) {
                    return;
                }
            }
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 5000L) {
                Delay.pause(100L);
                if (!GameCanvas.running) {
                    return;
                }
            }
            ActionDispatcher.getInstance().finishSale();
            GameCanvas.getStatus().requestState = 2;
            // Once the sale step is sent, update() does not return until running ends.
            while (GameCanvas.running) {
                Delay.pause(100L);
            }
        }
    }

    public String toString() {
        return "Auto nhận đồ";
    }
}
