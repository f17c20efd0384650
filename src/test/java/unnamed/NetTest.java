/*
 * Runs HttpRequest and the login and portrait code against a JDK HttpServer on a loopback port.
 * The server starts once before all tests and stops after them. base holds its root URL, which the
 * handler also uses to build the redirect target. Each test builds Game(1) so that a canvas and a
 * thread exist with the scenario loaded. It then checks the response text, or the notice the
 * canvas holds after a failed request.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class NetTest
{
	/**
	 * Shared by both tests; set in startServer and read by the handler and the tests through base.
	 */
	private static HttpServer server;
	private static String base;

	private static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException
	{
		// With HttpServer a length of 0 means chunked transfer, so the empty 404 and 302 answers
		// go out as an empty chunked body.
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system choose a free port; the real port is read back after start to
		// form base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				String path = exchange.getRequestURI().getPath();
				// Routes: /text gives "hello", /echo returns the posted body, /moved redirects to
				// /text, /big gives 10241 zero bytes, /picture answers only a query naming player,
				// and anything else gets 404.
				if (path.equals("/text"))
					answer(exchange, HttpConnection.HTTP_OK, "hello".getBytes("UTF-8"));
				else if (path.equals("/echo"))
				{
					byte[] body = new byte[Integer.parseInt(exchange.getRequestHeaders().getFirst("Content-Length"))];
					// readFully blocks until every byte that Content-Length announced has arrived,
					// so the echo is the whole body.
					new java.io.DataInputStream(exchange.getRequestBody()).readFully(body);
					answer(exchange, HttpConnection.HTTP_OK, body);
				}
				else if (path.equals("/moved"))
				{
					exchange.getResponseHeaders().add("Location", base + "text");
					answer(exchange, HttpConnection.HTTP_MOVED_TEMP, new byte[0]);
				}
				else if (path.equals("/big"))
					answer(exchange, HttpConnection.HTTP_OK, new byte[10241]);
				else if (path.equals("/picture") && exchange.getRequestURI().getQuery().contains("name=player"))
					answer(exchange, HttpConnection.HTTP_OK, new byte[] { 1, 2, 3 });
				else
					answer(exchange, HttpConnection.HTTP_NOT_FOUND, new byte[0]);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	@Test
	public void requestsAndTheirErrors() throws Exception
	{
		Game game = new Game(1);
		HttpRequest request = new HttpRequest(game.canvas);
		request.send("GET", base + "text");
		assertEquals("hello", request.getText());
		request.sendForm("POST", base + "echo", "a=1&b=2");
		assertEquals("a=1&b=2", request.getText());
		// Only the first 3 of the 4 bytes are sent, so the echo is "a=1" and not "a=1&".
		request.sendBytes("POSTBYTES", base + "echo", new byte[] { 'a', '=', '1', '&' }, 3);
		assertEquals("a=1", request.getText());
		// The 302 is followed to /text, and no notice is set by any of the successful requests so
		// far.
		request.send("GET", base + "moved");
		assertEquals("hello", request.getText());
		assertNull(game.canvas.notice);
		// The notice codes expected here are 13 after a 404, 11 after the 10241-byte body, and 10
		// when no connection opens.
		request.send("GET", base + "nothing");
		assertEquals("联网失败 13", game.canvas.notice);
		request.send("GET", base + "big");
		assertEquals("联网失败 11", game.canvas.notice);
		new HttpRequest(game.canvas).send("GET", "nosuch://127.0.0.1/"); // no connection opens
		assertEquals("联网失败 10", game.canvas.notice);
	}

	@Test
	public void theLoginAndAFetchedPortraitAreKept() throws Exception
	{
		Game game = new Game(1);
		BattleThread t = game.thread;
		t.loginName = "player";
		t.loginPassword = "secret";
		t.saveLogin();
		t.loadPictureRecords();
		game.canvas.server = base;
		game.canvas.fetchPortrait((short)5);
		assertNull(game.canvas.notice);

		// Game.device sets up the device only once per JVM, with record stores in memory, so this
		// second Game reads what the first one saved.
		t = new Game(1).thread;
		t.loadLogin();
		t.loadPictureRecords();
		assertEquals("player", t.loginName);
		assertEquals("secret", t.loginPassword);
		assertTrue(t.loadPicture((short)5));
		assertArrayEquals(new byte[] { 1, 2, 3 }, t.recordData);
		// Id 6 was never fetched, so no picture record exists for it.
		assertFalse(t.loadPicture((short)6));
	}
}
