/*
 * Stand-in for JSR-120 (Wireless Messaging API) TextMessage, which MicroEmulator 2.0.4 lacks.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();

	void setPayloadText(String text);
}
