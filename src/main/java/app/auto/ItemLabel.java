/*
 * Builds display text by replacing each # in the template name with value, caching the result on
 * first call.
 */
package app.auto;

public final class ItemLabel
{
	public ItemRef template;
	public int value;

	private String text;

	public ItemLabel()
	{
	}

	public final String getText()
	{
		if (text == null)
		{
			// For template ids 62, 64 and 70, the value is shown divided by 1000: 1500 becomes
			// "1.5".
			if (template.id != 62 && template.id != 64 && template.id != 70)
			{
				text = GameUtil.replaceAll(template.name, "#", String.valueOf(value));
			}
			else
			{
				float percent = value / 1000f;
				text = GameUtil.replaceAll(template.name, "#", String.valueOf(percent));
			}
		}

		return text;
	}
}
