/*
 * Stand-in for JSR-120 (Wireless Messaging API) MessageConnection, which MicroEmulator 2.0.4
 * lacks. Only the members the project calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
