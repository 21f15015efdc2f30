/*
 * Sends a request either to an in-process emulation of the server or as an HTTP POST, and returns
 * the response as a stream. Every response starts with a UTF string kept as the session parameter.
 * postHttp inserts that string into later URLs, and request consumes it before returning the
 * stream. Local mode handles actions named by the "action" parameter and keeps backups and uploads
 * in local records. All of this state sits on one static instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerClient
{

	public static void setLocalMode(boolean localMode)
	{
		useLocalHost = localMode;
	}

	public static String getServerUrl()
	{
		return serverUrl;
	}

	private ServerClient()
	{
	}

	/**
	 * Returns null when no bytes arrive or when the leading session string cannot be read. A
	 * failed read also drops the stored session parameter. A null response leaves the previous
	 * session parameter in place.
	 */
	public static DataInputStream request(String path, byte[] requestData)
	{
		DataInputStream response = null;
		byte[] responseBytes;
		if (useLocalHost)
		{
			responseBytes = instance.dispatchLocal(path, requestData);
		}
		else
		{
			responseBytes = instance.postHttp(path, requestData);
		}
		if (responseBytes != null)
		{
			response = new DataInputStream(new ByteArrayInputStream(responseBytes));
			try
			{
				instance.sessionParam = response.readUTF();
			}
			catch (Exception ex)
			{
				instance.sessionParam = null;
				return null;
			}
		}
		return response;
	}

	/**
	 * Each handled action replies with an empty session string and a success flag, followed by
	 * action-specific data. Actions that read from the body throw when requestData is null; the
	 * catch then turns that into null.
	 */
	private byte[] dispatchLocal(String path, byte[] requestData)
	{
		final RequestParams params = new RequestParams(path);
		final String action = params.getParam("action");
		DataInputStream in = null;
		if (requestData != null)
		{
			in = new DataInputStream(new ByteArrayInputStream(requestData));
		}
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buffer);
		try
		{
			if ("connect".equals(action))
			{
				final String version = params.getParam("ver");
				System.out.println(new StringBuffer("ver: ").append(version).toString());
				out.writeUTF("");
				out.writeBoolean(true);
				out.writeUTF("\u8fde\u63a5\u6d4b\u8bd5\u6210\u529f!");
			}
			else if ("login".equals(action))
			{
				final String accountNum = in.readUTF();
				System.out.println(new StringBuffer("accountNum:").append(accountNum).toString());
				out.writeUTF("");
				out.writeBoolean(true);
			}
			else if ("list".equals(action))
			{
				writeCatalog(params, out);
			}
			else if ("buy".equals(action))
			{
				final String goodsId = params.getParam("goods_id");
				System.out.println(new StringBuffer("goods_id: ").append(goodsId).toString());
				out.writeUTF("");
				out.writeBoolean(true);
				out.writeUTF("\u8d2d\u4e70\u6210\u529f!");
			}
			else if ("register".equals(action))
			{
				final String num = in.readUTF();
				final String verifyCode1 = in.readUTF();
				final String verifyCode2 = in.readUTF();
				System.out.println(new StringBuffer("num:").append(num).append(", verifyCode1:").append(verifyCode1).append(", verifyCode2:").append(verifyCode2).toString());
				out.writeUTF("");
				out.writeBoolean(true);
				out.writeUTF("wx");
			}
			else if ("verify".equals(action))
			{
				final String accountNum = in.readUTF();
				System.out.println(new StringBuffer("accountNum:").append(accountNum).toString());
				out.writeUTF("");
				out.writeBoolean(true);
				out.writeInt(100);
				out.writeInt(100);
			}
			else if ("backup".equals(action))
			{
				writeBackup(in, out);
			}
			else if ("restore".equals(action))
			{
				// The stored backup holds an int length, the data, then a long checksum, the
				// layout writeBackup produces.
				final byte[] record = GameUtils.loadRecord("backup");
				final DataInputStream localIn = new DataInputStream(new ByteArrayInputStream(record));
				final int savedRecordSize = localIn.readInt();
				final byte[] savedRecord = new byte[savedRecordSize];
				localIn.read(savedRecord, 0, savedRecordSize);
				final long checksum = localIn.readLong();
				out.writeUTF("");
				out.writeBoolean(true);
				// Writes a length of the data plus 4, then the data, the low 32 bits of the
				// checksum and a trailing zero int.
				out.writeInt(savedRecordSize + 4);
				out.write(savedRecord);
				out.writeInt((int) checksum);
				out.writeInt(0);
			}
			else if ("upload".equals(action))
			{
				storeUpload(in, out);
			}
			else if ("download".equals(action))
			{
				// Replies with an int, a fixed label and the raw bytes that storeUpload stored.
				final byte[] record = GameUtils.loadRecord("upload");
				out.writeUTF("");
				out.writeBoolean(true);
				out.writeInt(100);
				out.writeUTF("\u5f69\u8679\u57ce\u5821\u5b58\u6863");
				out.write(record);
			}
			else
			{
				// An unknown action gives null, the same as a failed request.
				return null;
			}
			return buffer.toByteArray();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Makes at most two attempts. An attempt succeeds only on HTTP 200 with an octet-stream
	 * Content-Type; anything else closes the connection and retries. A missing Content-Type header
	 * throws, and the catch returns null.
	 */
	private byte[] postHttp(String path, byte[] payload)
	{
		HttpConnection connection = null;
		try
		{
			int markerIndex;
			if (path.startsWith("http://"))
			{
				path = path.substring(7);
			}
			String url;
			if (useLocalHost)
			{
				// In local-host mode the URL keeps the path from its first '/' onward on a fixed
				// host, and the original host goes in the X-Online-Host header.
				url = new StringBuffer("http://10.0.0.172:80").append(path.substring(path.indexOf('/'))).toString();
			}
			else
			{
				url = new StringBuffer("http://").append(path).toString();
			}
			String requestUrl;
			if (sessionParam != null)
			{
				if ((markerIndex = url.indexOf('?')) > 7)
				{
					requestUrl = new StringBuffer(String.valueOf(url.substring(0, markerIndex))).append(sessionParam).append(url.substring(markerIndex)).toString();
				}
				else
				{
					requestUrl = new StringBuffer(String.valueOf(url)).append(sessionParam).toString();
				}
			}
			else
			{
				requestUrl = url;
			}
			int attempt = 0;
			while (attempt < 2)
			{
				connection = (HttpConnection) Connector.open(requestUrl, Connector.READ_WRITE, true);
				if (useLocalHost)
				{
					connection.setRequestProperty("X-Online-Host", path.substring(0, path.indexOf('/')));
				}
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setRequestProperty("Accept", "application/octet-stream");
				connection.setRequestProperty("Proxy-Connection", "close");
				connection.setRequestProperty("Connection", "close");
				final OutputStream requestStream = connection.openOutputStream();
				if (payload != null)
				{
					requestStream.write(payload);
				}
				else
				{
					// A missing payload still sends a one-byte body.
					requestStream.write(new byte[1]);
				}
				requestStream.close();
				if (connection.getResponseCode() == HttpConnection.HTTP_OK)
				{
					if (connection.getHeaderField("Content-Type").startsWith("application/octet-stream"))
					{
						final ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(2048);
						final InputStream responseStream = connection.openInputStream();
						int value;
						while ((value = responseStream.read()) != -1)
						{
							responseBuffer.write(value);
						}
						responseStream.close();
						return responseBuffer.toByteArray();
					}
				}
				connection.close();
				attempt++;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception ex)
			{
			}
		}
		return null;
	}

	/**
	 * "directory" lists every directory as three strings. "goods" lists the entries whose first
	 * column equals directory_id, each as its id and a length-prefixed serialized Item. Any other
	 * mode replies with a false flag.
	 */
	private static void writeCatalog(RequestParams params, DataOutputStream out) throws IOException
	{
		final String mode = params.getParam("mode");
		final String directoryId = params.getParam("directory_id");
		System.out.println(new StringBuffer("mode: ").append(mode).append(", directory_id: ").append(directoryId).toString());
		if (!"directory".equals(mode) && !"goods".equals(mode))
		{
			out.writeUTF("");
			out.writeBoolean(false);
			return;
		}
		out.writeUTF("");
		out.writeBoolean(true);
		int k;
		int count;
		if ("directory".equals(mode))
		{
			final Object[][] catalogData = Assets.getDirectories();
			out.writeInt(catalogData.length);
			for (k = 0; k < catalogData.length; k++)
			{
				out.writeUTF((String) catalogData[k][0]);
				out.writeUTF((String) catalogData[k][1]);
				out.writeUTF((String) catalogData[k][2]);
			}
		}
		else
		{
			if ("goods".equals(mode))
			{
				final Object[][] catalogData = Assets.getGoods();
				// The first pass counts matches so the count can be written before the entries; a
				// null directory_id matches nothing.
				count = 0;
				for (k = 0; k < catalogData.length; k++)
				{
					if (catalogData[k][0].equals(directoryId))
					{
						count++;
					}
				}
				out.writeInt(count);
				for (k = 0; k < catalogData.length; k++)
				{
					if (catalogData[k][0].equals(directoryId))
					{
						out.writeUTF((String) catalogData[k][0]);
						final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						final DataOutputStream localOut = new DataOutputStream(buffer);
						Assets.writeItem(localOut, (Item) catalogData[k][3]);
						final byte[] serialized = buffer.toByteArray();
						out.writeInt(serialized.length);
						out.write(serialized);
					}
				}
			}
		}
	}

	/**
	 * Reads the whole body. The last 8 bytes are taken as the checksum and the rest as data, so a
	 * 108-byte body stores 100 data bytes. A body shorter than 8 bytes makes the offsets negative
	 * and throws.
	 */
	private static void writeBackup(DataInputStream stream, DataOutputStream out) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk;
		int read = 0;
		chunk = new byte[1024];
		while ((read = stream.read(chunk)) > 0)
		{
			buffer.write(chunk, 0, read);
		}
		chunk = buffer.toByteArray();
		final int length = chunk.length;
		final long checksum = GameUtils.bytesToLong(chunk, length - 8, 8);
		System.out.println(checksum);
		final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(bufferStream);
		output.writeInt(length - 8);
		output.write(chunk, 0, length - 8);
		output.writeLong(checksum);
		final byte[] data = bufferStream.toByteArray();
		GameUtils.saveRecord("backup", data, data.length, false);
		out.writeUTF("");
		out.writeBoolean(true);
	}

	/**
	 * The body starts with a UTF label, which is only printed; everything after it is stored raw
	 * under "upload".
	 */
	private static void storeUpload(DataInputStream stream, DataOutputStream out) throws IOException
	{
		final String label = stream.readUTF();
		System.out.println(label);
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int read = 0;
		final byte[] chunk = new byte[1024];
		while ((read = stream.read(chunk)) > 0)
		{
			buffer.write(chunk, 0, read);
		}
		final byte[] data = buffer.toByteArray();
		GameUtils.saveRecord("upload", data, data.length, false);
		out.writeUTF("");
		out.writeBoolean(true);
	}

	private static String serverUrl = "http://127.0.0.1:8090/3gnpc_rc/servlet";

	private static boolean useLocalHost;

	/**
	 * Session string taken from the head of the latest response; null until one arrives or after a
	 * failed read.
	 */
	private String sessionParam;

	private static ServerClient instance;

	static
	{
		useLocalHost = false;
		instance = new ServerClient();
	}

}
