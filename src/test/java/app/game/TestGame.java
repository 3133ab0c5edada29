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
        // A daemon thread, so the server's loop cannot keep the test JVM alive.
        serving.setDaemon(true);
        serving.start();
        // With no slot given, "99" is passed on.
        System.setProperty("mer.slot", accSlot == null ? "99" : accSlot);
        // the phone's file system (DebugLog's file) and the SMS stand-in, as the README's start command
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "sms.SmsCenter", "app.game.GameMidlet"});
        // The first screen has to be both current and shown.
        await("first screen", () -> GameCanvas.currentScreen instanceof MainMenu && GameScreen.screen.isShown(), 20000);
    }

    /** Waits until the condition holds, or fails the test naming what was awaited. */
    static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before the deadline, so one that already holds returns at once;
        // checks come every 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key of the phone, as the user does. */
    static void press(int keyCode) throws InterruptedException {
        GameScreen.screen.keyPressed(keyCode);
        // The pauses after the press and after the release give the game time to handle each key.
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
        enterMap("1");
    }

    /** Logs in with auto-login from that /acc.txt line and waits for the map. */
    static void enterMap(String accSlot) throws Exception {
        start(accSlot);
        // The same keys as toLoginScreen, without waiting for the login screen.
        press(-6);
        await("language screen", () -> GameCanvas.currentScreen instanceof LanguageScreen, 5000);
        press(-5);
        // auto-login may pass the login screen before a check of it would see it
        await("the map", () -> GameCanvas.currentScreen == ActorList.IN_GAME && MapManager.mapId == 1, 20000);
        // the dispatcher ends the map entry with signalMap and wakeWaiters: a travel started before
        // that would be woken by it
        await("the map entry's end", () -> LoginMonitor.getCounter(1) > 0, 5000);
        // A short pause after the counter moves, before the caller starts anything.
        Thread.sleep(100);
    }

    /**
     * Fills the text fields of the form on the display (in their order) and chooses its OK
     * command, as the user does; the form's own listener handles it.
     */
    static void submitForm(String... values) throws Exception {
        javax.microedition.lcdui.Display display = lib.Display.getDisplay(GameMidlet.instance);
        await("a form", () -> display.getCurrent() instanceof javax.microedition.lcdui.Form, 5000);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) display.getCurrent();
        int k = 0;
        // Values go to the text fields in order; extra fields keep their text and extra values are
        // ignored.
        for (int i = 0; i < form.size() && k < values.length; i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
                ((javax.microedition.lcdui.TextField) form.get(i)).setString(values[k++]);
            }
        }
        javax.microedition.lcdui.Command ok = null;
        // Searches from the form's class upward and stops at the first class holding an OK
        // command; within that class the last one found is used.
        for (Class<?> c = form.getClass(); c != null && ok == null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == javax.microedition.lcdui.Command.class) {
                    f.setAccessible(true);
                    javax.microedition.lcdui.Command cmd = (javax.microedition.lcdui.Command) f.get(form);
                    if (cmd != null && cmd.getCommandType() == javax.microedition.lcdui.Command.OK) {
                        ok = cmd;
                    }
                }
            }
        }
        if (ok == null) {
            fail("no OK command on " + form.getTitle());
        }
        ((javax.microedition.lcdui.CommandListener) form).commandAction(ok, form);
    }

    /** Chooses the command with that label on the screen shown (a soft key of a form), as the user does. */
    static void choose(String label) throws Exception {
        javax.microedition.lcdui.Displayable d = lib.Display.getDisplay(GameMidlet.instance).getCurrent();
        // The commands and the listener are read by reflection through these Displayable methods.
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(d)) {
            javax.microedition.lcdui.Command cmd = (javax.microedition.lcdui.Command) c;
            if (cmd.getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(d)).commandAction(cmd, d);
                return;
            }
        }
        // d may be null when nothing is shown.
        fail("no command " + label + " on " + (d == null ? null : d.getTitle()));
    }

    /**
     * Sets entry index of the choice group labelled label on the form shown, as the user's tick
     * does (the form hears of it when it listens to its items).
     */
    static void select(String label, int index, boolean on) throws Exception {
        // Throws ClassCastException if the screen shown is not a Form.
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) lib.Display.getDisplay(GameMidlet.instance).getCurrent();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.ChoiceGroup && label.equals(form.get(i).getLabel())) {
                javax.microedition.lcdui.ChoiceGroup g = (javax.microedition.lcdui.ChoiceGroup) form.get(i);
                // Setting the selection from code does not notify ItemStateListeners in MIDP, so
                // the form is told by hand below.
                g.setSelectedIndex(index, on);
                if (form instanceof javax.microedition.lcdui.ItemStateListener) {
                    ((javax.microedition.lcdui.ItemStateListener) form).itemStateChanged(g);
                }
                return;
            }
        }
        fail("no choice " + label + " on " + form.getTitle());
    }
}
