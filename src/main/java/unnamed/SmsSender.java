/*
 * Runnable that sends one SMS text and activates onSuccess or onFailure depending on whether
 * opening and sending threw.
 */
package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.Connector;

final class SmsSender implements Runnable {
    private final String address;
    private final String text;
    private final String destination;
    private final Button onSuccess;
    private final Button onFailure;

    SmsSender(String address, String text, String destination, Button onSuccess, Button onFailure) {
        this.address = address;
        this.text = text;
        this.destination = destination;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    public final void run() {
        try {
            MessageConnection connection = null;
            // The same address string opens the connection and becomes the message address.
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);

            // destination appears only in this log line; SmsService passes it as address too.
            System.out.println("SMS data: " + text + ", to: " + destination);
            onSuccess.activate();
        } catch (Exception ex) {
            // Any exception from opening, building or sending the message leads here.
            onFailure.activate();
        }
    }
}
