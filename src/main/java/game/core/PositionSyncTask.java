/*
 * A runnable that performs one action step for a given slot. It looks up player 13 and moves
 * toward that player if the player is too far away. It then waits out a computed delay and sends
 * the slot's action. If that player is missing or in state 15, it acts only on six listed maps and
 * only when slot 37 or 35 is found, and it sends that index.
 */
package game.core;

final class PositionSyncTask implements Runnable {
    private final int slotIndex;

    PositionSyncTask(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    @Override
    public final void run() {
        Player target = GameState2.findPlayer(13);
        // Stays -1 when the player is present, so the send then carries no item index.
        int itemIdx = -1;
        if (target == null || target.state == 15) {
            if (MapManager.mapId != 99 && MapManager.mapId != 103 &&
                    MapManager.mapId != 134 && MapManager.mapId != 135 &&
                    MapManager.mapId != 136 && MapManager.mapId != 137) {
                return;
            }
            // Slot 37 is tried first, then slot 35. If both searches return a negative value, the
            // task ends without sending.
            if ((itemIdx = BotHelper.findSlot(37)) < 0 && (itemIdx = BotHelper.findSlot(35)) < 0) {
                return;
            }
        } else if (Math.abs(target.x - Player.current().x) > 22 || Math.abs(target.y - Player.current().y) > 22) {
            Player.moveTo(target.x, target.y);
        }
        long waitMs = CombatBot.computeWaitTime();
        if (waitMs > 0) {
            Sleeper.sleep(waitMs);
        }
        ActionSender.get().send(slotIndex, itemIdx);
        try {
            // A fixed 100 ms pause follows every send. An interruption is printed and the task
            // simply ends.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
