/*
 * Records the current map, zone and position as home in beginZoneMove, then each runTick attacks
 * with flags built from PlayerState.argA, argB and argC and collects drops. When PlayerState.dead
 * is set but the player does not count as dead or idle, and the map or zone no longer matches the
 * recorded one, the tick travels back with handleZoneRemap instead. Target picking returns the
 * monster at the origin's coordinates, first cycling listed monsters when enabled and the current
 * map has some.
 */
package app.game;

public class AutoAttack extends CombatBot
{
    public AutoAttack() {
        super();
    }

    /**
     * Snapshot taken after resetState, so a later restart replaces the home point rather than
     * merging with it.
     */
    public final void beginZoneMove() {
        super.resetState();
        this.homeZone = MapManager.mapId;
        this.targetZone = MapManager.zoneId;
        this.posX = PlayerState.current().x;
        this.posY = PlayerState.current().y;
    }

    @Override
    public final void runTick() {
        if (isDeadOrIdle(PlayerState.current())) {
            if (PlayerState.dead) {
                processZoneState(true);
            }
        }
        else {
            if (PlayerState.dead && (this.homeZone != MapManager.mapId || this.targetZone != MapManager.zoneId)) {
                this.handleZoneRemap(this.homeZone, this.targetZone, this.posX, this.posY);
                return;
            }

            this.castSkillAt(-1, this.buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
            this.collectDrops(-1);
        }
    }

    @Override
    protected final BuffState pickTarget(final PlayerState origin, final int templateId, final int filterFlags, final PlayerState leader, final boolean rotate) {
        if ((GameClient.useListedMonsters && GameClient.monsterXs[MapManager.mapId].size() > 0)) {
            this.cycleAndAttack(filterFlags, rotate);
            return findMonsterAt(origin.x, origin.y);
        }
        return findMonsterAt(origin.x, origin.y);
    }

    public final String toString() {
        return "Tự đánh";
    }
}
