/*
 * Starts SMS sending and socket connecting on background threads.
 */
package app.game;

public final class SmsHelper {
    public static void sendSms(String data, String destination, MenuItem onSuccess, MenuItem onFailure) {
        (new Thread(new SmsSender(destination, data, destination, onSuccess, onFailure))).start();
    }

    public static void startConnect() {
        // Starts the thread that GameSocket.connect has just assigned.
        GameSocket.INSTANCE.connectThread.start();
    }
}
