/*
 * Sends one text message on its own thread. run opens a MessageConnection to address, sends the
 * text there, logs it, then performs onSuccess. Any exception in these steps performs onFailure
 * instead.
 */
package app.auto;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.Connector;

/**
 * Gửi một tin SMS trong luồng riêng rồi gọi nút thành công hoặc thất bại.
 */
final class SmsSender implements Runnable {

	private final String address;
	private final String text;
	/** Người nhận, chỉ dùng để ghi log. */
	private final String recipient;
	private final Button onSuccess;
	private final Button onFailure;

	SmsSender(String address, String text, String recipient, Button onSuccess, Button onFailure) {
		this.address = address;
		this.text = text;
		this.recipient = recipient;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	public final void run() {
		try {
			MessageConnection messageConnection = (MessageConnection) Connector.open(address);
			TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			((Message) textMessage).setAddress(address);
			textMessage.setPayloadText(text);
			messageConnection.send(textMessage);
			System.out.println("SMS data: " + text + ", to: " + recipient);
			// This call sits inside the try, so an exception thrown by onSuccess also runs
			// onFailure.
			onSuccess.perform();
		} catch (Exception exception) {
			onFailure.perform();
		}
	}
}
