/*
 * Uses items from the bag each tick. It first closes in on the player at index 5 if they are more
 * than 22 units away on either axis, then sets the panel to mode 4. It calls useItem on every item
 * whose id equals itemType, or on every item when itemType is -1. Finally it pauses one second and
 * clears BotHelper.pendingAction.
 */
package game.core;

public class ItemPickupTask extends CombatBot
{
	public ItemPickupTask(int type)
	{
		reset();
		this.itemType = type;
	}

	protected void tick()
	{
		Player p = Player.current();
		if (isUntargetable(p))
		{
			updateZoneState(false);
			return;
		}
		if (GameState2.getPlayerAt(5) != null
				&& (Math.abs(GameState2.getPlayerAt(5).posX - Player.current().posX) > 22
						|| Math.abs(GameState2.getPlayerAt(5).posY - Player.current().posY) > 22))
		{
			Player.current().moveTo(GameState2.getPlayerAt(5).posX,
					GameState2.getPlayerAt(5).posY);
		}
		GameState2.getPanel().setPanelMode(4);
		if (BotHelper.countItems() > 0)
		{
			for (int i = 0; i < Player.current().items.length; i++)
			{
				Item2 item = Player.current().items[i];
				// -1 works as a wildcard, so every non-null slot is used.
				if (itemType == -1)
				{
					if (item != null)
					{
						ActionSender.instance().useItem(item.slot);
						Sleeper.sleep(10);
					}
				}
				else if (!(item == null || item.info.id != itemType))
				{
					ActionSender.instance().useItem(item.slot);
					Sleeper.sleep(10);
				}
			}

		}
		Sleeper.sleep(1000);
		BotHelper.pendingAction = null;
	}

	public String toString()
	{
		return "Cất đồ";
	}

	private int itemType;
}
