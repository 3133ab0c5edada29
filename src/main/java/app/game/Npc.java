package app.game;

/**
 * An NPC on the map (ActorList.npcs), at pixel position x, y. state 15: hidden.
 */
public class Npc {
    /**
     * info is never null after the no-argument constructor. The full constructor stores whatever
     * it is given.
     */
    public NpcTemplate info = new NpcTemplate();
    public int x;
    public int y;
    public int state;

    public Npc() {
    }

    public Npc(NpcTemplate info, int x, int y, int state) {
        this.info = info;
        this.x = x;
        this.y = y;
        this.state = state;
    }
}
