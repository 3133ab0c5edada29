package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Auto-login: /acc.txt line 1 (test1 on server 15) fills the login screen and logs in, the first
 * character is chosen by itself, and the map is entered with the world the server sent.
 */
public class AutoLoginTest {

    @Test
    public void autoLoginChoosesTheFirstCharacterAndEntersTheMap() throws Exception {
        TestGame.enterMap();
        assertEquals("test1", Config2.username);
        assertEquals("Local", Config2.serverName(Config2.serverIndex));
        assertEquals("Kiemkhach", AudioManager.getInstance().characterNames[0]);
        // Slot 0: the first character is chosen without input.
        assertEquals(0, AudioManager.charSlot);
        PlayerState me = PlayerState.current();
        assertEquals("Kiemkhach", me.name);
        // The entry position sent by the server.
        assertEquals(480, me.x);
        assertEquals(264, me.y);
        TestGame.await("the map's NPCs", () -> ActorList.findNpc(5) != null, 5000);
        // At least two nodes means the map's world has been loaded.
        assertTrue(MapManager.nodeList.size() >= 2);
    }
}
