/*
 * Plain skill record. The constructor stores energy in count and coolDown in value, and widens the
 * type byte into kind.
 */
package app.ui;

public final class SkillInfo {

	public int minLevel;

	public int maxLevel;

	public int count;

	public int value;

	public int kind;

	public String title;

	public String text;

	public SkillInfo(byte type, int minLv, int maxLv, String name, String des, int energy, int coolDown) {
		this.minLevel = minLv;
		this.maxLevel = maxLv;
		this.kind = type;
		this.title = name;
		this.text = des;
		this.count = energy;
		this.value = coolDown;
	}
}
