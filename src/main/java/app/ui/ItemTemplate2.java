/*
 * Holds a label and a short min/max pair, plus an enabled flag that starts false.
 */
package app.ui;

public final class ItemTemplate2 {
	public short minValue;
	public short maxValue;
	public String label;
	public boolean enabled = false;

	public ItemTemplate2(String text, short min, short max) {
		this.minValue = min;
		this.maxValue = max;
		this.label = text;
	}
}
