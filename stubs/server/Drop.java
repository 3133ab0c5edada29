package server;

/** An item lying on the ground of a zone. */
final class Drop {
    final int id;
    final Item item;
    final int x;
    final int y;
    /** hero id that may pick it up first, 0 = anyone */
    final int ownerId;
    final long createdAt;

    Drop(int id, Item item, int x, int y, int ownerId, long createdAt) {
        this.id = id;
        this.item = item;
        this.x = x;
        this.y = y;
        this.ownerId = ownerId;
        this.createdAt = createdAt;
    }
}
