/*
 * Runs a plain auto-attack loop. beginRecall records the current map, zone and position as home.
 * Each onTick then waits out death, walks back home if a death left the character elsewhere, or
 * picks a target within attack range and collects drops.
 */
package unnamed;

public class AutoAttackTask extends AutoCombat {

    public final void beginRecall() {
        super.prepare();
        // The start point is snapshotted here so onTick can travel back to the same map, zone and
        // coordinates later.
        zoneId = Location.mapId;
        zoneDestination = Location.zoneId;
        posX = Actor.current().posX; // Lấy trục X hiện tại
        posY = Actor.current().posY; // Lấy trục Y hiện tại
    }

    public final void onTick() {
        if (AutoCombat.isUnavailable(Actor.current())) {
            if (Actor.dead) {
                AutoCombat.handleReviveWait(true);
            }

        } else {
            // Travel happens only when the dead flag is set and the map or zone differs; otherwise
            // the task fights where it stands.
            if (Actor.dead && (zoneId != Location.mapId || zoneDestination != Location.zoneId)) {
                moveToMap(zoneId, zoneDestination, posX, posY);
            } else {
                selectTarget(-1, isNearQueuedMob(Actor.attackRadius, Actor.attackWidth, Actor.attackHeight));
                pickUpItems(-1);
            }
        }
    }

    protected final Mob chooseTarget(Actor actor, int mobType, int range, Actor other, boolean patrol) {
        // Both branches return the mob nearest the actor. The spawn patrol runs first only when
        // auto attack is on and the current map has mobs listed.
        if (AppUtil.autoAttack && AppUtil.mapMobs[Location.mapId].size() > 0) {
            patrolSpawns(range, patrol);
            return AutoCombat.findNearestMobAt(actor.posX, actor.posY);
        } else {
            return AutoCombat.findNearestMobAt(actor.posX, actor.posY);
        }
    }

    public final String toString() {
        return "T\u1ef1 \u0111\u00e1nh";
    }
}
