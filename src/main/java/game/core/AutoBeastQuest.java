/*
 * Runs a quest-driven hunt: it reads player record 1 to learn which map to hunt on and which slot
 * value to attack with. It travels to that map and zone, and attacks there until the record's rows
 * count reaches its cols count. It stops the bot when no map is known or when the quest completes.
 * refreshZone and tick share task, targetSlot, pendingMap and pendingZone, so either one can set
 * up the destination.
 */
package game.core;

public final class AutoBeastQuest extends CombatBot {
    public int targetSlot;
    private RecordDef task;

    public final void refreshZone() {
        super.reset();
        // record.level is the destination map and record.price is the slot passed to
        // targetAndCast; when no record exists, pendingMap keeps whatever reset() left.
        this.task = Player.findRecord(1);
        if (this.task != null) {
            this.targetSlot = this.task.price;
            this.pendingMap = this.task.level;
            // The current zone is kept only when it is a multiple of 5; for example, alignX 10 on
            // the right map stays 10, while alignX 7 falls through to zone 5.
            if (MapManager.mapId == this.task.level && MapManager.alignX % 5 == 0) {
                this.pendingZone = MapManager.alignX;
                return;
            }
        }
        this.pendingZone = 5;
    }

    @Override
    public void onReset() {
        this.task = Player.findRecord(1);
        super.onReset();
    }

    @Override
    public final void tick() {
        if (this.task == null) {
            if (MapManager.isPortalMap(MapManager.mapId)) {
                // With no quest on a portal map, it sends this action and blocks for up to 2 s on
                // the global gate, or less if wakeGlobal fires. It then re-reads the record and
                // ends the tick in every case, so travel starts on the next tick.
                GameState2.sendAction(25, 2, 0);
                WaitGate.waitGlobal(2000L);
                this.task = Player.findRecord(1);
                if (this.task == null) {
                    return;
                }
                this.targetSlot = this.task.price;
                this.pendingMap = this.task.level;
                if (MapManager.mapId == this.task.level && MapManager.alignX % 5 == 0) {
                    this.pendingZone = MapManager.alignX;
                    return;
                }
                return;
            } else {
                // This asks for travel to map 1 but does not return, so the checks below still run
                // in the same tick.
                super.handleMapChange(1, -2, -1, -1);
            }
        }
        if (this.pendingMap < 0) {
            BotHelper.stop();
        } else if (CombatBot.isUntargetable(Player.current())) {
            if (Player.dead) {
                CombatBot.updateZoneState(true);
            }
        } else if (MapManager.mapId == this.pendingMap && MapManager.alignX == this.pendingZone) {
            // Completion is reached when rows >= cols, for example 10 of 10.
            if (this.task != null && this.task.rows >= this.task.cols) {
                BotHelper.log("Xong Tà Thú");
                BotHelper.stop();
            } else {
                targetAndCast(this.targetSlot, 8);
                // Integer percentage check; with maxHp 1000 and hpRatio 40, tryBuff runs once hp
                // drops below 400.
                if (Player.current().hp < Player.current().maxHp * Player.hpRatio / 100) {
                    AutoTimer.tryBuff();
                }
                if (Player.current().mp < Player.current().maxMp * Player.mpRatio / 100) {
                    // The status times are handled in whole seconds, because the clock is divided
                    // by 1000 before they are compared.
                    int now = (int) (System.currentTimeMillis() / 1000L);
                    for (int i = 0; i < Player.current().statuses.size(); i++) {
                        PendingRequest s = (PendingRequest) Player.current().statuses.elementAt(i);
                        // The heal is skipped while status 21 still has at least 2 s left;
                        // duration 30 started 25 s ago leaves 5, so it returns.
                        if ((s.info.id == 21) && (s.duration - (now - s.startTime) >= 2))
                            return;
                    }
                    AutoTimer.tryHeal();
                }
            }
        } else {
            super.handleMapChange(this.pendingMap, this.pendingZone, this.lastX, this.lastY);
        }
    }

    public final String toString() {
        return "Auto Tà Thú";
    }
}
