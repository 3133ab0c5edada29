package app.game;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/**
 * Runs the program as a user does, in one test JVM: the server stand-in on 127.0.0.1:14444 (the
 * client's built-in "Local" entry) and the client in MicroEmulator with no window.
 */
final class TestGame {
    static server.GameServer gameServer;

    private TestGame() {}

    /** Starts both; accSlot is the /acc.txt line to log in with, or null for no auto-login. */
    static void start(String accSlot) throws Exception {
        gameServer = new server.GameServer(server.GameServer.DEFAULT_PORT);
        Thread serving = new Thread(gameServer::serve, "test-server");
        serving.setDaemon(true);
        serving.start();
        System.setProperty("mer.slot", accSlot == null ? "99" : accSlot);
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "app.game.GameMidlet"});
        await("first screen", () -> GameCanvas.currentScreen instanceof MainMenu && GameScreen.screen.isShown(), 20000);
    }

    /** Waits until the condition holds, or fails the test naming what was awaited. */
    static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key of the phone, as the user does. */
    static void press(int keyCode) throws InterruptedException {
        GameScreen.screen.keyPressed(keyCode);
        Thread.sleep(120);
        GameScreen.screen.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Taps a point of the screen. */
    static void tap(int x, int y) throws InterruptedException {
        GameScreen.screen.pointerPressed(x, y);
        Thread.sleep(120);
        GameScreen.screen.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** From the first screen through the language choice to the login screen, with the keys. */
    static void toLoginScreen() throws InterruptedException {
        press(-6);
        await("language screen", () -> GameCanvas.currentScreen instanceof LanguageScreen, 5000);
        press(-5);
        await("login screen", () -> GameCanvas.currentScreen instanceof Config2, 5000);
    }

    /** Logs in with auto-login (acc line 1) and waits for the map. */
    static void enterMap() throws Exception {
        start("1");
        toLoginScreen();
        await("the map", () -> GameCanvas.currentScreen == ActorList.IN_GAME && MapManager.mapId == 1, 20000);
    }
}
