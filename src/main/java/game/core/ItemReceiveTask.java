/*
 * Keeps the bot on the map and zone it was created in and runs a storage exchange there. The
 * exchange sends an empty 12-slot storage, waits for sortState to reach 1, waits five more
 * seconds, then finishes the sort. Afterwards the tick blocks until the connection drops, so the
 * exchange runs at most once per connection.
 */
package game.core;

public class ItemReceiveTask extends CombatBot {

    ItemReceiveTask() {
        super.reset();
        this.pendingMap = MapManager.mapId;
        this.pendingZone = MapManager.alignX;
    }

    protected void tick() {
        if (isUntargetable(Player.current())) {
            updateZoneState(false);
        } else if (this.pendingMap != MapManager.mapId || this.pendingZone != MapManager.alignX) {
            handleMapChange(this.pendingMap, this.pendingZone, -1, -1);
        } else if (GameState2.connected) {
            GameState2.session().sortMode = 0;
            GameState2.storage = new Item2[12];
            ActionSender.getInstance().sendStorage(0, (Item2[]) GameState2.storage);
            GameState2.session().sortRequest = 1;
            // Each wait loop checks the connection every 100 ms and returns on disconnect; the
            // sortState wait has no time limit.
            while (GameState2.session().sortState != 1) {
                Sleeper.pause(100);
                if (!GameState2.connected) {
                    return;
                }
            }
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 5000L) {
                Sleeper.pause(100);
                if (!GameState2.connected) {
                    return;
                }
            }
            ActionSender.getInstance().finishSort();
            GameState2.session().sortRequest = 2;
            // Holds this task here while connected, so no later tick starts a second exchange on
            // the same session.
            while (GameState2.connected) {
                Sleeper.pause(100);
            }
        }
    }

    public String toString() {
        return "Auto nhận đồ";
    }
}
