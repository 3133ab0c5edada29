package app.game;

public final class Hitbox {
    public int posX;
    public int posY;
    public int width = 0;
    public byte state = 0;
    public int index;
    public static Monster target = null; // last monster of kind 202 in the list

    public final boolean isHit() {
        if (posX < ActorList.viewX)
            return false;
        else if (posX > ActorList.viewX + ActorList.viewWidth)
            return false;
        else if (posY < ActorList.viewY)
            return false;
        else if (posY > ActorList.viewY + ActorList.viewHeight + 30)
            return false;

        if (target != null && target.state == 8)
            return false;

        return true; // in camera
    }

    public Hitbox(int x, int y) {
        posX = x;
        posY = y;
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            Monster mob;
            if ((mob = (Monster) ActorList.monsters.elementAt(i)).kind == 202)
                target = mob;
        }
    }
}
