// A stand-in for the game's server, which cannot be had: it answers the portrait request
// GET /picture?id=N&name=NAME&password=PASSWORD with a blank placeholder PNG when the login is the
// one it was started with, and 403 for any other login. A request through the gateway form (the
// path on the gateway, the real host in X-Online-Host) is served the same.
// Start: java stubs/PortraitServer.java [port [name [password]]]   (defaults 8765 player secret)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class PortraitServer
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String name = args.length > 1 ? args[1] : "player";
		String password = args.length > 2 ? args[2] : "secret";
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/picture", exchange -> {
			Map<String, String> query = query(exchange);
			boolean known = name.equals(query.get("name")) && password.equals(query.get("password"))
					&& query.getOrDefault("id", "").matches("\\d+");
			System.out.println(exchange.getRequestURI() + " host " + exchange.getRequestHeaders().getFirst("X-Online-Host")
					+ (known ? " served" : " refused"));
			answer(exchange, known ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_FORBIDDEN, known ? png.toByteArray() : new byte[0]);
		});
		server.start();
		System.out.println("portrait stand-in on port " + port);
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int at = pair.indexOf('=');
			if (at > 0)
				values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
