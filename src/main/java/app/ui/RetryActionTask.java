/*
 * Runs one action for the given slot. If findCharacter(13) returns nothing or a character with
 * status 15, the task goes on only on maps 99, 103 and 134 to 137, and only when findSlot finds 37
 * or, failing that, 35. Otherwise it keeps skill slot -1 and first moves to the target when either
 * axis differs from the player's by more than 22. Before sending it sleeps for any load wait from
 * CombatController, and after sending it pauses 100 ms.
 */
package app.ui;

final class RetryActionTask implements Runnable {
    private final int slot;

    RetryActionTask(int slot) {
        this.slot = slot;
    }

    public final void run() {
        GameCharacter target = GameState.findCharacter(13);
        int skillSlot = -1;
        if (target == null || target.status == 15) {
            if (WorldMap.currentMapId != 99
                && WorldMap.currentMapId != 103
                && WorldMap.currentMapId != 134
                && WorldMap.currentMapId != 135
                && WorldMap.currentMapId != 136
                && WorldMap.currentMapId != 137) {
                return;
            }
            skillSlot = BotActions.findSlot(37);
            if (skillSlot < 0) {
                skillSlot = BotActions.findSlot(35);
            }
            if (skillSlot < 0) {
                return;
            }
        } else if (Math.abs(target.posX - GameCharacter.current().posX) > 22
            || Math.abs(target.posY - GameCharacter.current().posY) > 22) {
            GameCharacter.moveTo(target.posX, target.posY);
        }

        long loadWait = CombatController.computeLoadWait();
        if (loadWait > 0L) {
            Sleeper.sleep(loadWait);
        }
        PacketSender.instance().send(slot, skillSlot);
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
