/*
 * Runs one automatic action for the slot given at construction. It looks up a player target, and
 * then either moves next to that target or, with no usable target, checks the current map and
 * picks a slot index. It then waits out a computed zone delay, hands slot and index to the
 * dispatcher, and sleeps briefly.
 */
package bot;

final class AutoActionTask implements Runnable {
    private final int slot;

    AutoActionTask(int slot) {
        this.slot = slot;
    }

    public final void run() {
        Player player = GameCanvas.findPlayer(13);
        // Stays -1 whenever a target is present; only the no-target branch fills it in.
        int index = -1;

        if (player == null || player.state == 15) {
            // Without a target, only act on these maps and when a matching slot exists.
            int myMapId = TileMap.currentMapId;
            if (myMapId != 99 && myMapId != 103 && myMapId != 134
                    && myMapId != 135 && myMapId != 136 && myMapId != 137) {
                return;
            }

            // Tries 37 first and falls back to 35 only when 37 gives a negative index; if both are
            // negative the run ends without dispatching anything.
            if ((index = GameData.findSlotIndex(37)) < 0
                    && (index = GameData.findSlotIndex(35)) < 0) {
                return;
            }

        } else {
            // Move next to the target when it is too far away.
            if (Math.abs(player.x - Player.current().x) > 22 ||
            		Math.abs(player.y - Player.current().y) > 22) {
                Player.teleportTo(player.x, player.y);
            }
        }

        long delay = CombatBot.computeZoneDelay();
        if (delay > 0L) {
            Delay.pause(delay);
        }
        ActionDispatcher.get().dispatch(slot, index);

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
