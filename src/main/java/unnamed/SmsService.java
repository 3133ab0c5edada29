/*
 * Starts background threads: one per SMS send, and GameConnection's prepared connectThread.
 */
package unnamed;

public final class SmsService {
    public static void sendSms(String text, String destination, Button onSuccess, Button onFailure) {
        new Thread(new SmsSender(destination, text, destination, onSuccess, onFailure)).start();
    }

    public static void startSending() {
        // connect must have created connectThread first.
        GameConnection.instance.connectThread.start();
    }
}
