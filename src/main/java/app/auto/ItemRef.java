/*
 * Plain holder pairing a name with an id; ItemLabel reads both.
 */
package app.auto;

public final class ItemRef
{
	public String name;
	public int id;
}
