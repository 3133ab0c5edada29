/*
 * Runs automatic reconnection after a disconnect. onDisconnect chooses between the login screen
 * and startRelogin, which asks LoginMonitor for a thread or wakes the existing one. Each pass of
 * loginLoop drops the socket, sleeps, connects, sends the login, waits for the character list,
 * selects a character and waits for a map. LoginMonitor.tryExitLoop then decides whether another
 * pass follows. The static flags are set from outside the loop to stop it: userCancelled and
 * scheduledOff are checked after the sleep and during waits, and wrongNick breaks out after the
 * login wait.
 */
package app.game;

public class ReloginThread implements Runnable {
    public static boolean isDisconnect = false;
    public static volatile boolean wrongNick = false;
    public static volatile boolean userCancelled = false;
    public static volatile boolean scheduledOff = false;

    public ReloginThread() {
    }

    public static void startRelogin() {
        if (userCancelled) {
            DebugLog2.logLoginMessage("[RELOGIN] userCancelled -> KHONG spawn");
        } else if (scheduledOff) {
            DebugLog2.logLoginMessage("[RELOGIN] scheduledOff -> KHONG spawn");
        } else {
            if (GameCanvas.currentScreen != Config2.getInstance()) {
                GameCanvas.controller.reset();
            }

            // true means a new thread was started. false means the live thread was reused, so its
            // sleeper is woken to reach the next pass sooner.
            if (LoginMonitor.ensureReloginThread()) {
                DebugLog2.logLoginMessage("[RELOGIN] Spawn thread mới");
            } else {
                DebugLog2.logLoginMessage("[RELOGIN] Thread cũ còn sống -> notify, KHÔNG spawn mới");
                DebugTraceLog.logThreadReuse();
                SleepGate.wakeSleeper();
            }
        }
    }

    public static void onDisconnect() {
        EventQueue.clear();
        CombatBot.clearZoneLock();
        DebugLog2.logLoginMessage("[RELOGIN] onDisconnect: mode=" + GameClient.bot + " reconnect=" + PlayerState.reconnect + " giuKetNoi=" + GameClient.keepConnection + " scheduledOff=" + scheduledOff);
        // scheduledOff overrides every reconnect setting. Otherwise reconnect happens only for a
        // bot with reconnect enabled, or when keepConnection is set.
        if (scheduledOff) {
            GameCanvas.controller.showLoginScreen();
        } else if ((GameClient.bot != null && PlayerState.reconnect) || GameClient.keepConnection) {
            DebugLog2.logLoginMessage("[RELOGIN] Auto reconnect" + (GameClient.keepConnection ? " (giữ kết nối)" : " (mode)"));
            DebugTraceLog.logReloginReuse(GameClient.keepConnection ? "DISCONNECT_GIU_KET_NOI" : "DISCONNECT_MODE");
            startRelogin();
        } else {
            GameCanvas.controller.showLoginScreen();
        }
    }

    public void run() {
        try {
            this.loginLoop();
        } catch (Throwable error) {
            DebugLog2.logLoginMessage("[RELOGIN] !! Throwable thoát vòng: " + error);
        } finally {
            DebugTraceLog.logReloginExit(stopReason());
            DebugLog2.logLoginMessage("[RELOGIN] === THOAT LOOP, reset flag ===");
            // Runs on every exit, including break and Throwable. With true, the monitor clears the
            // relogin state for this thread unless a restart is pending; the return value is not
            // used, so the thread ends either way.
            LoginMonitor.tryExitLoop(Thread.currentThread(), true);
            wrongNick = false;
            GameCanvas.finishLogin();
            if (GameCanvas.currentScreen == ActorList.IN_GAME) {
                GameCanvas.updateScreen();
            }

        }

    }

    private void loginLoop() {
        // Extra seconds for the next pass's sleep; it is set to 5 after a failed pass and used
        // once.
        int extraDelay = 0;
        boolean enteredGame;

        // Every pass, including the ones left early with continue, asks the monitor whether to go on
        do {
            boolean connectFailed = false;
            enteredGame = false;
            // The saved map counter lets the pass notice a map entry that happens during the
            // sleep.
            int mapCountBefore = LoginMonitor.getCounter(1);

            try {
                GameCanvas.updateScreen();
                GameCanvas.showStatus("Đang đăng nhập");
                // The socket is closed before sleeping, so each pass starts from a fresh
                // connection.
                GameSocket.getInstance().disconnect();
                // If randomRange returns 10 and extraDelay is 5, the sleep is 15 s. A
                // loginWaitSeconds of 30 raises it to 30. The value is then zeroed, so a nonzero
                // value later means a new wait arrived during the sleep.
                int sleepTime = GameUtil.randomRange(8, 15) + extraDelay;
                extraDelay = 0;
                if (GameCanvas.loginWaitSeconds > sleepTime) {
                    sleepTime = GameCanvas.loginWaitSeconds;
                }

                GameCanvas.loginWaitSeconds = 0;
                DebugTraceLog.logReloginAttempt(sleepTime);
                DebugLog2.logLoginMessage("[RELOGIN] Sleep " + sleepTime + "s (socket đóng) trước connect");
                Sleeper.sleep(sleepTime * 1000L);
                // continue jumps to the while condition, so tryExitLoop still decides; with
                // enteredGame false it loops only while relogin is active.
                if (userCancelled || scheduledOff || !LoginMonitor.isReloginActive()) {
                    continue;
                }

                // A wait time set during the sleep drops this pass; the next pass sleeps at least
                // that long.
                if (GameCanvas.loginWaitSeconds > 0) {
                    DebugLog2.logLoginMessage("[RELOGIN] cooldown -26 đến trong lúc ngủ → backoff lại");
                    continue;
                }

                // The map counter moved during the sleep. With a live socket the game is already
                // entered and the pass ends. With a dead socket the screen is reset and login goes
                // on.
                if (LoginMonitor.getCounter(1) != mapCountBefore) {
                    if (GameSocket.getInstance().isConnected()) {
                        DebugLog2.logLoginMessage("[RELOGIN] đã vào game trong lúc ngủ, socket còn sống → thoát vòng");
                        enteredGame = true;
                        continue;
                    }

                    DebugLog2.logLoginMessage("[RELOGIN] GHOST: vào game nhưng socket chết → dọn màn rồi đăng nhập tiếp");
                    GameCanvas.controller.reset();
                }

                DebugLog2.logLoginMessage("[RELOGIN] Connecting...");
                GameCanvas.setState(GameCanvas.STATE_CONNECT);
                DebugLog2.logLoginMessage("[RELOGIN] Login...");
                // The counter is read before the login is sent, so a character list that arrives
                // at once still counts.
                int loginCountBefore = LoginMonitor.getCounter(0);
                ActionSender.getInstance().sendLogin(Config2.username, Config2.password, "2.5.1");
                DebugLog2.logLoginMessage("[RELOGIN] Wait char list 25s...");
                long t0 = System.currentTimeMillis();
                boolean receivedCharList = waitForState(0, loginCountBefore, 25000L);
                DebugLog2.logLoginMessage("[RELOGIN] Char list " + (receivedCharList ? "về sau " : "KHÔNG về, chờ ") + (System.currentTimeMillis() - t0) + "ms");
                // A rejected account stops retries at once. break skips the loop condition and
                // leaves cleanup to the finally block in run.
                if (wrongNick) {
                    DebugLog2.logLoginMessage("[RELOGIN] Nick sai -> DỪNG retry");
                    break;
                }

                // A positive loginWaitSeconds here means the login was refused with a wait time,
                // so character selection is skipped.
                if (GameCanvas.loginWaitSeconds <= 0) {
                    if (!receivedCharList) {
                        DebugLog2.logLoginMessage("[RELOGIN] CHƯA có char-list của lượt này, skip select char");
                    } else if (GameSocket.getInstance().isConnected()) {
                        // Read before selectChar for the same reason as the login counter.
                        int mapCountBeforeSelect = LoginMonitor.getCounter(1);
                        DebugLog2.logLoginMessage("[RELOGIN] Select char...");
                        ActionSender.getInstance().selectChar(AudioManager.charSlot);
                        DebugLog2.logLoginMessage("[RELOGIN] Wait map 5s...");
                        long t1 = System.currentTimeMillis();
                        boolean enteredNow = waitForState(1, mapCountBeforeSelect, 5000L);
                        // Entering counts only if the socket is still up after the map arrives.
                        enteredGame = enteredNow && GameSocket.getInstance().isConnected();
                        DebugLog2.logLoginMessage("[RELOGIN] Vào game=" + enteredGame + " sau " + (System.currentTimeMillis() - t1) + "ms");
                    } else {
                        DebugLog2.logLoginMessage("[RELOGIN] Socket chết, skip select char");
                    }
                } else {
                    DebugLog2.logLoginMessage("[RELOGIN] Login rejected (giaylogin=" + GameCanvas.loginWaitSeconds + "s), skip select char");
                }
            } catch (Exception e) {
                connectFailed = true;
                DebugLog2.logLoginMessage("[RELOGIN] Exception: " + e.getMessage());
                e.printStackTrace();
                if (e.getMessage() != null) {
                    GameCanvas.showError("Lỗi kết nối: " + e.getMessage());
                }
            }

            // Adds 5 s to the next sleep when still disconnected and off the game screen, if the
            // pass either threw or left no error text.
            if (isDisconnect && GameCanvas.currentScreen != ActorList.IN_GAME && (connectFailed || GameCanvas.errorText == null)) {
                extraDelay = 5;
                DebugLog2.logLoginMessage("[RELOGIN] connErr/noText → vòng sau +5s");
                DebugTraceLog.logBackoff(5, true);
            }

            DebugLog2.logLoginMessage("[RELOGIN] Loop check: isDisconnect=" + isDisconnect + " enteredGame=" + enteredGame);
        } while (LoginMonitor.tryExitLoop(Thread.currentThread(), enteredGame));

    }

    /**
     * Waits until the chosen counter differs from counterBefore and returns true only then. It
     * returns false at the deadline, on an interrupt, when relogin stops, on a cooldown, or when
     * the socket drops after being seen connected. Each wait lasts at most 200 ms; with 150 ms
     * left it waits 150.
     */
    private static boolean waitForState(int which, int counterBefore, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean sawConnect = false;

        while(LoginMonitor.getCounter(which) == counterBefore) {
            if (LoginMonitor.consumeInterrupt()) {
                return false;
            }

            if (!LoginMonitor.isReloginActive() || userCancelled || scheduledOff || wrongNick || GameCanvas.loginWaitSeconds > 0) {
                return false;
            }

            // A socket not yet connected keeps the wait going, but one that connects and then
            // drops ends it.
            if (GameSocket.getInstance().isConnected()) {
                sawConnect = true;
            } else if (sawConnect) {
                return false;
            }

            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) {
                return false;
            }

            LoginMonitor.waitFor(remaining < 200L ? remaining : 200L);
        }

        return true;
    }

    public static void cancelByUser() {
        DebugLog2.logLoginMessage("[RELOGIN] User huy - isDisconnect was " + isDisconnect);
        // Relogin is released and userCancelled set before the thread is interrupted and its
        // sleeper woken, so its checks see the stop when it resumes.
        LoginMonitor.releaseRelogin();
        userCancelled = true;
        GameCanvas.loginWaitSeconds = 0;
        GameCanvas.updateScreen();
        GameCanvas.finishLogin();
        LoginMonitor.interruptRelogin();
        SleepGate.wakeSleeper();
    }

    /**
     * Checked in priority order: user cancel, rejected account, in game, then wait time or
     * unknown.
     */
    private static String stopReason() {
        if (userCancelled) {
            return "USER_CANCEL";
        } else if (wrongNick) {
            return "ACCOUNT_REJECTED";
        } else if (GameCanvas.currentScreen == ActorList.IN_GAME) {
            return "IN_GAME";
        } else {
            return GameCanvas.loginWaitSeconds > 0 ? "COOLDOWN_RESTART" : "UNKNOWN_STOP";
        }
    }
}
