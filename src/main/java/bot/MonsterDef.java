/*
 * Plain data record for a monster kind: its label, hp, attack and defense, and its drops as names
 * and as Skill objects.
 */
package bot;

public final class MonsterDef {
    public byte kind;
    public String label;
    public int hp;
    public int attack;
    public int defense;
    public String[] dropNames;
    public Skill[] drops;
    
    public MonsterDef() {
    }
}
