package app.auto;

/**
 * Vòng đăng nhập lại sau khi mất kết nối. Mỗi lượt ngủ 8–15 s (ít nhất bằng
 * thời gian chờ server yêu cầu), kết nối, đăng nhập, chờ danh sách nhân vật
 * rồi chọn nhân vật và chờ vào map. Đặt {@link #userCancelled} hoặc
 * {@link #scheduledOff} để dừng vòng.
 */
public class ReloginTask implements Runnable {

	/** Đang mất kết nối và vòng đăng nhập lại còn chạy. */
	public static boolean isDisconnect = false;

	/** Tài khoản bị server từ chối; không thử lại nữa. */
	public static volatile boolean nickRejected = false;

	/** Người chơi đã hủy đăng nhập lại. */
	public static volatile boolean userCancelled = false;

	/** Đã hẹn tắt: không tự đăng nhập lại. */
	public static volatile boolean scheduledOff = false;

	/**
	 * Bật vòng đăng nhập lại; nếu luồng cũ còn sống thì chỉ đánh thức nó.
	 */
	public static void startRelogin() {
		if (userCancelled) {
			DebugLog2.logLogin("[RELOGIN] userCancelled -> KHONG spawn");
			return;
		}
		if (scheduledOff) {
			DebugLog2.logLogin("[RELOGIN] scheduledOff -> KHONG spawn");
			return;
		}

		if (Game.currentScreen != Game.loginScreen) {
			Game.instance.clearScreen();
		}
		if (ReloginLock.startLoop()) {
			DebugLog2.logLogin("[RELOGIN] Spawn thread mới");
		} else {
			DebugLog2.logLogin("[RELOGIN] Thread cũ còn sống -> notify, KHÔNG spawn mới");
			ActionTracker.logReloginThreadReuse();
			ThreadSignals.notifyFifth();
		}
	}

	/**
	 * Xử lý kết nối vừa rớt: dọn cờ, rồi đăng nhập lại ({@link #startRelogin})
	 * hoặc về màn đăng nhập.
	 */
	public static void onDisconnect() {
		InputQueue.clearKeys();
		FarmBot.resetFlags();
		DebugLog2.logLogin("[RELOGIN] onDisconnect: mode=" + BotSettings.mode + " reconnect=" + PlayerState.autoReconnect + " giuKetNoi=" + BotSettings.keepConnection + " scheduledOff=" + scheduledOff);

		if (scheduledOff) {
			// Đã hẹn tắt: không tự đăng nhập lại.
			Game.instance.showLoginScreen();
			return;
		}

		if ((BotSettings.mode != null && PlayerState.autoReconnect)
				|| BotSettings.keepConnection) {
			DebugLog2.logLogin("[RELOGIN] Auto reconnect" + (BotSettings.keepConnection ? " (giữ kết nối)" : " (mode)"));
			ActionTracker.logReloginReuse(BotSettings.keepConnection
					? "DISCONNECT_GIU_KET_NOI" : "DISCONNECT_MODE");
			startRelogin();
		} else {
			Game.instance.showLoginScreen();
		}
	}

	public void run() {
		try {
			loginLoop();
		} catch (Throwable throwable) {
			DebugLog2.logLogin("[RELOGIN] !! Throwable thoát vòng: " + throwable);
		} finally {
			ActionTracker.logReloginExit(stopReason());
			DebugLog2.logLogin("[RELOGIN] === THOAT LOOP, reset flag ===");
			ReloginLock.finishLoop(Thread.currentThread(), true);
			nickRejected = false;
			Game.clearLoginState();
			if (Game.currentScreen == Game2.gameScreen) {
				Game.closeDialog();
			}
		}
	}

	private void loginLoop() {
		int extraRetryDelay = 0; // +5s cho lượt sau khi lỗi kết nối hoặc không có thông báo.
		boolean enteredGame = false;
		do {
			boolean connectionError = false;
			enteredGame = false;
			// Chụp bộ đếm vào map trước khi ngủ để biết đã vào game trong lúc chờ hay chưa.
			int mapSnapshot = ReloginLock.counter(1);
			try {
				Game.closeDialog();
				Game.showLoading("Đang đăng nhập");

				GameConnection.getInstance().disconnect();
				int waitTimeInSeconds = GameUtil.randomInRange(8, 15) + extraRetryDelay;
				extraRetryDelay = 0;
				// Chờ ít nhất bằng thời gian server yêu cầu.
				if (Game.loginCooldown > waitTimeInSeconds) {
					waitTimeInSeconds = Game.loginCooldown;
				}
				Game.loginCooldown = 0;
				ActionTracker.logReloginAttempt(waitTimeInSeconds);
				DebugLog2.logLogin("[RELOGIN] Sleep " + waitTimeInSeconds + "s (socket đóng) trước connect");
				Pause.sleep(waitTimeInSeconds * 1000L);

				if (userCancelled || scheduledOff || !ReloginLock.isRunning()) {
					continue;
				}
				if (Game.loginCooldown > 0) {
					DebugLog2.logLogin("[RELOGIN] cooldown -26 đến trong lúc ngủ → backoff lại");
					continue;
				}
				if (ReloginLock.counter(1) != mapSnapshot) {
					if (GameConnection.getInstance().isConnected()) {
						DebugLog2.logLogin("[RELOGIN] đã vào game trong lúc ngủ, socket còn sống → thoát vòng");
						enteredGame = true;
						continue;
					}
					DebugLog2.logLogin("[RELOGIN] GHOST: vào game nhưng socket chết → dọn màn rồi đăng nhập tiếp");
					Game.instance.clearScreen();
				}

				DebugLog2.logLogin("[RELOGIN] Connecting...");
				Game.connectServer(5);

				DebugLog2.logLogin("[RELOGIN] Login...");
				int loginCounterBeforeLogin = ReloginLock.counter(0);
				Downloader.getInstance().login(Music.username, Music.password, "2.5.1");

				DebugLog2.logLogin("[RELOGIN] Wait char list 25s...");
				long loginWaitStartTime = System.currentTimeMillis();
				boolean receivedLogin = waitFor(0, loginCounterBeforeLogin, 25000);
				DebugLog2.logLogin("[RELOGIN] Char list " + (receivedLogin ? "về sau " : "KHÔNG về, chờ ") + (System.currentTimeMillis() - loginWaitStartTime) + "ms");

				if (nickRejected) {
					DebugLog2.logLogin("[RELOGIN] Nick sai -> DỪNG retry");
					break;
				}

				// Chỉ chọn nhân vật khi không bị bắt chờ, đã có char-list của lượt này và socket còn sống.
				if (Game.loginCooldown <= 0) {
					if (!receivedLogin) {
						DebugLog2.logLogin("[RELOGIN] CHƯA có char-list của lượt này, skip select char");
					} else if (GameConnection.getInstance().isConnected()) {
						int waitMapCmdCounterBeforeSelect = ReloginLock.counter(1);
						DebugLog2.logLogin("[RELOGIN] Select char...");
						Downloader.getInstance().selectCharacter(Session.characterId);

						DebugLog2.logLogin("[RELOGIN] Wait map 5s...");
						long waitMapTime = System.currentTimeMillis();
						enteredGame = waitFor(1, waitMapCmdCounterBeforeSelect, 5000)
								&& GameConnection.getInstance().isConnected();
						DebugLog2.logLogin("[RELOGIN] Vào game=" + enteredGame + " sau " + (System.currentTimeMillis() - waitMapTime) + "ms");
					} else {
						DebugLog2.logLogin("[RELOGIN] Socket chết, skip select char");
					}
				} else {
					DebugLog2.logLogin("[RELOGIN] Login rejected (giaylogin=" + Game.loginCooldown + "s), skip select char");
				}
			} catch (Exception exception) {
				connectionError = true;
				DebugLog2.logLogin("[RELOGIN] Exception: " + exception.getMessage());
				exception.printStackTrace();
				if (exception.getMessage() != null) {
					Game.showError("Lỗi kết nối: " + exception.getMessage());
				}
			}

			// Chưa vào game mà lỗi kết nối hoặc không có thông báo: lượt sau chờ thêm 5s.
			if (isDisconnect && Game.currentScreen != Game2.gameScreen && (connectionError || Game.infoText == null)) {
				extraRetryDelay = 5;
				DebugLog2.logLogin("[RELOGIN] connErr/noText → vòng sau +5s");
				ActionTracker.logReloginBackoff(5, true);
			}
			DebugLog2.logLogin("[RELOGIN] Loop check: isDisconnect=" + isDisconnect + " enteredGame=" + enteredGame);
		} while (ReloginLock.finishLoop(Thread.currentThread(), enteredGame));
	}

	/**
	 * Chờ bộ đếm {@code c} đổi khác {@code before} trong tối đa timeoutMs; trả
	 * true nếu đã đổi, false nếu quá giờ, bị hủy hoặc socket chết giữa chừng.
	 */
	private static boolean waitFor(int c, int before, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		boolean socketSeen = false;
		while (ReloginLock.counter(c) == before) {
			if (ReloginLock.consumeInterrupt()) {
				return false;
			}
			if (!ReloginLock.isRunning() || userCancelled || scheduledOff || nickRejected || Game.loginCooldown > 0) {
				return false;
			}
			// Socket đã từng sống rồi chết: server sẽ không trả lời nữa.
			if (GameConnection.getInstance().isConnected()) {
				socketSeen = true;
			} else if (socketSeen) {
				return false;
			}
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				return false;
			}
			ReloginLock.waitLock(remaining < 200 ? remaining : 200);
		}
		return true;
	}

	/** Người chơi hủy: dừng vòng, dọn trạng thái và đánh thức luồng đang ngủ. */
	public static void cancelByUser() {
		DebugLog2.logLogin("[RELOGIN] User huy - isDisconnect was " + isDisconnect);
		ReloginLock.stopLoop();
		userCancelled = true;
		Game.loginCooldown = 0;
		Game.closeDialog();
		Game.clearLoginState();
		ReloginLock.interruptLoop();
		ThreadSignals.notifyFifth();
	}

	/** Lý do kết thúc vòng, dùng để ghi log. */
	private static String stopReason() {
		if (userCancelled) {
			return "USER_CANCEL";
		}
		if (nickRejected) {
			return "ACCOUNT_REJECTED";
		}
		if (Game.currentScreen == Game2.gameScreen) {
			return "IN_GAME";
		}
		if (Game.loginCooldown > 0) {
			return "COOLDOWN_RESTART";
		}
		return "UNKNOWN_STOP";
	}
}
