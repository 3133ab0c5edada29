package app.ui;

public class AutoNavQuest extends CombatController {
	/**
	 * stepIndex is static, so it carries over between instances and retryLoad does not reset it.
	 */
	private static int stepIndex=0;
	 /**
	  * mapX, mapY, targetX and targetY are read with the same stepIndex and must keep equal
	  * lengths.
	  */
	 private int[] mapX = {535, 760};
    private int[] mapY = {528, 504};
    private int[] targetX = {503,745};
    private int[] targetY = {528, 480};

	private static int bestCount;
	
	public void retryLoad() {
		super.prepareForZone();
		pendingZone = 42;
		currentZone = 0;
		bestCount = GameCharacter.getStat(347);
	}

	protected void updateTick() {
		if (isPlayerSafe()) {
			handleZoneLoad(true);
		} else if (pendingZone == WorldMap.currentMapId) {
			/*
			 * neu dang dung o map 42
			 */
			if (GameCharacter.getStat(347) < 99) {
				/*
				 * neu chua du 99
				 */
				if (GameCharacter.current().x == mapX[stepIndex] && GameCharacter.current().y == mapY[stepIndex]) {
					// Sends a pickup for every undone item 347 at the current target; it does not
					// wait for the pickups.
					applyPendingDelay();
					/*
					 * neu so luong tang thi sang vi tri tiep theo
					 */
					if (GameCharacter.getStat(347) > bestCount) {
						bestCount = GameCharacter.getStat(347);
						stepIndex++;
						/*
						 * neu day la vi tri cuoi cung
						 */
						if (stepIndex >= mapX.length) {
							/*
							 * quay ve vi tri dau
							 */
							stepIndex = 0;
							// After the last stand point, currentZone moves on and wraps from 29
							// back to 0 before the map switch.
							currentZone++;
							if (currentZone > 29) {
								currentZone = 0;
							}
							switchToMap(currentZone);
						}				}
				} else {
					/*
					 * di chuyen
					 */
					GameCharacter.walkTo(mapX[stepIndex], mapY[stepIndex]);
				}
			} else {
				BotActions.log("Xong!");
				 BotActions.currentTask = null;
			}
		} else {
			/*
			 * chua o map 42 thi chuyen sang
			 */
			handleMapChange(42, -1, -1, -1);
		}
	}
	void applyPendingDelay() {
		// nhat vat pham 347 tai vi tri dang xet
		for (int i = 0; i < GameState.motions.size(); i++) {
			
			Motion motion = (Motion) GameState.motions.elementAt(i);

			if (motion != null && motion.done == false) {
				if(motion.shape.id==347){
					// Only items lying exactly at the target paired with the current stand point
					// are picked up.
					if(motion.targetX==targetX[stepIndex]&&motion.targetY==targetY[stepIndex]){
						GameCharacter.current().pickupTarget = motion;
						PacketSender.getInstance().pickUp(motion.id);
						
					}
				}
			}
		}
	}

	public String toString(){
		return "Auto NV 53";
	}
}
