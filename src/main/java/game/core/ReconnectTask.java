/*
 * Automatic relogin worker. onDisconnect decides whether to reconnect or show the menu, and
 * spawnIfNeeded either starts the worker thread through ThreadGate or wakes a live one. Each loop
 * round closes the socket, sleeps, logs in, waits for counter 0 to move, selects a character and
 * waits for counter 1 to move. The round repeats while ThreadGate.releaseRelogin says so. The
 * static flags userCancelled, scheduledOff and nickRejected, set from outside, end waits and
 * rounds early.
 */
package game.core;

public class ReconnectTask implements Runnable {
    public static boolean isDisconnect = false;
    public static volatile boolean nickRejected = false;
    public static volatile boolean userCancelled = false;
    public static volatile boolean scheduledOff = false;

    public static void spawnIfNeeded() {
        if (userCancelled) {
            Trace.logLoginLine("[RELOGIN] userCancelled -> KHONG spawn");
            return;
        }
        if (scheduledOff) {
            Trace.logLoginLine("[RELOGIN] scheduledOff -> KHONG spawn");
            return;
        }
        // Clears the screen unless the game is idle, before starting or waking the worker.
        if (GameState.state != GameState.idleState) {
            GameState.screen.clear();
        }
        // When a worker is still alive, ThreadGate records a pending restart instead, and waking
        // it cuts any current wait short.
        if (ThreadGate.startReloginThread()) {
            Trace.logLoginLine("[RELOGIN] Spawn thread mới");
        } else {
            Trace.logLoginLine("[RELOGIN] Thread cũ còn sống -> notify, KHÔNG spawn mới");
            TraceLog.logReloginThreadReuse();
            WaitGate.wakeGlobal();
        }
    }

    public static void onDisconnect() {
        InputQueue.reset();
        CombatBot.resetState();
        Trace.logLoginLine("[RELOGIN] onDisconnect: mode=" + BotHelper.mode
                + " reconnect=" + Player.reconnectEnabled
                + " giuKetNoi=" + BotHelper.keepConnected
                + " scheduledOff=" + scheduledOff);
        if (scheduledOff) {
            GameState.screen.showMenu();
            return;
        }
        // Grouped as (mode set and reconnect enabled) or keepConnected, so keepConnected alone is
        // enough to reconnect.
        if (BotHelper.mode != null && Player.reconnectEnabled || BotHelper.keepConnected) {
            Trace.logLoginLine("[RELOGIN] Auto reconnect"
                    + (BotHelper.keepConnected ? " (giữ kết nối)" : " (mode)"));
            TraceLog.logReloginReuse(BotHelper.keepConnected ? "DISCONNECT_GIU_KET_NOI" : "DISCONNECT_MODE");
            spawnIfNeeded();
        } else {
            GameState.screen.showMenu();
        }
    }

    @Override
    public void run() {
        try {
            loop();
        } catch (Throwable e) {
            Trace.logLoginLine("[RELOGIN] !! Throwable thoát vòng: " + e);
        } finally {
            TraceLog.logReloginExit(stopReason());
            Trace.logLoginLine("[RELOGIN] === THOAT LOOP, reset flag ===");
            // Passes entered=true so the thread slot is freed instead of asking for another round;
            // the return value is ignored here.
            ThreadGate.releaseRelogin(Thread.currentThread(), true);
            nickRejected = false;
            GameState.refreshUi();
            if (GameState.state == GameData.STATE_IN_GAME) {
                GameState.resetUi();
            }
        }
    }

    /**
     * delay carries a 5-second backoff from one round into the next round's sleep only.
     */
    private void loop() {
        int delay = 0;
        int attempts = 0;
        boolean entered;
        do {
            boolean error = false;
            entered = false;
            int seqBefore = ThreadGate.getCount(1);
            try {
                GameState.resetUi();
                GameState.showMessage("Đang đăng nhập");
                GameSocket.getInstance().disconnect();
                // For example, a random 10 plus a delay of 5 gives 15 s. A server cooldown of 30
                // would replace it with 30. Clearing the cooldown afterwards means any nonzero
                // value seen at the check after the sleep arrived during it.
                int sleepSec = RandomUtil.randomRange(8, 15) + delay;
                delay = 0;
                if (GameState.cooldownSeconds > sleepSec) {
                    sleepSec = GameState.cooldownSeconds;
                }
                GameState.cooldownSeconds = 0;
                TraceLog.logReloginAttempt(sleepSec);
                Trace.logLoginLine("[RELOGIN] Sleep " + sleepSec + "s (socket đóng) trước connect");
                Sleeper.sleep(sleepSec * 1000L);
                // In a do-while, continue jumps straight to the releaseRelogin condition with
                // entered still false.
                if (userCancelled || scheduledOff) {
                    continue;
                }
                if (!ThreadGate.isActive()) {
                    continue;
                }
                if (GameState.cooldownSeconds > 0) {
                    Trace.logLoginLine("[RELOGIN] cooldown -26 đến trong lúc ngủ → backoff lại");
                    continue;
                }
                // Counter 1 moved while asleep, which the code treats as having entered the map
                // already. A live socket ends the loop; a dead one only clears the screen and logs
                // in again.
                if (ThreadGate.getCount(1) != seqBefore) {
                    if (GameSocket.getInstance().isConnected()) {
                        Trace.logLoginLine("[RELOGIN] đã vào game trong lúc ngủ, socket còn sống → thoát vòng");
                        entered = true;
                        continue;
                    }
                    Trace.logLoginLine("[RELOGIN] GHOST: vào game nhưng socket chết → dọn màn rồi đăng nhập tiếp");
                    GameState.screen.clear();
                }
                Trace.logLoginLine("[RELOGIN] Connecting...");
                GameState.setStatus(5);
                Trace.logLoginLine("[RELOGIN] Login...");
                // The counter is read before the login request, so a reply that arrives quickly is
                // still seen as a change.
                int loginSeq = ThreadGate.getCount(0);
                ActionSender.getInstance().login(Audio.username, Audio.password, "2.5.1");
                Trace.logLoginLine("[RELOGIN] Wait char list 25s...");
                long startMs = System.currentTimeMillis();
                boolean charListBack = waitForChange(0, loginSeq, 25000L);
                Trace.logLoginLine("[RELOGIN] Char list "
                        + (charListBack ? "về sau " : "KHÔNG về, chờ ")
                        + (System.currentTimeMillis() - startMs) + "ms");
                // A rejected account returns out of the loop, skipping the releaseRelogin
                // condition; run's finally still frees the thread slot.
                if (nickRejected) {
                    Trace.logLoginLine("[RELOGIN] Nick sai -> DỪNG retry");
                    return;
                }
                if (GameState.cooldownSeconds <= 0) {
                    if (!charListBack) {
                        Trace.logLoginLine("[RELOGIN] CHƯA có char-list của lượt này, skip select char");
                    } else if (GameSocket.getInstance().isConnected()) {
                        // Captured before selectCharacter for the same reason as loginSeq.
                        int mapSeq = ThreadGate.getCount(1);
                        Trace.logLoginLine("[RELOGIN] Select char...");
                        ActionSender.getInstance().selectCharacter(Dialog.selectedCharacter);
                        Trace.logLoginLine("[RELOGIN] Wait map 5s...");
                        long mapStartMs = System.currentTimeMillis();
                        // A map change alone is not enough; the socket must still be open for the
                        // round to count as entered.
                        entered = waitForChange(1, mapSeq, 5000L) && GameSocket.getInstance().isConnected();
                        Trace.logLoginLine("[RELOGIN] Vào game=" + entered + " sau "
                                + (System.currentTimeMillis() - mapStartMs) + "ms");
                    } else {
                        Trace.logLoginLine("[RELOGIN] Socket chết, skip select char");
                    }
                } else {
                    Trace.logLoginLine("[RELOGIN] Login rejected (giaylogin="
                            + GameState.cooldownSeconds + "s), skip select char");
                }
            } catch (Exception e) {
                error = true;
                Trace.logLoginLine("[RELOGIN] Exception: " + e.getMessage());
                e.printStackTrace();
                if (e.getMessage() != null) {
                    GameState.showError("Lỗi kết nối: " + e.getMessage());
                }
            }
            // Tính delay cho vòng sau
            if (isDisconnect && GameState.state != GameData.STATE_IN_GAME
                    && (error || GameState.errorText == null)) {
                delay = 5;
                Trace.logLoginLine("[RELOGIN] connErr/noText → vòng sau +5s");
                TraceLog.logReloginBackoff(5, true);
            }
            Trace.logLoginLine("[RELOGIN] Loop check: isDisconnect=" + isDisconnect
                    + " enteredGame=" + entered);
        } while (ThreadGate.releaseRelogin(Thread.currentThread(), entered));
    }

    /**
     * Polls until counter kind differs from seq, in slices of at most 200 ms. sleepFor waits on
     * the shared lock, so a counter bump's notifyAll ends a slice early. Any stop flag, a recorded
     * interrupt, a cooldown, a timeout, or the socket dropping returns false. A socket that has
     * not connected yet is tolerated; one that was seen connected and then closed is not. With 150
     * ms left, the last slice waits 150 ms.
     */
    private static boolean waitForChange(int kind, int seq, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        int sawConnected = 0;
        while (ThreadGate.getCount(kind) == seq) {
            if (ThreadGate.clearInterrupt()) {
                return false;
            }
            if (!ThreadGate.isActive()
                    || userCancelled
                    || scheduledOff
                    || nickRejected
                    || GameState.cooldownSeconds > 0) {
                return false;
            }
            if (GameSocket.getInstance().isConnected()) {
                sawConnected = 1;
            } else if (sawConnected != 0) {
                return false;
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) {
                return false;
            }
            ThreadGate.sleepFor(remaining < 200L ? remaining : 200L);
        }
        return true;
    }

    /**
     * Marks login inactive first, so running checks see it at once, then interrupts the worker and
     * wakes any global waiters so a sleeping round notices the cancel.
     */
    public static void userCancel() {
        Trace.logLoginLine("[RELOGIN] User huy - isDisconnect was " + isDisconnect);
        ThreadGate.clearActive();
        userCancelled = true;
        GameState.cooldownSeconds = 0;
        GameState.resetUi();
        GameState.refreshUi();
        ThreadGate.interruptReloginThread();
        WaitGate.wakeGlobal();
    }

    /**
     * Checked in priority order, and the first match names why the worker stopped.
     */
    private static String stopReason() {
        if (userCancelled) return "USER_CANCEL";
        if (nickRejected) return "ACCOUNT_REJECTED";
        if (GameState.state == GameData.STATE_IN_GAME) return "IN_GAME";
        if (GameState.cooldownSeconds > 0) return "COOLDOWN_RESTART";
        return "UNKNOWN_STOP";
    }
}
