/*
 * Stand-in for the JSR-120 wireless messaging API, which MicroEmulator lacks:
 * the base message type, with only the member the game's SMS path uses.
 */
package javax.wireless.messaging;

public interface Message
{
	/** The address the message goes to, for example "sms://1234". */
	String getAddress();
}
