/*
 * Plain holder for an id, a name and a count; it has no behavior.
 */
package app.auto;

public final class ItemEntry
{
	public int id;
	public String name;
	public int count;
}
