/*
 * Runs one blocking HTTP exchange for a GameCanvas on the calling thread. Each send method stores
 * the url, the upper-cased method and any body, resets the shared control flag, then calls run
 * directly. run opens the connection, either straight to the url or through the gateway, writes a
 * POST body, follows a 302 as a new GET, and reads the reply into response for getText to decode.
 * Failures reach canvas.onRequestError through fail with a status code. Because control is static,
 * cancel and pausing act on a read in progress in any instance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable
{
	public GameCanvas canvas;
	public OutputStream output;
	public InputStream input;
	public HttpConnection connection;
	public String redirectUrl = null;
	public boolean redirecting = false;
	public static byte proxyMode = HttpRequest.PROXY_NONE;
	/**
	 * The gateway that PROXY_GATEWAY goes through. The MIDlet's Evsaria-Gateway property points it
	 * elsewhere (GameCanvas).
	 */
	public static String gateway = "http://10.0.0.172:80/";
	public String url;
	public String encoding;
	public String method;
	public int bodyLength;
	public int bufferSize;
	public byte[] response;
	public byte state;
	/**
	 * Volatile so that a change made by another thread is seen by the polling loops in readStream.
	 */
	public static volatile byte control;
	private String formData = null;
	private byte[] bodyBytes = null;
	public boolean firstAttempt = true;
	
	public HttpRequest(GameCanvas cv)
	{
		encoding = "utf-8";
		// This is the chunk size readStream reads into, not a limit on the reply.
		bufferSize = 50 * 1024;
		state = HTTP_READY;
		control = FLAG_RUN;
		canvas = cv;
	}

	public final void send(String Method, String Url)
	{
		url = Url;
		method = Method.toUpperCase();
		control = FLAG_RUN;
		state = HTTP_RUNNING;
		firstAttempt = true;
		run();
	}
	
	public final void sendForm(String Method, String Url, String FormData)
	{
		url = Url;
		method = Method.toUpperCase();
		formData = FormData;
		control = FLAG_RUN;
		state = HTTP_RUNNING;
		firstAttempt = true;
		run();
	}
	
	/**
	 * The bytes are written only when Method upper-cases to POSTBYTES, and then only the first
	 * bodyLength of them.
	 */
	public final void sendBytes(String Method, String Url, byte[] bodyBytes, int bodyLength)
	{
		url = Url;
		method = Method.toUpperCase();
		this.bodyBytes = bodyBytes;
		control = FLAG_RUN;
		state = HTTP_RUNNING;
		firstAttempt = true;
		this.bodyLength = bodyLength;
		run();
	}

	/**
	 * readStream notices this only after its next chunk arrives, and that chunk is discarded.
	 */
	public static final void cancel()
	{
		control = FLAG_STOP;
	}
	
	public static final void logException(Exception e)
	{
		e.toString();
	}

	public final void run()
	{
		try
		{
			if (proxyMode == PROXY_GATEWAY)
			{
				// go through the gateway and pass the real host in X-Online-Host
				connection = (HttpConnection)Connector.open(gateway + pathOf(url), Connector.READ_WRITE, true);
				connection.setRequestProperty("X-Online-Host", hostOf(url));
				connection.setRequestProperty("Accept", "*/*");
				connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			}
			else
				connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
			
			canvas.showInfo("Url:" + url);
			canvas.showInfo("Method:" + method);
			
			if ("POST".equals(method))
			{
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("User-Agent", "Mozilla/4.0");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Content-Length counts encoded bytes, not chars: a form of one character that
				// UTF-8 stores in two bytes sends a length of 2.
				byte[] body = formData.getBytes(encoding);
				connection.setRequestProperty("Content-Length", Integer.toString(body.length));
				output = connection.openOutputStream();
				output.write(body);
				output.close();
				output = null;
			}
			else if ("POSTBYTES".equals(method))
			{
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("User-Agent", "Mozilla/4.0");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length", Integer.toString(bodyLength));
				output = connection.openOutputStream();
				output.write(bodyBytes, 0, bodyLength);
				output.close();
				output = null;
			}

			// Sends the request and blocks for the status; a 302 closes this connection and leaves
			// the follow-up to send after the try.
			int responseCode = connection.getResponseCode();

			if (responseCode == HttpConnection.HTTP_MOVED_TEMP)
			{
				redirectUrl = connection.getHeaderField("Location");
				connection.close();
				redirecting = true;
			}
			else if (responseCode != HttpConnection.HTTP_OK)
			{
				// Any status other than 200 or 302 ends the request here.
				connection.close();
				fail(HTTP_STATUS_RESPONSE_FAILED);
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			// Retries once with firstAttempt cleared, so a second exception reports CONNECT_FAILED
			// instead of retrying again.
			if (firstAttempt)
			{
				firstAttempt = false;
				run();
			}
			else
			{
				fail(HTTP_STATUS_CONNECT_FAILED);
			}
			logException(e);
			return;
		}

		// A 302 is followed as a fresh GET. Because send resets firstAttempt, each hop gets its
		// own retry.
		if (redirecting)
		{
			// Cleared before send, because the run that send starts may set it again for the next
			// hop.
			redirecting = false;
			send("get", redirectUrl);
			return;
		}

		try
		{
			input = connection.openInputStream();
			connection.getType();
			// getLength gives -1 when the length is unknown, which passes the check below, so such
			// replies are read to their end.
			bodyLength = (int)connection.getLength();
			
			if (bodyLength > 10240)
				fail(HTTP_STATUS_DATA_OVERFLOW);
			else
				readStream(input);
			
			input.close();
			input = null;
		}
		catch (Exception e)
		{
			try
			{
				if (input != null)
					input.close();
				connection.close();
			}
			catch (Exception e1)
			{
			}
			input = null;
			fail(HTTP_STATUS_RECEIVE_FAILED);
			return;
		}

		try
		{
			connection.close();
		}
		catch (Exception e)
		{
			fail(HTTP_STATUS_CLOSE_FAILED);
			return;
		}
		// Also reached after an overflow or a stop, so READY alone does not mean response holds
		// the whole reply.
		state = HTTP_READY;
	}

	public final String getText()
	{
		try
		{
			return new String(response, encoding);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private final void readStream(InputStream is) throws IOException
	{
		// Each chunk is appended by copying response into a new array one chunk longer: after
		// chunks of 3 and 5 bytes it holds 8.
		byte[] buffer = new byte[bufferSize];
		int readLen;
		response = new byte[0];
		
		// Ends when read returns 0 or -1; a stop ends it early, keeping the bytes received so far.
		while ((readLen = is.read(buffer)) > 0)
		{
			if (control == FLAG_PAUSE)
			{
				state = HTTP_PAUSED;
				while (control == FLAG_PAUSE)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					}
				}
			}
			if (control == FLAG_STOP)
			{
				state = HTTP_READY;
				return;
			}
			
			int originalLen = response.length;
			byte[] tmp = new byte[originalLen + readLen];
			System.arraycopy(response, 0, tmp, 0, originalLen);
			System.arraycopy(buffer, 0, tmp, originalLen, readLen);
			response = tmp;
		}
	}

	private static final String pathOf(String url)
	{
		// The search starts at index 8 to get past the seven-character scheme prefix: if the first
		// slash after it is at 12, hostOf returns chars 7 to 11 and pathOf everything from 13.
		// With no slash, the path is empty and the host is the rest.
		int slash = url.indexOf("/", 8);
		return slash < 0 ? "" : url.substring(slash + 1);
	}

	private static final String hostOf(String url)
	{
		int slash = url.indexOf("/", 8);
		return url.substring(7, slash < 0 ? url.length() : slash);
	}

	/**
	 * cancel sets the shared flag to stop, so a read in any other instance also stops until a send
	 * resets it.
	 */
	private final void fail(byte code)
	{
		cancel();
		canvas.onRequestError(code);
		state = HTTP_READY;
	}
	
	public static final byte PROXY_NONE = 0;
	public static final byte PROXY_GATEWAY = 1;
	
	public static final byte HTTP_READY = 0;
	public static final byte HTTP_RUNNING = 1;
	public static final byte HTTP_PAUSED = 2;
	public static final byte HTTP_STATUS_RESPONSE_FAILED = 13;
	public static final byte HTTP_STATUS_CONNECT_FAILED = 10;
	public static final byte HTTP_STATUS_DATA_OVERFLOW = 11;
	public static final byte HTTP_STATUS_CLOSE_FAILED = 12;
	public static final byte HTTP_STATUS_RECEIVE_FAILED = 14;
	
	public static final byte FLAG_RUN = -1;
	public static final byte FLAG_PAUSE = 2;
	public static final byte FLAG_STOP = 0;
}
