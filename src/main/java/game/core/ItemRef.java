package game.core;

public final class ItemRef {
    public int id;
    public ItemInfo info;

    // chuỗi đã ghép, chỉ tính một lần
    private String cachedKey;

    /**
     * Joins the info name, "#" and the id text once and then reuses the result. For info ids 62,
     * 64 and 70 the id is divided by 1000 first, so id 1500 appears as "1.5". info must be set
     * before the first call.
     */
    public final String getKey() {
        if (this.cachedKey == null) {
            if (this.info.id == 62 || this.info.id == 64 || this.info.id == 70) {
                float f = (float) this.id / 1000.0f;
                this.cachedKey = Random2.join(this.info.name, "#", String.valueOf(f));
            } else {
                this.cachedKey = Random2.join(this.info.name, "#", String.valueOf(this.id));
            }
        }
        return this.cachedKey;
    }
}
