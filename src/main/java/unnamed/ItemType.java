/*
 * Pairs a numeric type id with a name used in resource keys.
 */
package unnamed;

public final class ItemType {

	public int typeId;
	public String name;

}
