/*
 * Sends one text SMS on its own thread, then activates one of two menu items. onSuccess runs after
 * the send, and onFailure runs on any exception, which is not rethrown.
 */
package app.game;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.Connector;

final class SmsSender implements Runnable {
    private final String address;
    private final String text;
    private final String destination;
    private final MenuItem onSuccess;
    private final MenuItem onFailure;

    SmsSender(String address, String text, String destination, MenuItem onSuccess, MenuItem onFailure) {
        this.address = address;
        this.text = text;
        this.destination = destination;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    public final void run() {
        try {
            Object ignored = null;
            // The same address string is opened as the connection and set as the message address.
            MessageConnection connection = (MessageConnection)Connector.open(this.address);
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setAddress(this.address);
            message.setPayloadText(this.text);
            connection.send(message);
            System.out.println(new StringBuffer("SMS data: ").append(this.text).append(", to: ").append(this.destination).toString());
            // Reached only if send returned without throwing.
            this.onSuccess.activate();
        } catch (Exception e) {
            this.onFailure.activate();
        }

    }
}
