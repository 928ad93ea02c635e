// Stand-in for a phone's SMS service: the emulator's Connector opens sms://<number> through this
// class. A text message is printed on standard output instead of being sent. There is no
// operator billing here, so a message to a premium short number (fewer than 7 digits) is refused
// unless a test switches billing on.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	/** Only a test's own call sets this. */
	public static boolean billing;

	private String number;

	public javax.microedition.io.Connection open(String url) throws IOException {
		Connection connection = new Connection();
		connection.number = url.substring(url.indexOf("://") + 3);
		if (connection.number.length() == 0) throw new IOException("no number: " + url);
		return connection;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			private String text;

			public void setPayloadText(String text) {
				this.text = text;
			}

			public String getPayloadText() {
				return text;
			}
		};
	}

	public void send(Message message) throws IOException {
		String text = ((TextMessage) message).getPayloadText();
		if (number.length() < 7 && !billing) {
			System.out.println("SMS to " + number + " refused, no operator billing: " + text);
			throw new IOException("no operator billing");
		}
		System.out.println("SMS to " + number + ": " + text);
	}

	public void close() {
	}
}
