package app.auto;

public final class ItemTemplate
{
	public int kind;
	public short[] ids;
	public String[] names;
	public String[] descriptions;
	public String[] labels;
	public short flags;

	/**
	 * Names and descriptions are wrapped to 155 px with their own fonts. The id argument is not
	 * stored.
	 */
	public ItemTemplate(short id, byte kind, String name, String description, String[] labels, short[] ids, short flags)
	{
		this.kind = kind;
		names = Font.nameFont.splitLines(name, 155);
		descriptions = Font.textFont.splitLines(description, 155);
		this.labels = labels;
		this.ids = ids;
		this.flags = flags;
	}
}
