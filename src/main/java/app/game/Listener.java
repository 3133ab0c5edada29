package app.game;

/**
 * Receives the commands of MenuItems and soft keys: id says which command, data is the item's
 * payload (often null).
 */
public interface Listener {
    /**
     * Runs on the thread calling MenuItem.perform; MenuItem.activate moves it onto the game loop.
     */
    void onAction(int id, Object data);
}
