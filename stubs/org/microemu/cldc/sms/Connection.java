/*
 * Stand-in for a device's SMS sending, which MicroEmulator lacks: MicroEmulator's Connector
 * opens "sms://<number>" by loading this class (org.microemu.cldc.<protocol>.Connection).
 * Nothing is really sent; send prints one line "SMS to <address>: <text>" to System.out and
 * fails with an IOException when the address is empty, as a phone refuses to send to no number.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
	private static final String PREFIX = "sms://";

	private String address = "";

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
	{
		if (name == null || !name.startsWith(PREFIX))
		{
			throw new IOException("not an sms address: " + name);
		}
		address = name.substring(PREFIX.length()).trim();
		return this;
	}

	public Message newMessage(String type)
	{
		if (TEXT_MESSAGE.equals(type))
		{
			return new Text(PREFIX + address);
		}
		throw new IllegalArgumentException("unsupported message type: " + type);
	}

	public void send(Message msg) throws IOException
	{
		if (msg == null)
		{
			throw new NullPointerException("no message");
		}
		if (address.length() == 0)
		{
			throw new IOException("no address to send the SMS to");
		}
		String text = "";
		if (msg instanceof TextMessage && ((TextMessage) msg).getPayloadText() != null)
		{
			text = ((TextMessage) msg).getPayloadText();
		}
		System.out.println("SMS to " + address + ": " + text);
	}

	public void close() throws IOException
	{
	}

	/** The text message handed out by newMessage. */
	private static class Text implements TextMessage
	{
		private final String address;

		private String payload;

		Text(String address)
		{
			this.address = address;
		}

		public String getAddress()
		{
			return address;
		}

		public void setPayloadText(String data)
		{
			payload = data;
		}

		public String getPayloadText()
		{
			return payload;
		}
	}
}
