// Stand-in for the phone network's SMS service: MicroEmulator's Connector opens sms://
// with this class. It is a billing channel, so it answers unpaid: every send fails with
// IOException unless a test has set outbox, and then the message is kept there.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	// "address text" of each message sent; null: the network is not reached
	public static Vector outbox;
	// the phone's owner refuses to send
	public static boolean refused;
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		SmsMessage message = new SmsMessage();
		message.address = address;
		return message;
	}

	public void send(Message message) throws IOException {
		if (refused) {
			throw new SecurityException("refused by the user");
		}
		if (outbox == null) {
			throw new IOException("no network");
		}
		outbox.addElement(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receive not supported");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("listener not supported");
	}

	public void close() throws IOException {
	}

	private static final class SmsMessage implements TextMessage {
		String address;
		String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
