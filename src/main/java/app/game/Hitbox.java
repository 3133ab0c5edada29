/*
 * Point that reports whether it falls inside the current camera view. All instances share one
 * static target monster, which each constructor refreshes.
 */
package app.game;

public final class Hitbox {
    public int posX;
    public int posY;
    public int width = 0;
    public byte state = 0;
    public int index;
    public static BuffState target = null; // last monster of template 202 in the list

    public final boolean isHit() {
        // The view test allows 30 extra pixels below the bottom edge, and points on the edges
        // count as inside.
        if (posX < ActorList.cameraX)
            return false;
        else if (posX > ActorList.cameraX + ActorList.viewWidth)
            return false;
        else if (posY < ActorList.cameraY)
            return false;
        else if (posY > ActorList.cameraY + ActorList.viewHeight + 30)
            return false;

        if (target != null && target.status == 8)
            return false;

        return true; // in camera
    }

    public Hitbox(int x, int y) {
        posX = x;
        posY = y;
        // Keeps the last match of template 202; if none is found, target keeps whatever value it
        // held before.
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            BuffState mob;
            if ((mob = (BuffState) ActorList.monsters.elementAt(i)).templateId == 202)
                target = mob;
        }
    }
}
