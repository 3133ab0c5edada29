/*
 * Plain holder for a shop category, title, level, price range and items.
 */
package unnamed;

public final class ShopData {
	public byte category;
	public String title;

	public int level;

	public int minPrice;
	public int maxPrice;
	public String[] entries;
	public ItemDef[] items;
}
