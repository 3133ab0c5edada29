/*
 * Hunts in place: refreshZone pins the current map, zone and coordinates as home. Each tick then
 * attacks whatever is nearby and picks up items. It travels back home only while the player's dead
 * flag is set and the player is elsewhere.
 */
package game.core;

public class ManualAttack extends CombatBot {
    public final void refreshZone() {
        super.reset();
        this.pendingMap = MapManager.mapId;
        this.pendingZone = MapManager.alignX;
        // This position is passed to handleMapChange as the spot to return to.
        this.lastX = Player.current().x;
        this.lastY = Player.current().y;
    }

    @Override
    public final void tick() {
        if (CombatBot.isUntargetable(Player.current())) {
            if (Player.dead) {
                CombatBot.updateZoneState(true);
            }
            return;
        }
        // The return trip is taken only when Player.dead is set; a living player who wanders away
        // keeps fighting where it is.
        if (Player.dead && (this.pendingMap != MapManager.mapId || this.pendingZone != MapManager.alignX)) {
            handleMapChange(this.pendingMap, this.pendingZone, this.lastX, this.lastY);
            return;
        }
        // The range passed to targetAndCast comes from isThreatened around the threat point, and
        // -1 is given as the slot.
        targetAndCast(-1, isThreatened(Player.threatX, Player.threatY, Player.threatRange));
        pickupItems(-1);
    }

    @Override
    protected final Choice selectTarget(final Player me, final int range, final int monsterId, final Player enemy, final boolean isChecked) {
        // Both branches return the monster nearest the player, but when visit tracking is on and
        // this map has visited entries, patrolSpawns runs first.
        if (BotHelper.trackVisits && BotHelper.visitedByMap[MapManager.mapId].size() > 0) {
            patrolSpawns(monsterId, isChecked);
            return CombatBot.findMonsterNear(me.x, me.y);
        }
        return CombatBot.findMonsterNear(me.x, me.y);
    }

    @Override
    public final String toString() {
        return "Tự đánh";
    }
}
