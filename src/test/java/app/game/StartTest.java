package app.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program starts in MicroEmulator with no window and shows its first screen. */
public class StartTest {

    @Test
    public void programStartsAndShowsItsFirstScreen() throws Exception {
        // Null means no auto-login.
        TestGame.start(null);
        assertTrue(GameScreen.screen.isShown());
        // Leaves the program on the login screen.
        TestGame.toLoginScreen();
    }
}
