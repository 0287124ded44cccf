/*
 * Stand-in for JSR-120 (Wireless Messaging API) Message, which MicroEmulator 2.0.4 lacks.
 */
package javax.wireless.messaging;

public interface Message {

	String getAddress();
}
