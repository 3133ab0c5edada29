/*
 * Static lookup of ItemDef objects keyed by their short id, boxed as Short.
 */
package unnamed;

public final class ItemRegistry {

	private static Cache cache = new Cache();

	public static void save(ItemDef def) {

		cache.put(new Short(def.id), def);
	}

	public static ItemDef get(short id) {

		return (ItemDef) cache.get(new Short(id));
	}
}
