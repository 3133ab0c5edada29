/*
 * Per-tick task that waits at a saved spot in a configured waiting room. beginRecall loads the
 * zone, room and spot from Constants. onTick travels there with moveToMap, then walks to the spot
 * and stops moving once on it. A spot of -1 on either axis means none is saved, so the current
 * position is written to Constants and used from then on.
 */
package unnamed;

public class AutoWaitPk extends AutoCombat {
	public void beginRecall() {
        super.prepare();
        zoneId = Constants.zoneId;
        zoneDestination = Constants.waitRoom;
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

    @Override
    public String toString() {
        return "Auto chờ PK";
    }
}
