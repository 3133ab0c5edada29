/*
 * Automatic re-login after a lost connection. onDisconnect either hands the disconnect to
 * Game.session or calls restartLoginThread, which spawns a ReloginThread through
 * ReloginSync.startLoginThread or wakes one that is still alive. run drives loginLoop, where each
 * round disconnects, sleeps a randomized delay, sends a login and waits for the login epoch. It
 * then selects a character and waits for the map epoch. ReloginSync.releaseLoop decides whether
 * another round runs, and the volatile flags wrongNick, userCancelled and scheduledOff let other
 * threads stop the loop.
 */
package unnamed;

public class ReloginThread implements Runnable {
    /**
     * Set by ReloginSync.startLoginThread and cleared on deactivate or loop release; loginLoop
     * reads it to decide on backoff.
     */
    public static boolean isDisconnected = false;

    public static volatile boolean wrongNick = false;
    public static volatile boolean userCancelled = false;
    public static volatile boolean scheduledOff = false;

    public static void restartLoginThread() {
        if (userCancelled) {
            TraceLog.logLogin("[RELOGIN] userCancelled -> KHONG spawn");
            return;
        }
        if (scheduledOff) {
            TraceLog.logLogin("[RELOGIN] scheduledOff -> KHONG spawn");
            return;
        }
        // The session is cleared before any thread starts when Game.state differs from
        // Game.targetState.
        if (Game.state != Game.targetState) {
            Game.session.clearSession();
        }

        // false means an earlier thread is alive; ReloginSync marks it to run another round, and
        // ThreadGate.releaseDelay is called.
        if (ReloginSync.startLoginThread()) {
            TraceLog.logLogin("[RELOGIN] Spawn thread mới");
        } else {
            TraceLog.logLogin("[RELOGIN] Thread cũ còn sống -> notify, KHÔNG spawn mới");
            DebugLog.onReloginThreadReuse();
            ThreadGate.releaseDelay();
        }
    }

    public static void onDisconnect() {
        KeyQueue.clear();
        AutoCombat.resetRevive();
        TraceLog.logLogin("[RELOGIN] onDisconnect: mode=" + AppUtil.mode
            + " reconnect=" + Actor.reconnectEnabled + " giuKetNoi=" + AppUtil.keepConnection
            + " scheduledOff=" + scheduledOff);
        // A scheduled shutdown wins; otherwise reconnect happens when a mode is set with
        // reconnectEnabled, or whenever keepConnection is on.
        if (scheduledOff) {
            Game.session.onDisconnected();
        } else if (AppUtil.mode != null && Actor.reconnectEnabled || AppUtil.keepConnection) {
            TraceLog.logLogin("[RELOGIN] Auto reconnect"
                + (AppUtil.keepConnection ? " (giữ kết nối)" : " (mode)"));
            DebugLog.onReloginReuse(AppUtil.keepConnection ? "DISCONNECT_GIU_KET_NOI" : "DISCONNECT_MODE");
            restartLoginThread();
        } else {
            Game.session.onDisconnected();
        }
    }

    public void run() {
        try {
            loginLoop();
        } catch (Throwable t) {
            TraceLog.logLogin("[RELOGIN] !! Throwable tho\u00e1t v\u00f2ng: " + t);
        } finally {
            // stopReason is read before wrongNick is reset below, so ACCOUNT_REJECTED can still be
            // reported, and releaseLoop also sees the flag.
            DebugLog.onReloginExit(stopReason());
            TraceLog.logLogin("[RELOGIN] === THOAT LOOP, reset flag ===");
            // Luon trao quyen loginThread dang giu cho monitor khi thoat vong relogin.
            ReloginSync.releaseLoop(Thread.currentThread(), true);
            wrongNick = false;
            Game.resetSession();
            if (Game.state == AnimationTable.inGame) {
                Game.resetLogin();
            }
        }
    }

    private void loginLoop() {
        // Extra seconds of backoff carried from one round into the next delay.
        int disconnectRetries = 0;
        boolean isInGame = false;

        do {
            boolean isConnectionError = false;
            isInGame = false;

            // Kind 1 is the map-enter counter; comparing it after the sleep detects a game entry
            // that happened meanwhile.
            int loginEpochBefore = ReloginSync.getEpoch(1);
            try {
                Game.resetLogin();
                Game.showStatus("Đang đăng nhập");

                // Closing the socket first makes each round start a fresh connection.
                GameConnection.getInstance().disconnect();

                // Random 8-15s wait plus any backoff from the previous round
                int sleepSec = RandomUtil.nextInt(8, 15) + disconnectRetries;
                disconnectRetries = 0;
                // A server cooldown longer than the delay replaces it, e.g. random 10 plus backoff
                // 5 gives 15, but a cooldown of 30 sleeps 30 s; the cooldown is then cleared.
                if (Game.loginCooldown > sleepSec) {
                    sleepSec = Game.loginCooldown;
                }
                Game.loginCooldown = 0;
                DebugLog.onReloginAttempt(sleepSec);
                TraceLog.logLogin("[RELOGIN] Sleep " + sleepSec + "s (socket đóng) trước connect");
                Delay.sleep(sleepSec * 1000L);

                // continue jumps to the releaseLoop condition, which decides whether another round
                // begins.
                if (userCancelled || scheduledOff || !ReloginSync.isActive()) {
                    continue;
                }
                // A cooldown that arrived during the sleep skips this attempt, and the next round
                // sleeps for it.
                if (Game.loginCooldown > 0) {
                    TraceLog.logLogin("[RELOGIN] cooldown -26 đến trong lúc ngủ → backoff lại");
                    continue;
                }
                // A map entry during the sleep with the socket still up counts as success; with
                // the socket down the screen is cleared and this round logs in anyway.
                if (ReloginSync.getEpoch(1) != loginEpochBefore) {
                    if (GameConnection.getInstance().isConnected()) {
                        TraceLog.logLogin("[RELOGIN] đã vào game trong lúc ngủ, socket còn sống → thoát vòng");
                        isInGame = true;
                        continue;
                    }
                    TraceLog.logLogin("[RELOGIN] GHOST: vào game nhưng socket chết → dọn màn rồi đăng nhập tiếp");
                    Game.session.clearSession();
                }

                TraceLog.logLogin("[RELOGIN] Connecting...");
                Game.setState(5);
                TraceLog.logLogin("[RELOGIN] Login...");
                // Read before sendLogin, so a character list arriving immediately still moves the
                // counter past this value.
                int charListEpoch = ReloginSync.getEpoch(0);

                ActionSender.getInstance().sendLogin(GameScreen.username, GameScreen.password, "2.5.1");

                TraceLog.logLogin("[RELOGIN] Wait char list 25s...");
                long t = System.currentTimeMillis();
                // false also covers a cancel, a cooldown, a wrong nick, or a socket that dropped
                // after having been up.
                boolean charListReady = waitForState(0, charListEpoch, 25000L);
                TraceLog.logLogin("[RELOGIN] Char list "
                    + (charListReady ? "về sau " : "KHÔNG về, chờ ")
                    + (System.currentTimeMillis() - t) + "ms");

                // Returning skips the releaseLoop condition; run's finally then releases the
                // thread.
                if (wrongNick) {
                    TraceLog.logLogin("[RELOGIN] Nick sai -> DỪNG retry");
                    return;
                }

                if (Game.loginCooldown > 0) {
                    TraceLog.logLogin("[RELOGIN] Login rejected (giaylogin="
                        + Game.loginCooldown + "s), skip select char");
                } else if (!charListReady) {
                    TraceLog.logLogin("[RELOGIN] CHƯA có char-list của lượt này, skip select char");
                } else if (GameConnection.getInstance().isConnected()) {
                    // Captured before sendSelectChar for the same reason as charListEpoch.
                    int mapEnterEpoch = ReloginSync.getEpoch(1);
                    TraceLog.logLogin("[RELOGIN] Select char...");
                    ActionSender.getInstance().sendSelectChar(CharSelectScreen.selectedChar);
                    TraceLog.logLogin("[RELOGIN] Wait map 5s...");
                    t = System.currentTimeMillis();
                    // Entered only if the map epoch moved within 5 s and the socket is still
                    // connected.
                    isInGame = waitForState(1, mapEnterEpoch, 5000L)
                        && GameConnection.getInstance().isConnected();
                    TraceLog.logLogin("[RELOGIN] Vào game=" + isInGame
                        + " sau " + (System.currentTimeMillis() - t) + "ms");
                } else {
                    TraceLog.logLogin("[RELOGIN] Socket chết, skip select char");
                }

            } catch (Exception ex) {
                // Marks a connection error, which triggers the backoff below while relogin is
                // still pending.
                isConnectionError = true;
                TraceLog.logLogin("[RELOGIN] Exception: " + ex.getMessage());
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    Game.showError("Lỗi kết nối: " + ex.getMessage());
                }
            }

            // Adds 5 s to the next delay when still disconnected and not in game, and either an
            // exception occurred or no error text shows, e.g. 8 to 15 s becomes 13 to 20 s.
            if (isDisconnected && Game.state != AnimationTable.inGame
                && (isConnectionError || Game.errorText == null)) {
                disconnectRetries = 5;
                TraceLog.logLogin("[RELOGIN] connErr/noText → vòng sau +5s");
                DebugLog.onReloginBackoff(5, true);
            }

            TraceLog.logLogin("[RELOGIN] Loop check: isDisconnect=" + isDisconnected
                + " enteredGame=" + isInGame);

        } while (ReloginSync.releaseLoop(Thread.currentThread(), isInGame));
    }

    // Waits until the epoch of the given kind changes; returns false on cancel,
    // cooldown, a lost socket or timeout.
    private static boolean waitForState(int kind, int startEpoch, long maxWaitMs) {
        long deadline = System.currentTimeMillis() + maxWaitMs;

        boolean everConnected = false;
        // Each pass sleeps at most 200 ms, so cancel flags are seen within about that time.
        while (ReloginSync.getEpoch(kind) == startEpoch) {
            // An interrupt recorded by ReloginSync.sleepMs, such as the one sent by cancelByUser,
            // ends the wait at once.
            if (ReloginSync.consumeInterrupt()) {
                return false;
            }
            if (!ReloginSync.isActive() || userCancelled || scheduledOff || wrongNick) {
                return false;
            }
            if (Game.loginCooldown > 0) {
                return false;
            }
            // A socket seen connected and then lost ends the wait; a socket never seen connected
            // keeps waiting until the timeout.
            if (GameConnection.getInstance().isConnected()) {
                everConnected = true;
            } else if (everConnected) {
                return false;
            }
            // A 25000 ms wait takes at most 125 steps of 200 ms; the last step shrinks to whatever
            // time remains.
            long stepMs = deadline - System.currentTimeMillis();
            if (stepMs <= 0L) {
                return false;
            }
            if (stepMs > 200L) {
                stepMs = 200L;
            }
            ReloginSync.sleepMs(stepMs);
        }
        return true;
    }

    public static void cancelByUser() {
        TraceLog.logLogin("[RELOGIN] User huy - isDisconnect was " + isDisconnected);
        // Deactivating makes isActive false, which ends waitForState and lets releaseLoop stop the
        // loop.
        ReloginSync.deactivate();
        userCancelled = true;
        Game.loginCooldown = 0;
        Game.resetLogin();
        Game.resetSession();
        // Wake the login thread if it is waiting before the next attempt
        ReloginSync.interruptLoginThread();
        ThreadGate.releaseDelay();
    }

    /**
     * The checks run in priority order, so a user cancel is reported even when wrongNick is also
     * set.
     */
    private static String stopReason() {
        if (userCancelled) {
            return "USER_CANCEL";
        }
        if (wrongNick) {
            return "ACCOUNT_REJECTED";
        }
        if (Game.state == AnimationTable.inGame) {
            return "IN_GAME";
        }
        if (Game.loginCooldown > 0) {
            return "COOLDOWN_RESTART";
        }
        return "UNKNOWN_STOP";
    }
}
