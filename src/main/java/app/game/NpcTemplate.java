package app.game;

/**
 * NPC template: the id the NPC packets carry.
 */
public class NpcTemplate {
    public int id;
    /**
     * name starts empty rather than null with the no-argument constructor.
     */
    public String name = "";

    public NpcTemplate() {
    }

    public NpcTemplate(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
