/*
 * Stand-in for the game's own server (the ServiceServlet behind ServerClient's "direct" mode),
 * which cannot be had: a small HTTP server for this machine that answers the actions the game's
 * screens call, in the same reply layout as ServerClient.dispatchLocal. Every reply is an
 * application/octet-stream body that starts with writeUTF(session) (always "") and a success
 * boolean. Uploads and backups are kept in memory for the life of the process.
 *
 * Start: java -cp target/classes server.StandInServer [port]   (port defaults to 8090)
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer implements HttpHandler
{
	/** Path of the servlet; text the client inserts before '?' (its session) is ignored. */
	public static final String SERVLET_PATH = "/3gnpc_rc/servlet/ServiceServlet";

	/** Header string written before the save data on download, as the game expects. */
	private static final String DOWNLOAD_HEADER = "\u5f69\u8679\u57ce\u5821\u5b58\u6863";

	/** Paid count handed out by verify: this stand-in says the player has not paid. */
	private static final int VERIFY_COUNT = 0;

	/** Remaining sync count reported by verify. */
	private static final int SYNCS_LEFT = 3;

	/** Remaining download count reported by download. */
	private static final int DOWNLOADS_LEFT = 3;

	private int accountCounter;

	/** Last backup: the slot record bytes, and the long sent after them. */
	private byte[] backupRecord;

	private long backupValue;

	/** Last upload: the bytes after the label. */
	private byte[] uploadData;

	public static void main(String[] args) throws IOException
	{
		int port = 8090;
		if (args.length > 0)
		{
			port = Integer.parseInt(args[0]);
		}
		start(port);
		System.out.println("StandInServer listening on http://127.0.0.1:" + port + SERVLET_PATH);
	}

	/** Starts a server on the port; the caller may stop it with stop(0). */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext(SERVLET_PATH, new StandInServer());
		http.start();
		return http;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			byte[] body = readAll(exchange.getRequestBody());
			String action = queryParam(exchange.getRequestURI().getRawQuery(), "action");
			byte[] reply = answer(action, body);
			System.out.println("action=" + action + " request " + body.length + " bytes, reply " + reply.length + " bytes");
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		}
		finally
		{
			exchange.close();
		}
	}

	/** Builds the reply for one action. Unknown actions and unreadable bodies give "" + false. */
	synchronized byte[] answer(String action, byte[] body) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeUTF("");
		try
		{
			if ("login".equals(action))
			{
				String member = in.readUTF();
				System.out.println("login member: " + member);
				out.writeBoolean(true);
			}
			else if ("register".equals(action))
			{
				String num = in.readUTF();
				String code1 = in.readUTF();
				String code2 = in.readUTF();
				accountCounter++;
				String token = "m" + accountCounter;
				System.out.println("register " + num + ", " + code1 + ", " + code2 + " -> " + token);
				out.writeBoolean(true);
				out.writeUTF(token);
			}
			else if ("verify".equals(action))
			{
				String token = in.readUTF();
				System.out.println("verify " + token + ": unpaid");
				out.writeBoolean(true);
				out.writeInt(VERIFY_COUNT);
				out.writeInt(SYNCS_LEFT);
			}
			else if ("backup".equals(action))
			{
				if (body.length < 8)
				{
					out.writeBoolean(false);
				}
				else
				{
					int length = body.length - 8;
					byte[] record = new byte[length];
					System.arraycopy(body, 0, record, 0, length);
					in.skipBytes(length);
					backupValue = in.readLong();
					backupRecord = record;
					out.writeBoolean(true);
				}
			}
			else if ("restore".equals(action))
			{
				if (backupRecord == null)
				{
					out.writeBoolean(false);
				}
				else
				{
					out.writeBoolean(true);
					// The +4 counts the int written right after the record.
					out.writeInt(backupRecord.length + 4);
					out.write(backupRecord);
					out.writeInt((int) backupValue);
					// No goods entries.
					out.writeInt(0);
				}
			}
			else if ("upload".equals(action))
			{
				String label = in.readUTF();
				System.out.println("upload label: " + label);
				uploadData = readAll(in);
				out.writeBoolean(true);
			}
			else if ("download".equals(action))
			{
				if (uploadData == null)
				{
					out.writeBoolean(false);
				}
				else
				{
					out.writeBoolean(true);
					out.writeInt(DOWNLOADS_LEFT);
					out.writeUTF(DOWNLOAD_HEADER);
					out.write(uploadData);
				}
			}
			else
			{
				out.writeBoolean(false);
			}
		}
		catch (IOException ex)
		{
			// A body too short for the action: start again with a plain failure reply.
			buffer.reset();
			out.writeUTF("");
			out.writeBoolean(false);
		}
		out.flush();
		return buffer.toByteArray();
	}

	private static String queryParam(String query, String name) throws UnsupportedEncodingException
	{
		if (query == null)
		{
			return null;
		}
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			if (eq > 0 && name.equals(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8")))
			{
				return URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int read;
		while ((read = in.read(chunk)) > 0)
		{
			buffer.write(chunk, 0, read);
		}
		return buffer.toByteArray();
	}
}
