/*
 * Static launchers for background work: sendSms runs an SmsTask on a new thread, and
 * startConnectThread starts the thread that connect stored.
 */
package bot;

public final class Messenger {

    public static void sendSms(String text, String recipient,Button onSuccess, Button onFailure) {
        new Thread(new SmsTask(recipient, text, recipient, onSuccess, onFailure)).start();
    }

    public static void startConnectThread() {
        // Requires connect to have created connectThread first.
        GameSocket.instance.connectThread.start();
    }
}
