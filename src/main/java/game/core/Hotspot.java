package game.core;

/**
 * Screen point used for visibility tests. isHit requires the point to lie within the current view,
 * allowing 30 extra pixels below it, and returns false while the shared target monster is in state
 * 8. Each constructor call rescans the monsters and keeps the last one with type 202 as target.
 */
public final class Hotspot {
    public int x;
    public int y;
    public int frame = 0;
    public byte dir = 0;
    public int tick;
    public static Choice target;

    public final boolean isHit() {

        if (this.x < GameState2.viewX)
            return false;
        if (this.x > GameState2.viewX + GameState2.viewWidth) {
            return false;
        }
        if (this.y < GameState2.viewY)
            return false;
        if (this.y > GameState2.viewY + GameState2.viewHeight + 30)
            return false;
        if (target == null || target.state != 8) {
            return true;
        }
        return false;
    }

    public Hotspot(int x, int y) {
        this.x = x;
        this.y = y;
        Choice ch;
        for (int i = 0; i < GameState2.monsters.size(); ++i) {
            ch = (Choice)GameState2.monsters.elementAt(i);
            if (ch.typeId == 202) {
                target = ch;
            }
        }
    }
}
