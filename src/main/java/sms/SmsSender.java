package sms;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import box.Session;

/**
 * Sends one text message through sms://. send() returns at once; the callback's beforeSend() runs
 * on a thread of its own and calls proceed(), which sends and reports the result.
 */
public final class SmsSender implements Runnable {

	private SmsCallback callback;
	private String number;
	private String text;

	public SmsSender(SmsCallback callback) {
		this.callback = callback;
	}

	public final void send(String number, String text, boolean translit) {
		this.number = number;
		this.text = text;
		Session.currentSender = this;
		new Thread(this).start();
	}

	public final void run() {
		callback.beforeSend();
	}

	public final void proceed() {
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			connection.close();
		} catch (Throwable t) {
			callback.onNotSent();
			return;
		}
		callback.onSent();
	}
}
