/*
 * Static map from skillId, boxed as Short, to Skill; register stores an entry and find looks it up
 * with the same key.
 */
package app.auto;

public final class SkillRegistry
{
	private static ObjectMap cache;

	static
	{
		cache = new ObjectMap();
	}

	public static void register(Skill skill)
	{
		cache.put(new Short(skill.skillId), skill);
	}

	public static Skill find(short skillId)
	{
		return (Skill) cache.get(new Short(skillId));
	}
}
