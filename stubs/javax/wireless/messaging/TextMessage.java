/*
 * Stand-in for the JSR-120 wireless messaging API, which MicroEmulator lacks:
 * a message whose payload is text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	void setPayloadText(String data);

	String getPayloadText();
}
