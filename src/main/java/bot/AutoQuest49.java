package bot;

/**
 * Auto quest 49.
 * <p> Without item 266 it talks to NPC 20; with it, walks below NPC 20 and uses
 * item 266, until item 267 is held.
 */
public class AutoQuest49 extends CombatBot
{
	/**
	 * Only runs the base class's map entry; this quest sets no map of its own.
	 */
	public final void throttleSwitch()
	{
		super.enterMap();
	}

	protected void update()
	{
		// A dead player is handled by the zone switch before any quest step runs.
		if (Player.current().hp <= 0)
		{
			CombatBot.handleZoneSwitch(true);
		}
		else if (Player.current().findSlot(267) == -1)
		{
			if (Player.current().findSlot(266) == -1)
			{
				GameCanvas.selectTab(20, 0, 0);
				ActionDispatcher.getInstance().sendAction(20, 0, 0);
				Delay.pause(1000L);
			}
			else
			{
				// Stands 168 tiles below NPC 20's tile before using item 266 there.
				Player.moveTo(GameCanvas.findNpc(20).tileX, GameCanvas.findNpc(20).tileY + 168);
				Delay.pause(500L);
				ActionDispatcher.getInstance().dispatch(Player.findItem(266).itemId);
				Delay.pause(2500L);
			}
		}
		else
		{
			GameData.showMessage("Xong!");
            GameData.activeTask = null;
		}
	}

	public String toString()
	{
		return "Auto Nhiệm vụ 49";
	}
}
