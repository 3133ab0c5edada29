package app.game;

/**
 * Server notices waiting to be shown (ServerList queues "NST" after loading the server list).
 */
public final class Notices {
    /**
     * A single static list that the whole client shares.
     */
    public static SyncVector entries = new SyncVector();

    private Notices() {}
}
