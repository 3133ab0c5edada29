/*
 * Per-tick task that fixes its zone and room to wherever the character stands when setMoveMode is
 * called. If the character has left that zone or room while in a room, it walks back with
 * moveToMap; otherwise it passes the chosen moveMode to handleSkills.
 */
package unnamed;

public class AutoAttackPlayer extends AutoCombat {
	public int moveMode;
	
	@Override
    public String toString() {
        return "Auto đánh người(" + (moveMode == 1 ? "Tele" : "Di chuyển") + ")";
    }

	public void setMoveMode(int i) {
		super.prepare();
		zoneId = Location.START_ZONE;
        zoneDestination = Location.START_ROOM;
		moveMode = i;
	}

    protected void onTick() {
      if (AutoCombat.isUnavailable(Actor.current())) {
        AutoCombat.handleReviveWait(true);
        return;
      }

      if (Actor.inRoom && (Location.START_ZONE != zoneId || Location.START_ROOM != zoneDestination)) {
        moveToMap(zoneId, zoneDestination, -1, -1);
        return;
      }

      handleSkills(moveMode);
      
    }
}
