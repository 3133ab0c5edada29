/*
 * Hands items of one type to a named player through repeated trades. Each tick walks within 50
 * units of the partner and asks to trade at most once per second. Once a trade is open, it offers
 * up to 12 matching unlocked items and waits a second, then calls closeTrade and clears those bag
 * slots. When no matching items are left, it clears BotHelper.pendingAction.
 */
package game.core;

public class TradeTask extends CombatBot
{
	public TradeTask(String tradeTargetName, int tradeKind)
	{
		reset();
		this.tradeTargetName = tradeTargetName;
		this.tradeKind = tradeKind;
	}

	/**
	 * Fills a 12-slot array from the front with the first count unlocked items of the type; unused
	 * slots stay null. Callers pass at most 12, as tick does.
	 */
	public Item2[] selectItemsOfType(int count, int type)
	{
		Item2 sourceItems[] = Player.current().items;
		Item2 selected[] = new Item2[12];
		int found = 0;
		for (int i = 0; i < sourceItems.length; i++)
		{
			if (sourceItems[i] == null || sourceItems[i].info.id != type
					|| sourceItems[i].locked || count <= 0)
				continue;
			selected[found++] = sourceItems[i];
			count--;
		}

		return selected;
	}

	protected void tick()
	{
		Player p = Player.current();
		if (isUntargetable(p))
		{
			updateZoneState(false);
			return;
		}
		boolean hasItems = BotHelper.hasItemsOfType(tradeKind);
		if (!hasItems)
		{
			BotHelper.logMessage("Đã giao dịch hết vp");
			BotHelper.pendingAction = null;
			return;
		}
		Item2 items[] = new Item2[12];
		Player friend;
		if ((friend = Sleeper.findPlayer(tradeTargetName)) != null)
		{
			if (Math.abs(friend.posX - Player.current().posX) > 50
					|| Math.abs(friend.posY - Player.current().posY) > 50)
			{
				Player.current().moveTo(friend.posX, friend.posY);
			}
			else if (!GameState2.trading
					&& System.currentTimeMillis() - lastTradeTime >= 1000L)
			{
				ActionSender.instance().requestTrade(friend.id);
				lastTradeTime = System.currentTimeMillis();
			}
		}
		if (GameState2.trading)
		{
			int qty = BotHelper.countItemsOfType(tradeKind) >= 12
					? 12 : BotHelper.countItemsOfType(tradeKind);
			GameState2.getPanel().tradeReady = 0;
			items = selectItemsOfType(qty, tradeKind);
			GameState2.tradeItems = items;
			ActionSender.instance().sendItems(0, GameState2.tradeItems);
			GameState2.getPanel().tradeStatus = 1;
			long timeout = 1000L;
			for (long start = System.currentTimeMillis(); System.currentTimeMillis()
					- start < timeout;)
			{
				Sleeper.sleep(100);
				if (!GameState2.trading)
				{
					// If the trade ends within the second, the tick returns without closing it or
					// clearing any slots.
					return;
				}
			}

			ActionSender.instance().closeTrade();
			GameState2.getPanel().tradeStatus = 1;
			System.currentTimeMillis();
			for (int i = 0; i < 12; i++)
			{
				if (items[i] != null)
				{
					int bagSlot = items[i].slot;
					// Offered items are removed from the local bag by their slot index.
					Player.current().items[bagSlot] = null;
				}
			}

			// Blocks until the trade state clears.
			for (; GameState2.trading; Sleeper.sleep(200));
		}
	}

	public String toString()
	{
		return "Auto giao dịch: " + tradeKind + "/" + tradeTargetName;
	}

	private String tradeTargetName;
	private int tradeKind;
	private long lastTradeTime;
}
