/*
 * Holds one small item record as short and byte fields.
 */
package game.core;

public final class ItemData {
   public short value;
   public short key;
   public short count;
   public byte kind;
   public byte state = 0;

   /**
    * The arguments are stored out of order: c goes to key, k to count and v to value, each
    * narrowed to short.
    */
   public ItemData(int c, int k, int v) {
      this.value = (short)v;
      this.key = (short)c;
      this.count = (short)k;
   }
}
