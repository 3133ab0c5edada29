package app.game;

/**
 * Where "back" leads from the start screens (GameCanvas.screens).
 */
public final class ScreenNavigator {

    /**
     * Enters GameCanvas.pendingScreen when one is set; otherwise the character select while
     * connected with a character list received, else the login screen.
     */
    public void back() {
        LayoutMetrics next = GameCanvas.pendingScreen;
        // Cleared before entering, so a pending screen is used only once.
        GameCanvas.pendingScreen = null;
        if (next == null) {
            AudioManager select = AudioManager.getInstance();
            // The character select needs both a live connection and a received name list;
            // otherwise the login screen is entered.
            if (GameSocket.getInstance().isConnected() && select.characterNames != null) {
                next = select;
            } else {
                next = Config2.getInstance();
            }
        }
        next.enter();
    }
}
