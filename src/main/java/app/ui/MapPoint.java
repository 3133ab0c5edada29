/*
 * Stores a typed map position in short fields; the constructor casts its int arguments, which
 * keeps only their low 16 bits.
 */
package app.ui;

public final class MapPoint {
   public short type;
   public short posX;
   public short posY;
   public byte flags;
   public byte state = 0;

   public MapPoint(int x, int y, int type) {
      this.type = (short)type;
      this.posX = (short)x;
      this.posY = (short)y;
   }
}
