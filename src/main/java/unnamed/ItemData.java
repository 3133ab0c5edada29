/*
 * Plain record of an item with a level range, name, description, price and quantity; the byte id
 * is widened to int.
 */
package unnamed;

public final class ItemData {

	public int id;
	public int minLevel;
	public int maxLevel;
	public String name;
	public String description;
	public int price;
	public int quantity;

	 public ItemData(byte id, int minLevel, int maxLevel, String name, String description, int price, int quantity) {

		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.id = id;
		this.name = name;
		this.description = description;
		this.price = price;
		this.quantity = quantity;
	}
}
