/*
 * Attacks players through the inherited chooseSkillAndTarget, using the mode stored by setMode.
 * setMode also records the current map and zone, and when Player.keepMap is set, update first
 * returns to them through onRemap.
 */
package bot;

public class AttackPlayerTask extends BotTask {
	public int mode;
	public void setMode(int mode) {
		this.enterMap();
		this.currentMap = MapInfo.currentMapId;
		this.targetMap = MapInfo.spawnType;
		this.mode = mode;
	}
	@Override
	protected void update() {
		if (isPlayerIdle(Player.current())) {
			handleZoneSwitch(true);
			return;
		}
		if (Player.keepMap) {
			if (MapInfo.currentMapId != currentMap
					|| MapInfo.spawnType != targetMap) {
				onRemap(currentMap, targetMap, -1, -1);
				return;
			}
		}
		chooseSkillAndTarget(mode);
	}
	public String toString() {
		return "Auto đánh người("
				+ (mode == 1 ? "Tele" : "Di chuyển") + ")";
	}
}
