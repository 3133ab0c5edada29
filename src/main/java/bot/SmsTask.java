/*
 * Sends one text SMS and reports the outcome through two Button callbacks: onSuccess after send
 * returns, and onFailure if opening, building or sending throws. The same address opens the
 * MessageConnection and is set as the message destination.
 */
package bot;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.Connector;

final class SmsTask implements Runnable {

    private final String address;
    private final String text;
    private final String recipient;
    private final Button onSuccess;
    private final Button onFailure;

    SmsTask(String address, String text, String recipient, Button onSuccess, Button onFailure) {
        this.address = address;
        this.text = text;
        this.recipient = recipient;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    public final void run() {
        try {
            TextMessage msg = null;

            MessageConnection conn = (MessageConnection) Connector.open(address);
            msg = (TextMessage) conn.newMessage("text");
            ((Message)msg).setAddress(address);
            msg.setPayloadText(text);
            conn.send((Message)msg);
            // recipient is used only in this log line.
            System.out.println(new StringBuffer().append("SMS data: ").append(text).append(", to: ").append(recipient).toString());
            this.onSuccess.perform();
        } catch (Exception ex) {
            // Any exception ends here, including one thrown by onSuccess.perform itself.
            this.onFailure.perform();
        }
    }
}
