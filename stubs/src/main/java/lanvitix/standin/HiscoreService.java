// Stand-in for the host's hiscore web service: answers the player search HiscoreClient sends.
package lanvitix.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * GET /?q=QUERY&limit=N (as HiscoreClient sends them) gives {"ok":true,"players":[...]}: the players of the data file (a JSON array of
 * players in the response's shape) whose name, in lower case, contains the query;
 * at most N of them. The data file is read on each request, so a broken file gives HTTP 500.
 */
public final class HiscoreService
{
	public static final int DEFAULT_PORT = 8085;
	private static final String BUNDLED_DATA = "hiscore-players.json";
	private static final Gson GSON = new Gson();

	private HiscoreService()
	{
	}

	/** Usage: HiscoreService [port [dataFile]]; port 8085 and the bundled data file by default. */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		Path dataFile = args.length > 1 ? Path.of(args[1]) : null;
		HttpServer server = start(port, dataFile);
		System.out.println("Hiscore service on http://127.0.0.1:" + server.getAddress().getPort() + "/ ("
			+ (dataFile == null ? "bundled " + BUNDLED_DATA : dataFile.toAbsolutePath()) + ")");
	}

	/**
	 * Serves on 127.0.0.1 (port 0 picks a free one; see getAddress()). A null dataFile means the data file
	 * bundled with the stand-ins. Stop it with server.stop(0).
	 */
	public static HttpServer start(int port, Path dataFile) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange ->
		{
			try (exchange)
			{
				answer(exchange, dataFile);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path dataFile) throws IOException
	{
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		String q = params.get("q").toLowerCase(Locale.ROOT);
		int limit = Integer.parseInt(params.get("limit"));

		JsonArray players;
		try
		{
			players = read(dataFile);
		}
		catch (IOException | RuntimeException ex)
		{
			JsonObject error = new JsonObject();
			error.addProperty("ok", false);
			error.addProperty("error", "player data unavailable");
			send(exchange, 500, error);
			return;
		}

		JsonArray found = new JsonArray();
		for (JsonElement player : players)
		{
			if (found.size() >= limit)
			{
				break;
			}
			if (player.getAsJsonObject().get("username").getAsString().toLowerCase(Locale.ROOT).contains(q))
			{
				found.add(player);
			}
		}
		JsonObject response = new JsonObject();
		response.addProperty("ok", true);
		response.add("players", found);
		send(exchange, 200, response);
	}

	private static JsonArray read(Path dataFile) throws IOException
	{
		InputStream in = dataFile == null
			? HiscoreService.class.getResourceAsStream(BUNDLED_DATA)
			: Files.newInputStream(dataFile);
		if (in == null)
		{
			throw new IOException("no bundled " + BUNDLED_DATA);
		}
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
		{
			return GSON.fromJson(reader, JsonArray.class);
		}
	}

	private static Map<String, String> query(String rawQuery)
	{
		Map<String, String> params = new HashMap<>();
		for (String pair : rawQuery.split("&"))
		{
			String[] parts = pair.split("=", 2);
			params.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException
	{
		byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
