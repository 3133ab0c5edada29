package app.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program starts in MicroEmulator with no window and shows its first screen. */
public class StartTest {

    @Test
    public void programStartsAndShowsItsFirstScreen() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "app.game.GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end
                && !(GameCanvas.currentScreen instanceof MainMenu && GameScreen.screen.isShown())) {
            Thread.sleep(100);
        }
        assertTrue(GameCanvas.currentScreen instanceof MainMenu);
        assertTrue(GameScreen.screen.isShown());
    }
}
