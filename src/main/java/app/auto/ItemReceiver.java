/*
 * Builds a task that stays on the map and zone where it was created and, while the game runs,
 * sends an empty 12-slot item list and steps the character through phase 1 and phase 2. Each wait
 * polls every 100 ms and returns as soon as the game stops running.
 */
package app.auto;

public class ItemReceiver extends BotTask {
    ItemReceiver(){
        super.beginRound();
        targetZone = GameMap.currentMapId;
        currentZone = GameMap.borderStyleA;
    }

    protected void runTick() {
        PlayerState playerState = PlayerState.current();
        if (BotTask.isInactive(playerState)) {
            BotTask.tickZoneState(false);
            return;
        }
        if (targetZone != GameMap.currentMapId || currentZone != GameMap.borderStyleA) {
            handleRemap(targetZone, currentZone, -1, -1);
            return;
        }
        if (Game2.running) {
            Game2.getCharacter().subState = 0;
            // A fresh array is sent, so the offer carries no items.
            Game2.inventory = new ItemSlot[12];
            Downloader.instance().sendItems(0, (ItemSlot[]) Game2.inventory);
            Game2.getCharacter().phase = 1;
            while (Game2.getCharacter().phaseStatus != 1) {
                Sleeper.sleep(100L);
                if (!Game2.running) {
                    return;
                }
            }
            // Holds the window open for 5 s after phaseStatus reaches 1 before closing it.
            long l = System.currentTimeMillis();
            while (System.currentTimeMillis() - l < 5000L) {
                Sleeper.sleep(100L);
                if (!Game2.running) {
                    return;
                }
            }
            Downloader.instance().closeWindow();
            Game2.getCharacter().phase = 2;
            // Blocks this tick until the game stops running.
            while (Game2.running) {
                Sleeper.sleep(100L);
            }
        }
    }

    public String toString(){
        return"Auto nhận đồ";
    }
}
