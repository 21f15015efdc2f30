/*
 * Stand-in for the JSR-120 wireless messaging API, which MicroEmulator lacks:
 * the connection returned by Connector.open("sms://..."), with only what the game calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection
{
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
