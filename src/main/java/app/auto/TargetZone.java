/*
 * Holds a point with a visibility test against Game2's view rectangle, allowing 30 px of slack
 * below it. The constructor stores the last monster with templateId 202 in the static target,
 * which every instance shares. isInZone returns false while that target has status 8.
 */
package app.auto;

public final class TargetZone
{
	public int flags;
	public byte state;
	public int index;
	public static ItemEntry2 target;

	public int x;
	public int y;

	public final boolean isInZone()
	{
		if (this.x < Game2.viewX)
		{
			return false;
		}
		else if (this.x > Game2.viewX + Game2.viewWidth)
		{
			return false;
		}
		else if (this.y < Game2.viewY)
		{
			return false;
		}
		else if (this.y > Game2.viewY + Game2.viewHeight + 30)
		{
			return false;
		}
		else
		{
			return (target == null || target.status != 8);
		}
	}

	public TargetZone(int x, int y)
	{
		this.flags = 0;
		this.state = 0;
		this.x = x;
		this.y = y;

		// Keeps the last match. When nothing matches, the earlier target is kept, because it is
		// never cleared here.
		for (int i = 0; i < Game2.monsters.size(); i++)
		{
			ItemEntry2 monster;

			if ((monster = (ItemEntry2) Game2.monsters.elementAt(i)).templateId == 202)
			{
				target = monster;
			}
		}
	}
}
