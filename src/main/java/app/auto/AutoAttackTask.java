/*
 * Runnable that performs one automated step for a fixed slot index. It looks up a player and walks
 * toward it when it is more than 22 units away on either axis. When that player is absent or in
 * state 15 on one of six listed maps, it picks a slot from GameState instead. It then waits any
 * zone delay, sends the slot pair through Downloader and pauses 100 ms.
 */
package app.auto;

final class AutoAttackTask implements Runnable {
    private final int slotIndex;

    AutoAttackTask(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public final void run() {
        PlayerState target = Game2.findPlayer(13);
        // Stays -1 whenever a target exists, so the second value sent only carries a looked-up
        // slot in the no-target case.
        int useSlot = -1;
        if (target == null || target.state == 15) {
            int mapId = GameMap.currentMapId;
            if (mapId != 99 && mapId != 103 && mapId != 134 && mapId != 135 && mapId != 136 && mapId != 137) {
                return;
            } else if ((useSlot = GameState.findSlotIndex(37)) < 0 && (useSlot = GameState.findSlotIndex(35)) < 0) {
                return;
            }
        } else if (Math.abs(target.x - PlayerState.currentPlayer().x) > 22 || Math.abs(target.y - PlayerState.currentPlayer().y) > 22) {
            PlayerState.moveTo(target.x, target.y);
        }

        long waitTime = FarmBot.getZoneWaitTime();
        if (waitTime > 0L) {
            Pause.sleepFor(waitTime);
        }

        Downloader.instance().send(this.slotIndex, useSlot);

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
