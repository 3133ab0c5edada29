package bot;

/**
 * Auto-relogin background thread.
 */
public class ReloginThread implements Runnable {

    /**
     * Set and cleared by ReloginScheduler under its lock, but read here without it.
     */
    public static boolean isDisconnect = false;

    /** True when the account was rejected; the relogin loop stops instead of retrying. */
    public static volatile boolean accountRejected = false;

    /** True after the user cancelled relogin; no relogin thread is spawned while it is set. */
    public static volatile boolean userCancelled = false;

    /** True when auto relogin is switched off; blocks spawning and stops the session on disconnect. */
    public static volatile boolean scheduledOff = false;

    /** Spawn ReloginThread nếu chưa có; nếu thread cũ còn sống thì không spawn mới. */
    public static void spawnIfNeeded() {
        if (userCancelled) {
            DebugLog.logLogin("[RELOGIN] userCancelled -> KHONG spawn");
            return;
        }
        if (scheduledOff) {
            DebugLog.logLogin("[RELOGIN] scheduledOff -> KHONG spawn");
            return;
        }
        // Clears the current screen session unless idle, before handing off to the scheduler.
        if (GameState.state != GameState.stateIdle) {
            GameState.session.reset();
        }
        // startRelogin marks relogin pending even when it reuses a live thread, so a thread still
        // looping keeps retrying.
        if (ReloginScheduler.startRelogin()) {
            DebugLog.logLogin("[RELOGIN] Spawn thread mới");
        } else {
            DebugLog.logLogin("[RELOGIN] Thread cũ còn sống -> notify, KHÔNG spawn mới");
            ItemTrace.logReloginThreadReuse();
            WaitSignal.wakeTimed();
        }
    }

    /** Handles a lost connection: restarts relogin when auto reconnect applies, else stops the session. */
    public static void onDisconnect() {
        RecentValueBuffer.resetBuffer();
        CombatBot.resetSwitch();
        DebugLog.logLogin("[RELOGIN] onDisconnect: mode=" + GameData.mode
                + " reconnect=" + Player.autoReconnect
                + " giuKetNoi=" + GameData.keepConnected
                + " scheduledOff=" + scheduledOff);
        // scheduledOff takes priority over both reconnect settings.
        if (scheduledOff) {
            GameState.session.stop();
            return;
        }
        // keepConnected alone triggers reconnect; autoReconnect counts only when a mode is set.
        if ((GameData.mode != null && Player.autoReconnect) || GameData.keepConnected) {
            DebugLog.logLogin("[RELOGIN] Auto reconnect"
                    + (GameData.keepConnected ? " (giữ kết nối)" : " (mode)"));
            ItemTrace.logReloginReuse(GameData.keepConnected
                    ? "DISCONNECT_GIU_KET_NOI" : "DISCONNECT_MODE");
            spawnIfNeeded();
        } else {
            GameState.session.stop();
        }
    }

    public void run() {
        try {
            loginLoop();
        } catch (Throwable t) {
            DebugLog.logLogin("[RELOGIN] !! Throwable thoát vòng: " + t);
        } finally {
            ItemTrace.logReloginExit(stopReason());
            DebugLog.logLogin("[RELOGIN] === THOAT LOOP, reset flag ===");
            // Passing true forces an exit decision, so this thread's slot, the pending flag and
            // isDisconnect are released even after a Throwable.
            ReloginScheduler.shouldContinue(Thread.currentThread(), true);
            // Cleared here, so a later spawn will try the same account again.
            accountRejected = false;
            GameState.clearStatus();
            if (GameState.state == GameCanvas.stateInGame) {
                GameState.resetSession();
            }
        }
    }

    /**
     * Core login loop: keeps attempting to reconnect until the character enters the game,
     * the account is rejected, or relogin is cancelled or stopped.
     */
    private void loginLoop() {
        boolean inGame;
        int nextRetryDelaySec = 0;
        do {
            boolean connectFailed = false;
            inGame = false;
            // Snapshot of counter 1 before sleeping. A change afterwards means the character
            // reached the map during the sleep.
            int disconnectedBefore = ReloginScheduler.getCount(1);
            try {
                GameState.resetSession();
                GameState.setStatus("Đang đăng nhập");

                // Đóng socket cũ trước khi reconnect
                GameSocket.getInstance().disconnect();

                // Base delay is randomInRange(8, 15) plus any 5 s backoff, and a larger server
                // loginDelay replaces it. For example, 10 + 5 = 15 s, but a loginDelay of 30 gives
                // 30 s.
                int delaySec = MiscUtil.randomInRange(8, 15) + nextRetryDelaySec;
                nextRetryDelaySec = 0; // Reset sau sử dụng
                if (GameState.loginDelay > delaySec) {
                    delaySec = GameState.loginDelay;
                }
                // Consumed here, so a nonzero value after the sleep means a new cooldown arrived
                // during it.
                GameState.loginDelay = 0;
                ItemTrace.logReloginAttempt(delaySec);
                DebugLog.logLogin("[RELOGIN] Sleep " + delaySec + "s (socket đóng) trước connect");
                Delay.pause(delaySec * 1000L);
                // continue jumps to shouldContinue, so a cancelled or no-longer-pending relogin
                // leaves the loop without connecting.
                if (ReloginThread.userCancelled || ReloginThread.scheduledOff || !ReloginScheduler.isReloginPending()) {
                    continue;
                }
                // The next pass sleeps at least the new loginDelay.
                if (GameState.loginDelay > 0) {
                    DebugLog.logLogin("[RELOGIN] cooldown -26 đến trong lúc ngủ → backoff lại");
                    continue;
                }
                // Counter 1 đổi trong lúc ngủ: nhân vật đã vào map
                if (ReloginScheduler.getCount(1) != disconnectedBefore) {
                    if (GameSocket.getInstance().isConnected()) {
                        DebugLog.logLogin("[RELOGIN] đã vào game trong lúc ngủ, socket còn sống → thoát vòng");
                        inGame = true;
                        continue;
                    }
                    DebugLog.logLogin("[RELOGIN] GHOST: vào game nhưng socket chết → dọn màn rồi đăng nhập tiếp");
                    GameState.session.reset();
                }

                DebugLog.logLogin("[RELOGIN] Connecting...");
                GameState.setState(5);

                DebugLog.logLogin("[RELOGIN] Login...");
                // Taken before the login is sent, so a reply that arrives during the send still
                // counts as a change.
                int loginSentCount = ReloginScheduler.getCount(0);
                ActionDispatcher.getInstance().login(Config2.username, Config2.password, "2.5.1");

                DebugLog.logLogin("[RELOGIN] Wait char list 25s...");
                long charWaitStart = System.currentTimeMillis();
                boolean gotCharList = waitFor(0, loginSentCount, 25000L);
                DebugLog.logLogin("[RELOGIN] Char list " + (gotCharList ? "về sau " : "KHÔNG về, chờ ")
                        + (System.currentTimeMillis() - charWaitStart) + "ms");
                if (ReloginThread.accountRejected) {
                    DebugLog.logLogin("[RELOGIN] Nick sai -> DỪNG retry");
                    // Returning skips shouldContinue; the finally block in run() releases the slot
                    // and flags.
                    return; // finally sẽ rút cờ
                }
                if (GameState.loginDelay <= 0) {
                    if (!gotCharList) {
                        DebugLog.logLogin("[RELOGIN] CHƯA có char-list của lượt này, skip select char");
                    } else if (GameSocket.getInstance().isConnected()) {
                        // Snapshot taken before selecting, for the same reason as the login
                        // snapshot.
                        int selectCharSentCount = ReloginScheduler.getCount(1);
                        DebugLog.logLogin("[RELOGIN] Select char...");
                        ActionDispatcher.getInstance().selectCharacter(CharacterInfo.slot);

                        DebugLog.logLogin("[RELOGIN] Wait map 5s...");
                        long mapWaitStart = System.currentTimeMillis();
                        // Being in game requires both a counter change and a socket that is still
                        // open.
                        inGame = waitFor(1, selectCharSentCount, 5000L)
                                && GameSocket.getInstance().isConnected();
                        DebugLog.logLogin("[RELOGIN] Vào game=" + inGame + " sau "
                                + (System.currentTimeMillis() - mapWaitStart) + "ms");
                    } else {
                        DebugLog.logLogin("[RELOGIN] Socket chết, skip select char");
                    }
                } else {
                    DebugLog.logLogin("[RELOGIN] Login rejected (giaylogin=" + GameState.loginDelay + "s), skip select char");
                }
            } catch (Exception e) {
                connectFailed = true;
                DebugLog.logLogin("[RELOGIN] Exception: " + e.getMessage());
                e.printStackTrace();
                if (e.getMessage() != null) {
                    GameState.showError("Lỗi kết nối: " + e.getMessage());
                }
            }

            // Lỗi kết nối hoặc chưa có text lỗi → vòng sau chờ thêm 5s
            if (ReloginThread.isDisconnect && GameState.state != GameCanvas.stateInGame
                    && (connectFailed || GameState.lastError == null)) {
                nextRetryDelaySec = 5;
                DebugLog.logLogin("[RELOGIN] connErr/noText → vòng sau +5s");
                ItemTrace.logReloginBackoff(5, true);
            }

            DebugLog.logLogin("[RELOGIN] Loop check: isDisconnect=" + ReloginThread.isDisconnect
                    + " enteredGame=" + inGame);

        } while (ReloginScheduler.shouldContinue(Thread.currentThread(), inGame));
    }

    /**
     * Đợi counter {@code which} đổi khỏi snapshot trước action, có timeout cứng. Trả false khi
     * timeout, bị interrupt, có cờ dừng, cooldown hoặc socket đã mở rồi mất.
     */
    private static boolean waitFor(int which, int countBefore, long timeoutMs) {
        // Polls in slices of at most 200 ms; the notifyAll calls on counter changes wake it
        // earlier.
        long end = System.currentTimeMillis() + timeoutMs;
        boolean sawOpenSocket = false;
        while (ReloginScheduler.getCount(which) == countBefore) {
            if (ReloginScheduler.clearInterrupt()) {
                return false;
            }
            if (!ReloginScheduler.isReloginPending() || ReloginThread.userCancelled
                    || ReloginThread.scheduledOff || ReloginThread.accountRejected
                    || GameState.loginDelay > 0) {
                return false;
            }
            // A socket that was seen open and then closes ends the wait at once; one that never
            // opened waits until the timeout.
            if (GameSocket.getInstance().isConnected()) {
                sawOpenSocket = true;
            } else if (sawOpenSocket) {
                return false;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            // Sleeps only the remainder when less than 200 ms is left, so the deadline is not
            // overshot by a full slice.
            ReloginScheduler.sleepMillis(left < 200L ? left : 200L);
        }
        return true;
    }

    /**
     * User-initiated cancel: dừng relogin, đặt userCancelled, reset loginDelay/status
     * và kéo thread relogin đang ngủ ra khỏi lúc chờ.
     */
    public static void cancel() {
        DebugLog.logLogin("[RELOGIN] User huy - isDisconnect was " + isDisconnect);
        // Pending is cleared before the flag and the interrupt, so a thread that wakes sees the
        // stop on its next check.
        ReloginScheduler.stopRelogin();
        ReloginThread.userCancelled = true;
        GameState.loginDelay = 0;
        GameState.resetSession();
        GameState.clearStatus();
        // The interrupt and wakeTimed together pull the relogin thread out of whichever sleep it
        // is in.
        ReloginScheduler.interruptRelogin();
        WaitSignal.wakeTimed();
    }

    /** Label debug ngắn để biết thread tự nhả hay bị nút Huỷ đẩy ra. */
    private static String stopReason() {
        // The check order sets the label priority: cancel, then rejection, then in game, then
        // cooldown.
        if (ReloginThread.userCancelled) {
            return "USER_CANCEL";
        }
        if (ReloginThread.accountRejected) {
            return "ACCOUNT_REJECTED";
        }
        if (GameState.state == GameCanvas.stateInGame) {
            return "IN_GAME";
        }
        if (GameState.loginDelay > 0) {
            return "COOLDOWN_RESTART";
        }
        return "UNKNOWN_STOP";
    }
}
