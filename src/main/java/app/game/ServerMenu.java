package app.game;

/**
 * The server choice of the login screen (GameCanvas.serverMenu).
 */
public final class ServerMenu {

    /** After ServerList applied a new list: keeps the chosen server within it, and redraws. */
    public void reload() {
        // Selecting the stored index again lets Config2 keep it within the new list before the
        // redraw.
        Config2.selectServer(Config2.serverIndex);
        GameCanvas.refresh();
    }
}
