/*
 * Sends one text SMS on its own thread, then reports the outcome by pressing one of two buttons.
 * The address serves as both the connection target and the message recipient.
 */
package game.core;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.Connector;

final class SmsSender implements Runnable {
    private final String address;
    private final String message;
    private final String phone;
    private final Button onSuccess;
    private final Button onFailure;

    // Khởi tạo luồng gửi SMS
    SmsSender(String address, String message, String phone, Button onSuccess, Button onFailure) {
        this.address = address;
        this.message = message;
        this.phone = phone;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    /**
     * Any exception, including one thrown by the success button's press, leads to the failure
     * button being pressed.
     */
    public final void run() {
        try {
            TextMessage textMessage = null;
            MessageConnection messageConnection = (MessageConnection) Connector.open(this.address);
            textMessage = (TextMessage) messageConnection.newMessage("text");
            textMessage.setAddress(this.address);
            textMessage.setPayloadText(this.message);
            messageConnection.send(textMessage);
            System.out.println(new StringBuffer().append("SMS data: ").append(this.message).append(", to: ").append(this.phone).toString());
            this.onSuccess.press();
        } catch (Exception e) {
            this.onFailure.press();
        }
    }
}
