/*
 * Plain holder for a position, type, name, level, option strings and an array of Skill entries.
 */
package app.auto;

public final class MapData
{
	public int x;
	public int y;

	public byte type;
	public String name;
	public int level;

	public String[] options;
	public Skill[] items;
}
