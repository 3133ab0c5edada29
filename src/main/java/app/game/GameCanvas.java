package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI state and the game loop. run() starts the loop on its own thread: about every 50 ms it
 * applies the keys and pointer events the canvas received, runs the current screen's onPause (its
 * per-frame tick) and handleSoftKeys (the overlay box's instead while one is shown), advances
 * frame and repaints GameScreen.screen.
 *
 * Keys: keys[i] is true only in the frame key i went down; keyStates[i] from the press until the
 * release, or until a reader clears it to use the press once. Index meanings are listed on
 * GameScreen.
 *
 * Pointer: pointerX/pointerY is the latest position. pointerHeld is true while it is down.
 * pointerPressed is true in the frame it went down, pointerReleased in the frame it came up
 * (readers may clear it to use the release once). pointerDown is true from the press while the
 * gesture stays a tap (no drag beyond 8 px), and again in its release frame; so a tap is
 * pointerDown && pointerReleased. A press and its release never fall in the same frame.
 */
public class GameCanvas implements Listener {
    public static final int POINTER_DOWN = 1;
    public static final int POINTER_DRAG = 2;
    public static final int POINTER_UP = 3;
    private static final int KEY_DOWN = 4;
    private static final int KEY_UP = 5;

    /** setState code: connect to the chosen server. */
    public static final int STATE_CONNECT = 5;

    private static final int FRAME_MILLIS = 50;
    private static final int TAP_SLOP = 8;
    private static final int VIEW_MARGIN = 48;

    private static final int ACTION_CLOSE = 8880;
    private static final int ACTION_CANCEL_RELOGIN = 8881;
    private static final int ACTION_EXIT = 8885;
    private static final int ACTION_SEND_SMS = 88826;
    private static final int ACTION_SMS_SENT = 88827;
    private static final int ACTION_SMS_FAILED = 88828;
    private static final int ACTION_SERVER_DOWN_OK = 2042002;

    private static GameCanvas instance;

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int centerX = 120;
    public static boolean hasTouch;
    public static boolean largeScreen;
    /** Soft keys drawn on button images with fontLarge, instead of plain text. */
    public static boolean advancedUi;
    /** 2 draws plain backgrounds (theme 0) on the start screens. */
    public static int mode;

    public static boolean[] keys = new boolean[GameScreen.KEY_COUNT];
    public static boolean[] keyStates = new boolean[GameScreen.KEY_COUNT];
    /** Touch stick directions, keypad-numbered (1 up-left, 2 up, 3 up-right, 4 left, 6 right). */
    public static boolean[] directions = new boolean[10];

    public static int pointerX;
    public static int pointerY;
    public static boolean pointerHeld;
    public static boolean pointerDown;
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    private static int pressX;
    private static int pressY;
    private static boolean tapGesture;

    /** The screen shown and driven by the loop. */
    public static volatile LayoutMetrics currentScreen;
    /** Where screens.back() goes next when set. */
    public static LayoutMetrics pendingScreen;
    /** A message box shown over the current screen, or null. */
    public static volatile ButtonBar overlay;
    public static MainMenu menu;
    public static SessionController controller = new SessionController();
    public static ScreenNavigator screens = new ScreenNavigator();
    public static ServerMenu serverMenu = new ServerMenu();

    /** Frame corner pieces of the advanced UI: [0] a corner, [1] the top ornament. */
    public static Image[] cornerImages;
    public static int cornerWidth = 8;
    public static int cornerHeight = 8;

    /** Frames since the start. */
    public static int frame;
    /** Seconds the server asked to wait before the next login. */
    public static int loginWaitSeconds;
    /** Seconds to wait before the next map-change retry (0: the default). */
    public static int retryDelay;
    /** Particles live this far beside the view. */
    public static int horizontalMargin = 20;
    /** Respawned particles start this far above the view. */
    public static int verticalOffset = 30;
    /** Low-detail mode: maps get no weather particles and no animated tile overlays. */
    public static boolean paused;
    public static boolean showMinimap = true;
    public static boolean showOverlay = true;
    /** Text fields open the phone's text box at once (no keypad to type on). */
    public static boolean showInput;
    /** A kind-120 sprite effect is playing. */
    public static boolean effectActive;
    /** The last error shown since the screen was last cleared (updateScreen). */
    public static String errorText;
    /** Status of the server list while it loads, or null. */
    public static String serverStatus;

    /** The relogin status box while shown. */
    private static ButtonBar statusBox;
    private static int netState;
    private static int themeTop = 0x3A7BD5;
    private static int themeBottom = 0xA8D8F0;

    private static final Vector events = new Vector();
    private static final Vector tasks = new Vector();

    // Sky colours (top, bottom) by time of day 0-8 (5 and 6 are not used).
    private static final int[] SKY_TOP = {0x3A7BD5, 0xF29E4C, 0x2F80ED, 0x5B86E5, 0x6A3093,
            0x6A3093, 0x6A3093, 0x141E30, 0x0B0F1E};
    private static final int[] SKY_BOTTOM = {0xA8D8F0, 0xFCE38A, 0x9AD0F5, 0xF6D365, 0xF7797D,
            0xF7797D, 0xF7797D, 0x243B55, 0x1C2541};

    public static Listener getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    /** Reads the screen, makes the placeholder images and starts the loop thread. */
    public void run() {
        instance = this;
        GameScreen canvas = GameScreen.screen;
        setScreenSize(canvas.getWidth(), canvas.getHeight());
        hasTouch = canvas.hasPointerEvents();
        showInput = hasTouch;
        // the touch stick and the followers turn drags into angles with these tables
        TrigMath.buildTables();
        cornerImages = new Image[] {blankImage(cornerWidth, cornerHeight), blankImage(16, 8)};
        Thread loop = new Thread(new Runnable() {
            public void run() {
                loop();
            }
        });
        loop.start();
    }

    private static void loop() {
        while (true) {
            long start = System.currentTimeMillis();
            try {
                tick();
            } catch (Throwable t) {
                DebugLog.logError("GameCanvas.tick", t);
                t.printStackTrace();
            }
            GameScreen canvas = GameScreen.screen;
            if (canvas != null && canvas.isShown()) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            DebugLog.recordFrame(start);
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 5 ? 5 : wait);
            } catch (InterruptedException e) {
                // keep running
            }
        }
    }

    private static void tick() {
        runTasks();
        applyInput();
        // The tick runs before the keys: screens clear the pointer at the end of handleSoftKeys,
        // and on-screen buttons checked in the tick (MenuItem.update) must still see the tap.
        LayoutMetrics screen = currentScreen;
        if (screen != null) {
            screen.onPause();
        }
        screen = currentScreen;
        if (screen != null) {
            if (overlay != null) {
                overlay.handleSoftKeys();
            } else {
                screen.handleSoftKeys();
            }
        }
        frame++;
        endUpdate();
        pointerPressed = false;
        pointerReleased = false;
        if (!pointerHeld) {
            pointerDown = false;
        }
    }

    /** Performs a MenuItem, or enters a screen, on the loop thread at the next frame. */
    static void invokeLater(Object task) {
        synchronized (tasks) {
            tasks.addElement(task);
        }
    }

    /** Enters screen on the loop thread (for callers on other threads). */
    public static void switchTo(LayoutMetrics screen) {
        invokeLater(screen);
    }

    private static void runTasks() {
        Object[] pending;
        synchronized (tasks) {
            pending = new Object[tasks.size()];
            tasks.copyInto(pending);
            tasks.removeAllElements();
        }
        for (int i = 0; i < pending.length; i++) {
            if (pending[i] instanceof MenuItem) {
                ((MenuItem) pending[i]).perform();
            } else if (pending[i] instanceof LayoutMetrics) {
                ((LayoutMetrics) pending[i]).enter();
            }
        }
    }

    static void postKey(int keyCode, int index, boolean down) {
        synchronized (events) {
            events.addElement(new int[] {down ? KEY_DOWN : KEY_UP, keyCode, index});
        }
    }

    static void postPointer(int type, int x, int y) {
        synchronized (events) {
            events.addElement(new int[] {type, x, y});
        }
    }

    /**
     * Applies the queued input in order. A release of a key or pointer that went down in this same
     * frame waits for the next frame, and so does a press after a pointer release, so every press
     * and release is seen for at least one frame.
     */
    private static void applyInput() {
        boolean[] downNow = new boolean[GameScreen.KEY_COUNT];
        boolean pointerDownNow = false;
        boolean pointerUpNow = false;
        while (true) {
            int[] event;
            synchronized (events) {
                if (events.size() == 0) {
                    return;
                }
                event = (int[]) events.elementAt(0);
                if (event[0] == KEY_UP && event[2] >= 0 && downNow[event[2]]
                        || event[0] == POINTER_UP && pointerDownNow
                        || event[0] == POINTER_DOWN && pointerUpNow) {
                    return;
                }
                events.removeElementAt(0);
            }
            switch (event[0]) {
            case KEY_DOWN:
                if (event[2] >= 0) {
                    keys[event[2]] = true;
                    keyStates[event[2]] = true;
                    downNow[event[2]] = true;
                }
                if (overlay == null && currentScreen != null) {
                    currentScreen.onKeyPressed(event[1]);
                }
                break;
            case KEY_UP:
                if (event[2] >= 0) {
                    keyStates[event[2]] = false;
                }
                break;
            case POINTER_DOWN:
                pointerX = pressX = event[1];
                pointerY = pressY = event[2];
                pointerHeld = true;
                pointerPressed = true;
                pointerDown = true;
                pointerReleased = false;
                tapGesture = true;
                pointerDownNow = true;
                break;
            case POINTER_DRAG:
                pointerX = event[1];
                pointerY = event[2];
                if (Math.abs(pointerX - pressX) > TAP_SLOP || Math.abs(pointerY - pressY) > TAP_SLOP) {
                    tapGesture = false;
                    pointerDown = false;
                }
                break;
            case POINTER_UP:
                pointerX = event[1];
                pointerY = event[2];
                pointerHeld = false;
                pointerReleased = true;
                pointerDown = tapGesture;
                tapGesture = false;
                pointerUpNow = true;
                break;
            default:
                break;
            }
        }
    }

    static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        centerX = width / 2;
        largeScreen = width >= 320;
        LayoutMetrics.updateButtonHeight();
    }

    /** Forgets every key and the touch gesture in progress (a new screen starts clean). */
    public static void clearKeys() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = false;
            keyStates[i] = false;
        }
        tapGesture = false;
        pointerDown = false;
    }

    /** Forgets this frame's press, release and tap. */
    public static void clearPointer() {
        pointerPressed = false;
        pointerReleased = false;
        pointerDown = false;
    }

    /** Ends the frame's key presses (keys[]). */
    public static void endUpdate() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = false;
        }
    }

    /** The pointer is down, or came up this frame, inside the box. */
    public static boolean inArea(int x, int y, int width, int height) {
        return (pointerHeld || pointerReleased) && pointerIn(x, y, width, height);
    }

    /** The pointer position lies inside the box. */
    public static boolean pointerIn(int x, int y, int width, int height) {
        return pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height;
    }

    /** The pointer is down and went down inside the box. */
    public static boolean pressedInArea(int x, int y, int width, int height) {
        return pointerHeld && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height;
    }

    /** True when a world point (x, y) is near enough the camera's view to be drawn. */
    public static boolean isPassable(int x, int y) {
        return x >= ActorList.cameraX - VIEW_MARGIN && x <= ActorList.cameraX + screenWidth + VIEW_MARGIN
                && y >= ActorList.cameraY - VIEW_MARGIN && y <= ActorList.cameraY + screenHeight + VIEW_MARGIN;
    }

    /** A resource image, or a blank placeholder when the jar has none under that path. */
    public static Image loadImage(String path) {
        try {
            Image image = Image.createImage(path);
            if (image != null) {
                return image;
            }
        } catch (Exception e) {
            // not in the jar
        }
        return blankImage(24, 96);
    }

    /** A fully transparent image. */
    static Image blankImage(int width, int height) {
        return Image.createRGBImage(new int[width * height], width, height, true);
    }

    /** Background colours of the start screens for a time of day (0-8). */
    public static void setTheme(int timeOfDay) {
        int index = timeOfDay < 0 || timeOfDay >= SKY_TOP.length ? 0 : timeOfDay;
        themeTop = SKY_TOP[index];
        themeBottom = SKY_BOTTOM[index];
    }

    /**
     * Paints the start screens' background over the whole screen: a sky in the theme colours and
     * a row of hills that drifts with ActorList.frameTicks.
     */
    public static void beginPaint(GraphicsCanvas g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        int bands = 16;
        for (int i = 0; i < bands; i++) {
            g.setColor(blend(themeTop, themeBottom, i, bands - 1));
            int top = screenHeight * i / bands;
            g.fillRect(0, top, screenWidth, screenHeight * (i + 1) / bands - top);
        }
        Graphics graphics = g.getGraphics();
        int hillColor = blend(themeBottom, 0x000000, 2, 3);
        int hillWidth = 120;
        int shift = (ActorList.frameTicks / 2) % hillWidth;
        int base = screenHeight - screenHeight / 5;
        g.setColor(hillColor);
        for (int hx = -shift - hillWidth; hx < screenWidth + hillWidth; hx += hillWidth) {
            graphics.fillArc(hx, base - 40, hillWidth + 40, 80, 0, 180);
        }
        g.fillRect(0, base, screenWidth, screenHeight - base);
    }

    private static int blend(int from, int to, int step, int steps) {
        int r = ((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * step / steps;
        int gr = ((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * step / steps;
        int b = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * step / steps;
        return (r << 16) | (gr << 8) | b;
    }

    /** Clears the UI state: dialogs, status and error texts, effects, input. */
    public static void reset() {
        overlay = null;
        statusBox = null;
        errorText = null;
        pendingScreen = null;
        loginWaitSeconds = 0;
        retryDelay = 0;
        effectActive = false;
        EffectBase.clearAll();
        SpeechBubble.current = null;
        for (int i = 0; i < directions.length; i++) {
            directions[i] = false;
        }
        clearKeys();
        clearPointer();
    }

    /** Asks for a repaint. */
    public static void refresh() {
        if (GameScreen.screen != null) {
            GameScreen.screen.repaint();
        }
    }

    /** Shows a message box whose one button (fire key) is the given item. */
    public static void showDialog(String text, MenuItem button) {
        overlay = new ButtonBar(text, null, button, null);
        refresh();
    }

    /**
     * The server offers an SMS: shows prompt; "Gửi" sends text to the short number port
     * (GameUtil.sendSms, whose result comes back as ACTION_SMS_SENT / ACTION_SMS_FAILED).
     */
    public static void askSms(String prompt, String text, short port) {
        overlay = new ButtonBar(prompt,
                new MenuItem("Gửi", getInstance(), ACTION_SEND_SMS, new Object[] {text, new Short(port)}),
                null, new MenuItem(Labels.cancel, getInstance(), ACTION_CLOSE, null));
        refresh();
    }

    /** Shows a message box with an OK button that closes it. */
    public static void showNotice(String text) {
        showDialog(text, new MenuItem(Labels.okText, getInstance(), ACTION_CLOSE, null));
    }

    public static void showError(String text) {
        errorText = text;
        showNotice(text);
    }

    /** Shows a login status box; its right soft key cancels the relogin. */
    public static void showStatus(String text) {
        statusBox = new ButtonBar(text, null, null,
                new MenuItem(Labels.cancel, getInstance(), ACTION_CANCEL_RELOGIN, null));
        overlay = statusBox;
        refresh();
    }

    /** Takes the login status away. */
    public static void finishLogin() {
        if (overlay != null && overlay == statusBox) {
            overlay = null;
        }
        statusBox = null;
        refresh();
    }

    /** Closes any message box and forgets the last error, so the screen shows plainly again. */
    public static void updateScreen() {
        overlay = null;
        statusBox = null;
        errorText = null;
        refresh();
    }

    /**
     * Network state for the relogin code. STATE_CONNECT opens the connection to the server chosen
     * on the login screen (Config2.connectServer) and waits up to 10 s for it to open or fail.
     */
    public static void setState(int code) {
        netState = code;
        if (code == STATE_CONNECT) {
            connectToServer();
        }
    }

    private static void connectToServer() {
        GameSocket socket = GameSocket.getInstance();
        if (!Config2.connectServer()) {
            return;
        }
        long deadline = System.currentTimeMillis() + 10000L;
        boolean started = false;
        while (netState == STATE_CONNECT && System.currentTimeMillis() < deadline) {
            if (socket.connecting) {
                started = true;
            } else if (socket.connected || started) {
                // open, or the attempt has failed
                return;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void onAction(int id, Object data) {
        switch (id) {
        case ACTION_CLOSE:
        case ACTION_SERVER_DOWN_OK:
            // The box closes itself when a button is used; a box shown meanwhile stays.
            refresh();
            break;
        case ACTION_CANCEL_RELOGIN:
            ReloginThread.cancelByUser();
            break;
        case ACTION_EXIT:
            GameMidlet.instance.notifyDestroyed();
            break;
        case ACTION_SEND_SMS: {
            Object[] sms = (Object[]) data;
            GameUtil.sendSms((String) sms[0], ((Short) sms[1]).shortValue());
            break;
        }
        case ACTION_SMS_SENT:
            showNotice("Đã gửi tin nhắn");
            break;
        case ACTION_SMS_FAILED:
            showNotice("Gửi tin nhắn thất bại");
            break;
        default:
            break;
        }
    }
}
