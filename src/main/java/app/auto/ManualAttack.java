/*
 * Fights around the spot where the round began. Reset records the current map, zone and position.
 * Each tick casts at nearby monsters and picks up items, and after death the player is walked back
 * to the recorded map and zone. selectTarget may chase first, but it always returns the monster
 * nearest the player.
 */
package app.auto;

public class ManualAttack extends FarmBot {

    public final void resetWithCooldown() {
        super.beginRound();
        targetZone = GameMap.currentMapId;
        currentZone = GameMap.borderStyleA;
        lastX = PlayerState.current().x;
        lastY = PlayerState.current().y;
    }

    public final void runTick() {
        if (FarmBot.isInactive(PlayerState.current())) {
            if (PlayerState.dead) {
                FarmBot.tickZoneState(true);
            }
            return;
        }
        // This is reached only after the inactive check has passed; a dead flag together with a
        // changed map or zone sends the player back to the recorded spot.
        if (PlayerState.dead && (targetZone != GameMap.currentMapId || currentZone != GameMap.borderStyleA)) {
            handleRemap(targetZone, currentZone, lastX, lastY);
            return;
        }
        // The radius passed to castSkill comes from isNearMonsterBlocked, using the player's
        // attack range limits.
        castSkill(-1, isNearMonsterBlocked(PlayerState.attackRange, PlayerState.attackRangeMin, PlayerState.attackRangeMax));
        pickUpItems(-1);
    }

    // Chases first when the avoid list of the current map is not empty.
    protected final ItemEntry2 selectTarget(PlayerState player, int param, int chaseParam, PlayerState otherPlayer, boolean chaseFlag) {
        // avoidList is indexed by map id, so currentMapId must be within its bounds; the chase
        // only adds movement, and both branches pick the target the same way.
        if (BotSettings.avoidEnabled && BotSettings.avoidList[GameMap.currentMapId].size() > 0) {
            chaseMonster(chaseParam, chaseFlag);
            return FarmBot.findMonsterInRange(player.x, player.y);
        }
        return FarmBot.findMonsterInRange(player.x, player.y);
    }

    public final String toString() {
        return "T\u1ef1 \u0111\u00e1nh";
    }
}
