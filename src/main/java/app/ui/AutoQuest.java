/*
 * Carries out one quest step per tick: the task ends once item 267 is held; otherwise it asks NPC
 * 20 for item 266, or walks 168 below that NPC and uses 266; a dead character goes through zone
 * reload instead.
 */
package app.ui;

public class AutoQuest extends CombatController {


	public final void retryLoad() {
		super.prepareForZone();
	}

	protected void updateTick() {
		if (GameCharacter.current().hp > 0) {
			if (GameCharacter.current().findSlot(267) != -1) {
				BotActions.log("Xong!");
				 BotActions.currentTask = null;
			} else {
				// neu khong co item 267
				if (GameCharacter.current().findSlot(266) == -1) {
					// khong co item 266
					GameState.openNpc(20, 0, 0);
					PacketSender.getInstance().sendNpc(20,0,0);
					Sleeper.sleep(1000);
				} else {
					GameCharacter.walkTo(GameState.getNpc(20).x, GameState.getNpc(20).y+168);
					Sleeper.sleep(500);
					PacketSender.getInstance().useItem(GameCharacter.getItem(266).slot);
					Sleeper.sleep(2500);

				}
			}
		} else {
			CombatController.handleZoneLoad(true);
		}

	}

	public String toString(){
		return "Auto Nhiệm vụ 49";
	}
}
