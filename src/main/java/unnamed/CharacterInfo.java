/*
 * Stores an entry whose title and text are wrapped into lines once at construction: title with the
 * small font, text with the large font, both at width 155.
 */
package unnamed;

public final class CharacterInfo {

	public short []values;


	public String []titleLines;

	public String []textLines;
	public String []options;
	public int type;
	public short param;

	public CharacterInfo(short id, byte type, String title, String text, String[] options, short[] values, short param) {
		this.type = type;
		this.titleLines = Fonts.smallFont.wrapText(title, 155);
		this.textLines = Fonts.largeFont.wrapText(text, 155);
		this.options = options;
		this.values = values;
		this.param = param;
	}
}
