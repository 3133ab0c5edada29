package app.auto;

/**
 * Khởi chạy việc gửi SMS ({@link SmsSender}) và luồng kết nối trong luồng riêng.
 */
public final class SmsService {

	/** Gửi SMS tới {@code address} trong một luồng mới. */
	public static void sendSms(String text, String address, Button onSuccess, Button onFailure) {
		// address is passed twice: as the destination and as the recipient shown in the log.
		new Thread(new SmsSender(address, text, address, onSuccess, onFailure)).start();
	}

	/** Khởi chạy luồng kết nối của {@link GameConnection}. */
	public static void startConnectThread() {
		// Throws if connectThread is null or was already started; GameConnection.connect sets a
		// new one just before calling this.
		GameConnection.instance.connectThread.start();
	}
}
