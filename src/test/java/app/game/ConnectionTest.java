package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run of a user who turned the logs on (/e72log.txt in the jar; -Dpb.log.on, .login, .task1011,
 * .map; not .mob): an SMS offered by the server is sent; the stand-in drops the connection while a
 * bot hunts and the relogin brings the bot back; after a password change the relogin is refused
 * and stops; then what each log wrote. The methods run in name order on the same program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {
    /**
     * Holds every println(String) of the whole class; the last two tests read it after the others
     * have run.
     */
    private static final StringBuffer printed = new StringBuffer();
    private static File flag;
    private static File home;

    @BeforeClass
    public static void turnLogsOn() throws Exception {
        // /e72log.txt in the jar: a file in a classpath directory is found the same way
        flag = new File(new File(ConnectionTest.class.getResource("/").toURI()), "e72log.txt");
        // Only the file's presence counts; it is written empty.
        Files.write(flag.toPath(), new byte[0]);
        flag.deleteOnExit();
        // the phone's file system is under user.home; the photo folder the phone would name
        home = Files.createTempDirectory(new File("target").toPath(), "phone-home").toFile();
        // Set before enterMap, so the emulator and the log switches see them at start.
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("fileconn.dir.photos", "file:///c/");
        System.setProperty("pb.log.on", "true");
        System.setProperty("pb.log.login", "1");
        System.setProperty("pb.log.task1011", "true");
        System.setProperty("pb.log.map", "true");
        // Only println(String) is captured; text printed through other print methods never reaches
        // printed.
        System.setOut(new PrintStream(System.out, true) {
            public void println(String line) {
                printed.append(line).append('\n');
                super.println(line);
            }
        });
        // One session for all tests. Each later method builds on the state the earlier ones leave,
        // in name order.
        TestGame.enterMap();
    }

    @AfterClass
    public static void removeFlag() {
        flag.delete();
    }

    @Test
    public void a_smsOfferedByTheServerIsSentAndItsResultShown() throws Exception {
        assertEquals("offered test1 an SMS", TestGame.gameServer.command("sms test1"));
        TestGame.await("the offer", () -> boxText().startsWith("Nạp Yên"), 5000);
        TestGame.press(-6); // "Gửi"
        TestGame.await("the result", () -> boxText().equals("Đã gửi tin nhắn"), 5000);
        assertTrue(sms.SmsCenter.sent.contains("8785: NAP test1"));
        TestGame.press(-5);
        TestGame.await("the box closed", () -> GameCanvas.overlay == null, 5000);
    }

    @Test
    public void b_botGoesOnAfterTheStandInDropsTheConnection() throws Exception {
        assertTrue(MapManager.goMap(3));
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_MASSACRE, null);
        TestGame.await("the bot", () -> GameClient.bot != null, 5000);
        CombatBot bot = GameClient.bot;
        awaitKill("a kill before the drop");

        assertEquals("closed the link of test1", TestGame.gameServer.command("kick test1"));
        TestGame.await("the drop", () -> !GameClient.isInGame(), 5000);
        // The relogin may take up to 30 s to get back in.
        TestGame.await("the relogin", GameClient::isInGame, 30000);
        assertEquals(3, MapManager.mapId);
        // The same bot object, not a new one, must hunt again.
        assertSame(bot, GameClient.bot);
        awaitKill("a kill after the relogin");
    }

    @Test
    public void c_reloginRefusedForAWrongAccountStops() throws Exception {
        // The server now holds a password the client does not know, so the next relogin is
        // refused.
        TestGame.gameServer.command("passwd test1 matkhaumoi");
        assertEquals("closed the link of test1", TestGame.gameServer.command("kick test1"));
        TestGame.await("the drop", () -> !GameClient.isInGame(), 5000);
        TestGame.await("the refusal", () -> GameCanvas.errorText != null, 30000);
        assertTrue(GameCanvas.errorText, GameCanvas.errorText.startsWith("Sai tên đăng nhập hoặc mật khẩu"));
        // Both the relogin monitor and the disconnect flag must clear before the relogin counts as
        // ended.
        TestGame.await("the relogin to end", () -> !LoginMonitor.isReloginActive() && !ReloginThread.isDisconnect, 5000);
        assertTrue(GameCanvas.currentScreen instanceof Config2);
        assertTrue(boxText().startsWith("Sai tên đăng nhập"));
    }

    @Test
    public void d_fileLogWritesTheSessionWhenE72logIsInTheJar() throws Exception {
        File log = new File(home, ".microemulator/filesystem/c/nst_e72_log_1.txt");
        // The file is written as the session goes, so this waits for the refused relogin's line,
        // the last one written.
        TestGame.await("the relogin's lines in the file", () -> read(log).contains("[login] [RELOGIN] Nick sai"), 5000);
        String text = read(log);
        assertTrue(text.contains("=== MỞ GAME"));
        assertTrue(text.contains("startApp xong"));
        assertTrue(text.contains("tab=1"));
        assertTrue(text.contains("RAM trống="));
    }

    @Test
    public void e_eachSwitchedOnChannelWritesAndNoOther() {
        String out = printed.toString();
        // pb.log.login: the relogin's steps
        assertTrue(out.contains("| [RELOGIN] Auto reconnect (mode)"));
        assertTrue(out.contains("| [RELOGIN] Vào game=true"));
        // pb.log.map: map travel
        assertTrue(out.contains("| GOMAP xin di 1 -> 3"));
        // pb.log.mob is off: no target choice lines while the bot hunted
        assertFalse(out.contains("[mob]"));
    }

    @Test
    public void f_traceLogWritesTheReloginSessions() {
        String out = printed.toString();
        assertTrue(out.contains("AUTO_START mode=Tàn sát"));
        // One session per kick. The first ends IN_GAME, the second ACCOUNT_REJECTED, each on its
        // first attempt.
        assertTrue(out.contains("RELOGIN_SESSION_START session=1 reason=DISCONNECT_MODE"));
        assertTrue(out.contains("RELOGIN_EXIT session=1 attempt=1 reason=IN_GAME"));
        assertTrue(out.contains("RELOGIN_SESSION_START session=2 reason=DISCONNECT_MODE"));
        assertTrue(out.contains("RELOGIN_EXIT session=2 attempt=1 reason=ACCOUNT_REJECTED"));
    }

    private static String boxText() {
        ButtonBar box = GameCanvas.overlay;
        return box == null || box.text == null ? "" : box.text;
    }

    /** Waits until one of the monsters alive now is killed (the bot is the only fighter on map 3). */
    private static void awaitKill(String what) throws InterruptedException {
        // A snapshot of the living monsters. A kill is one of them at 0 hp or gone from the list.
        Vector alive = new Vector();
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            BuffState m = (BuffState) ActorList.monsters.elementAt(i);
            if (m.hp > 0) {
                alive.addElement(m);
            }
        }
        TestGame.await(what, () -> {
            for (int i = 0; i < alive.size(); i++) {
                BuffState m = (BuffState) alive.elementAt(i);
                if (m.hp <= 0 || !ActorList.monsters.contains(m)) {
                    return true;
                }
            }
            return false;
        }, 20000);
    }

    private static String read(File f) {
        try {
            // A missing or unreadable file reads as "", so await just polls again.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
