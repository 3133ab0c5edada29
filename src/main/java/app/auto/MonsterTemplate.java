/*
 * Plain holder for a template's size, kind, name, title, price and count, all set once by the
 * constructor.
 */
package app.auto;

public final class MonsterTemplate
{
	public String name;
	public String title;
	public int width;
	public int height;
	public int kind;
	public int price;
	public int count;

	public MonsterTemplate(byte kind, int width, int height, String name, String title, int price, int count)
	{
		this.width = width;
		this.height = height;
		this.kind = kind;
		this.name = name;
		this.title = title;
		this.price = price;
		this.count = count;
	}
}
