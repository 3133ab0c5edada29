package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Moving on a 360x640 touch phone (the touch stick needs a wide screen): with the keys, the stick
 * and a tap, each step sent to the server; walking into a portal takes the character to the next
 * map, and MapManager.goMap travels through the portals to a map two hops away.
 */
public class MovingTest {

    @Test
    public void keysStickAndTapMoveTheCharacterAndPortalsLeadToOtherMaps() throws Exception {
        enterMapOnTouchPhone();
        PlayerState me = PlayerState.current();

        int x0 = me.x;
        // Held for half a second; the character must move right.
        hold(-4, 500); // right
        assertTrue(me.x > x0);
        assertServerHasPosition(me);

        x0 = me.x;
        // The press at 40,560 takes the stick; the drag 30 pixels left pushes it.
        GameScreen.screen.pointerPressed(40, 560);
        Thread.sleep(120);
        GameScreen.screen.pointerDragged(10, 560); // the stick pushed left
        Thread.sleep(500);
        GameScreen.screen.pointerReleased(10, 560);
        Thread.sleep(120);
        assertTrue(me.x < x0);
        assertServerHasPosition(me);

        Thread.sleep(1000); // the camera eases after the character; the tap's point is read from it
        // A screen x of 300 is cameraX + 300 in the map.
        int tx = ActorList.cameraX + 300;
        int ty = me.y; // a tap on the ground, right of the character
        // The world y turned into a screen y by taking away cameraY.
        TestGame.tap(300, ty - ActorList.cameraY);
        // The walk must end exactly on the tapped point.
        TestGame.await("the walk to the tapped point", () -> me.x == tx && me.y == ty, 5000);
        assertServerHasPosition(me);

        // the left edge of Làng Tone is the portal to map 2 (MapManager's neighbour table)
        int loads = MapManager.loadCount;
        // Left stays held until map 2 has loaded, so the character walks into the portal.
        GameScreen.screen.keyPressed(-3);
        // mapId is set first; loadCount counts a map entered whole (portals, position, actors)
        TestGame.await("map 2", () -> MapManager.mapId == 2 && MapManager.loadCount > loads, 20000);
        GameScreen.screen.keyReleased(-3);
        assertTrue(MapManager.goMap(3)); // through map 1 again
        assertEquals(3, MapManager.mapId);
        assertServerHasPosition(me);
    }

    private static void hold(int keyCode, long millis) throws InterruptedException {
        GameScreen.screen.keyPressed(keyCode);
        Thread.sleep(millis);
        GameScreen.screen.keyReleased(keyCode);
        // A short pause after release, before the position is read.
        Thread.sleep(150);
    }

    /** The server's idea of the character's place is the client's. */
    private static void assertServerHasPosition(PlayerState me) throws Exception {
        // Polled, since the server learns each step only after the client moves.
        TestGame.await("the server to have " + me.x + "," + me.y, () -> (me.x + "," + me.y).equals(serverPosition()), 3000);
    }

    private static String serverPosition() {
        try {
            java.lang.reflect.Field f = server.GameServer.class.getDeclaredField("world");
            f.setAccessible(true);
            Object world = f.get(TestGame.gameServer);
            java.lang.reflect.Method command = world.getClass().getDeclaredMethod("command", String.class);
            command.setAccessible(true);
            // The "who" line of Kiemkhach gives "x,y"; null when it is not listed.
            Matcher m = Pattern.compile("Kiemkhach map \\d+ zone \\d+ at (\\d+,\\d+)").matcher((String) command.invoke(world, "who"));
            return m.find() ? m.group(1) : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** TestGame.enterMap on MicroEmulator's resizable device. */
    private static void enterMapOnTouchPhone() throws Exception {
        // The same setup as TestGame.enterMap, but the emulator gets a resizable 360x640 device.
        TestGame.gameServer = new server.GameServer(server.GameServer.DEFAULT_PORT);
        Thread serving = new Thread(TestGame.gameServer::serve, "test-server");
        // A daemon thread, so the server does not keep the JVM alive after the tests.
        serving.setDaemon(true);
        serving.start();
        System.setProperty("mer.slot", "1");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
            "--resizableDevice", "360", "640", "app.game.GameMidlet"});
        TestGame.await("first screen", () -> GameCanvas.currentScreen instanceof MainMenu && GameScreen.screen.isShown(), 20000);
        TestGame.press(-6);
        TestGame.await("language screen", () -> GameCanvas.currentScreen instanceof LanguageScreen, 5000);
        TestGame.press(-5);
        TestGame.await("the map", () -> GameCanvas.currentScreen == ActorList.IN_GAME && MapManager.mapId == 1, 20000);
        // Confirms the wide screen took, since the stick needs it.
        assertEquals(360, GameCanvas.screenWidth);
    }
}
