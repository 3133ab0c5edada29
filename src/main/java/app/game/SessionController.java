package app.game;

/**
 * Ends the current session on screen (GameCanvas.controller): used by the relogin code when the
 * connection is lost.
 */
public final class SessionController {

    /** Closes dialogs, drops the session's effects and goes to the login screen. */
    public void reset() {
        GameCanvas.updateScreen();
        EffectBase.clearAll();
        SpeechBubble.current = null;
        // Cleared so that a later "back" does not enter a screen of the lost session.
        GameCanvas.pendingScreen = null;
        GameCanvas.switchTo(Config2.getInstance());
    }

    /** The session is over for good: the login screen, with a notice saying why. */
    public void showLoginScreen() {
        reset();
        GameCanvas.showNotice("Mất kết nối với máy chủ");
    }
}
