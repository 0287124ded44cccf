/*
 * Stand-in for a JSR-120 "sms://" connection, which MicroEmulator 2.0.4 lacks. The host's
 * Connector.open("sms://<number>") loads this class by name and calls open. It acts as a small
 * SMS centre: each message sent is printed as "SMS to <number>: <text>" and added to sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	// every message sent so far, as "SMS to <number>: <text>", oldest first
	public static final Vector sent = new Vector();

	private String number;

	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		int i = name.indexOf("://");
		number = (i < 0) ? "" : name.substring(i + 3);
		return this;
	}

	public Message newMessage(String type) {
		if (!"text".equals(type))
			throw new IllegalArgumentException("message type " + type);
		return new Text("sms://" + number);
	}

	public void send(Message msg) throws IOException {
		if (closed)
			throw new IOException("connection closed");
		if (number.length() == 0)
			throw new IOException("no phone number");
		if (!(msg instanceof TextMessage))
			throw new IllegalArgumentException("not a text message");
		String line = "SMS to " + number + ": " + ((TextMessage) msg).getPayloadText();
		System.out.println(line);
		sent.addElement(line);
	}

	public void close() {
		closed = true;
	}

	private static class Text implements TextMessage {

		private final String address;

		private String text;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
