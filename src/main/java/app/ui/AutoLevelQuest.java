package app.ui;

public class AutoLevelQuest extends CombatController{
	private static int bestLevel;
	private static boolean ready;
	public void retryLoad() {
		super.prepareForZone();
		pendingZone = 24;
		currentZone = 0;
		// Baseline for stat 220; a rise above it after using item 219 is what allows the next use.
		bestLevel = GameCharacter.getStat(220);
		ready=true;
	}
	
	protected void updateTick() {
		if (isPlayerSafe()) {
			handleZoneLoad(true);
		} else if (pendingZone == WorldMap.currentMapId) {
			/*
			 * neu dang dung o map 24
			 */
			if (GameCharacter.getStat(220) < 150) {
				/*
				 * neu chua du 150
				 */
				if (GameCharacter.current().x == 365 && GameCharacter.current().y == 335) {
					// ready allows one use of item 219 until stat 220 rises; if it never rises,
					// the item is not used again.
					if(ready==true){
					if(GameCharacter.getItem(219) == null){
						// Without item 219 the task is cleared, which ends this loop.
						BotActions.currentTask = null;
						return;
					}
					PacketSender.getInstance().useItem(GameCharacter.getItem(219).slot);
					Sleeper.sleep(1000);
					ready=false;
					}
					if (GameCharacter.getStat(220) > bestLevel) {
						/*
						 * neu so luong tang thi dung lai item
						 */
						bestLevel = GameCharacter.getStat(220);
						ready=true;
						
					}				
				} else {
					/*
					 * di chuyen toi vi tri (365, 335)
					 */
					GameCharacter.walkTo(365, 335);
				}
			} else {
				BotActions.log("Xong!");
				 BotActions.currentTask = null;
			}
		} else {
			/*
			 * chua o map 24 thi chuyen sang
			 */
			handleMapChange(24, -1, -1, -1);
		}
	}
	
	public String toString(){
		return "Auto NV 55";
	}
}
