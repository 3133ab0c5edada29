/*
 * Plain record of an NPC's type, name, position, items, text lines and a value.
 */
package app.ui;

public final class NpcData {
	public byte type;
	public String name;
	public int x, y;
	public SkillSlot[] items;
	public String[] lines;
	public int value;
}
