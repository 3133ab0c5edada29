/*
 * Builds a lookup key of the item type name, "#" and the value, cached on first call so later
 * changes to value are not reflected. For type ids 62, 64 and 70 the value is divided by 1000
 * first, so 1500 becomes 1.5.
 */
package unnamed;

public final class ResourceKey {
   
   public int value;

   public ItemType itemType;

   private String cachedKey;

   public final String getKey() {
      if(this.cachedKey == null) {
         if(this.itemType.typeId == 62 || this.itemType.typeId == 64 || this.itemType.typeId == 70) {
            float scaled = (float)this.value / 1000.0F;
            this.cachedKey = RandomUtil.join(this.itemType.name, "#", String.valueOf(scaled));
         } else {
            this.cachedKey = RandomUtil.join(this.itemType.name, "#", String.valueOf(this.value));
         }
      }

      return this.cachedKey;
   }
}
