/*
 * Tracks a cooldown from startTime and cooldownMs, and draws an icon with a shrinking overlay
 * while the cooldown runs. Position reads can be overridden by GameState's fixed coordinates.
 */
package app.auto;

public final class Skill
{
	public MapData info;
	public short skillId;

	public int cooldownMs;

	public long startTime;

	public boolean flashing;

	public int x;
	public int y;

	public ItemLabel[]	slots;

	public int level;

	public int maxLevel;
	public int minLevel;
	public int maxLevelCap;

	public Skill()
	{
		flashing = false;
	}

	public final void draw(int x, int y, Graphics g)
	{
		Image2.drawImage(g, info.y, x, y, 0, Color.anchor);

		long elapsed;

		if ((elapsed = System.currentTimeMillis() - startTime) < cooldownMs)
		{
			g.setColor(0x333333);

			// While flashing, the overlay uses the lighter shade on 3 of every 6 ticks.
			if (flashing && Game.tick % 6 > 2)
			{
				g.setColor(0x444444);
			}

			// Cooldown overlay shrinks from the top as time passes
			int h = (int) (elapsed * 18L / cooldownMs);

			// h grows from 0 to 18 over the cooldown: with 1000 ms and 500 elapsed, h is 9, so the
			// lower 9 pixels of the 18-pixel box around x,y stay covered.
			g.fillRect(x - 9, y - 9 + h, 18, 18 - h);
		}
		else
		{
			// Flashing stops once the cooldown has ended.
			flashing = false;
		}
	}

	public final boolean isCoolingDown()
	{
		return (System.currentTimeMillis() - startTime < cooldownMs);
	}

	/**
	 * Uses GameState.fixedX instead of this skill's x while useFixedX is set; getPosY does the
	 * same for y.
	 */
	public final int getPosX()
	{
		return (GameState.useFixedX ? GameState.fixedX : this.x);
	}

	public final int getPosY()
	{
		return (GameState.useFixedY ? GameState.fixedY : this.y);
	}
}
