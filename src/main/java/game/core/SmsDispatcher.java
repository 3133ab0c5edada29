/*
 * Runs SMS sends on new threads, and starts the socket's prepared connect thread.
 */
package game.core;

public final class SmsDispatcher {
    public static void sendSms(String data, String to, Button button, Button button2) {
        // The recipient fills both the address and phone arguments.
        new Thread(new SmsSender(to, data, to, button, button2)).start();
    }

    // Khởi động luồng kết nối
    public static void startConnectThread() {
        GameSocket.instance.connectThread.start();
    }
}
