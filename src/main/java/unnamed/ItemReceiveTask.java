/*
 * Receives items at the map and area where the task was created. onTick goes back there if needed,
 * then runs one blocking exchange in steps: send an empty 12-slot list, wait for loadState 1,
 * allow five seconds, close, and switch loadMode to 2. It then blocks until GameState2.running
 * turns false.
 */
package unnamed;

public class ItemReceiveTask extends AutoCombat {

    ItemReceiveTask() {
        prepare();
        // Captures the current location as the fixed place where receiving must happen.
        zoneId = Location.mapId;
        zoneDestination = Location.area;
    }

    protected void onTick() {
        if (isUnavailable(Actor.current())) {
            handleReviveWait(false);
            return;
        }
        if (zoneId == Location.mapId && zoneDestination == Location.area) {
            if (GameState2.running) {
                GameState2.getStatus().loadStep = 0;
                GameState2.slots = new ItemSlot[12];
                ActionSender.getInstance().sendSlots(0, (ItemSlot[]) GameState2.slots);
                GameState2.getStatus().loadMode = 1;
                // Polls every 100 ms and bails out if the run stops, so a stop request never
                // leaves this thread stuck.
                while (GameState2.getStatus().loadState != 1) {
                    Delay.pause(100);
                    if (!GameState2.running) {
                        return;
                    }
                }
                long receiveStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - receiveStart < 5_000) {
                    Delay.pause(100);
                    if (!GameState2.running) {
                        return;
                    }
                }
                ActionSender.getInstance().sendClose();
                GameState2.getStatus().loadMode = 2;
                // Holds the tick here until the run ends, so the exchange sequence is not
                // repeated.
                while (GameState2.running) {
                    Delay.pause(100);
                }
            }
        } else {
            moveToMap(zoneId, zoneDestination, -1, -1);
        }
    }

    public String toString() {
        return "Auto nhận đồ";
    }

}
