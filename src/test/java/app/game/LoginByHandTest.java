package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The login screen used by hand (no auto-login): test3 types a wrong password and is refused with
 * the server's message, then logs in, creates its first character (the name typed on the creation
 * screen) and plays it.
 */
public class LoginByHandTest {

    @Test
    public void wrongPasswordIsRefusedThenANewCharacterIsCreatedAndPlayed() throws Exception {
        // null: no auto-login, the login screen is used by hand.
        TestGame.start(null);
        TestGame.toLoginScreen();
        // server row: left/right until the stand-in's entry
        for (int i = 0; i < 20 && !"Local".equals(Config2.serverName(Config2.serverIndex)); i++) {
            TestGame.press(-3);
        }
        assertEquals("Local", Config2.serverName(Config2.serverIndex));
        // Down to the user name row.
        TestGame.press(-2);
        type("test3");
        TestGame.press(-2);
        type("111");
        TestGame.press(-5);
        TestGame.await("the refusal", () -> errorText() != null, 10000);
        assertEquals("Sai tên đăng nhập hoặc mật khẩu.", errorText());
        // The refusal also sets wrongNick.
        assertTrue(ReloginThread.wrongNick);
        assertTrue(GameCanvas.currentScreen instanceof Config2);

        // Three clears erase the "111" typed before.
        for (int i = 0; i < 3; i++) {
            TestGame.press(-8);
        }
        type("123456");
        TestGame.press(-5);
        AudioManager select = AudioManager.getInstance();
        TestGame.await("the character list", () -> GameCanvas.currentScreen == select && select.characterNames != null, 10000);
        // -1: every slot is empty, the account has no character yet.
        assertEquals(-1, AutoLogin.indexOfFirstNonNull(select.characterNames));

        TestGame.press(-5); // "Tạo nhân vật" on the empty slot
        TestGame.await("the creation screen", () -> GameCanvas.currentScreen instanceof CharCreateScreen, 5000);
        type("Ninja");
        TestGame.press(-5); // "Tạo"
        TestGame.await("the new character in the list",
                () -> GameCanvas.currentScreen == select && select.characterNames != null && select.characterNames[0] != null, 10000);
        assertEquals("Ninja", select.characterNames[0]);

        TestGame.press(-5); // "Vào game"
        TestGame.await("the map", () -> GameCanvas.currentScreen == ActorList.IN_GAME && MapManager.mapId == 1, 10000);
        assertEquals("Ninja", PlayerState.current().name);
        assertNull(errorText());
    }

    /** Types text on the phone's keys into the focused field. */
    private static void type(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            TestGame.press(text.charAt(i));
        }
    }

    /** The message the login screen shows under its rows. */
    private static String errorText() {
        try {
            // errorText is a private static field of Config2, read through reflection.
            java.lang.reflect.Field f = Config2.class.getDeclaredField("errorText");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
