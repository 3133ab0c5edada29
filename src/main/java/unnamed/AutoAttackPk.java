/*
 * Runs a per-tick combat task that keeps the character at a saved spot in a configured room and,
 * once it stands there, sends one grouped attack at nearby players. beginRecall loads the zone,
 * room and spot from Constants. onTick travels with moveToMap until Location reports that zone and
 * room, then walks to the spot, or records the current position when none is saved.
 * applyPendingDelay runs only while standing exactly on the spot, and its static timestamp is
 * shared by every instance.
 */
package unnamed;

public class AutoAttackPk extends AutoCombat {
    private static long lastAoeTime;

    public void beginRecall() {
        super.prepare();
        zoneId = Constants.zoneId;
        zoneDestination = Constants.pkRoom;
        posX = Constants.posX;
        posY = Constants.posY;
    }

    @Override
    protected void onTick() {
        if (AutoCombat.isUnavailable(Actor.current())) {
            AutoCombat.handleReviveWait(true);
            return;
        }

        if (Location.START_ZONE == zoneId && Location.START_ROOM == zoneDestination) {
            if (Actor.current().x == Constants.posX && Actor.current().y == Constants.posY) {
                applyPendingDelay();
                AppUtil.stopMoving();
            } else if (Constants.posX != -1 && Constants.posY != -1) {
                Actor.moveTo(Constants.posX, Constants.posY);
                Sleeper.sleep(500L);
            } else {
                Constants.posX = Actor.current().x;
                Constants.posY = Actor.current().y;
                Sleeper.sleep(500L);
            }
        } else {
            moveToMap(zoneId, zoneDestination, -1, -1);
        }
    }

    private void applyPendingDelay() {
        // Returns early within 300 ms of the last sent attack: an attack at t=1000 blocks every
        // tick until t=1300.
        if (System.currentTimeMillis() - lastAoeTime < 300L) return;
        // Without an auto skill only one target is taken; otherwise the scan stops as soon as the
        // skill's maxTargets is reached.
        int maxTargets = AutoCombat.autoSkill != null ? AutoCombat.autoSkill.maxTargets : 1;
        SyncVector targets = new SyncVector();
        Actor self = Actor.current();
        for (int i = 0; i < AnimationTable.players.size() && targets.size() < maxTargets; i++) {
            Actor p = (Actor) AnimationTable.players.elementAt(i);
            if (p == null || p.id == self.id || p.hp <= 0) continue;
            if (p.job == 14 || p.job == 5 || p.job == 15) continue;
            if (p.type != 3) continue;
            // Players more than 50 units from self on either axis are skipped, so the range is a
            // square, not a circle.
            if (Math.abs(self.x - p.x) > 50 || Math.abs(self.y - p.y) > 50) continue;
            if (AppUtil.isIgnored(p.name) || Blacklist.contains(p.name)) continue;
            targets.addElement(p);
        }
        if (targets.size() > 0) {
            ActionSender.instance().sendAttackList(new SyncVector(), targets, 2);
            // The timestamp moves only when a list was sent, so a scan that finds nobody tries
            // again on the next tick.
            lastAoeTime = System.currentTimeMillis();
        }
    }

    @Override
    public String toString() {
        return "Auto đánh PK";
    }
}
