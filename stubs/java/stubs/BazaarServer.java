/*
 * Stand-in for the web service and its hosts, which can't be reached from here: bazaar.example
 * (JSON pages, ratings, previews), downloads.example (full tunes), thumbs.example (thumbnails)
 * and yap.li (artwork). One HTTP server on 127.0.0.1 port 80 answers for all four; stubs/hosts,
 * given to the JVM as jdk.net.hosts.file, points the names at it. Tunes come from
 * stubs/data/tunes.json, every other file is served from stubs/data by the last part of its path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BazaarServer {
	static final int PAGE_SIZE = 15;

	private final File dataDir;
	private final Map<String, JSONObject> tunes = new HashMap<String, JSONObject>();
	private final List<JSONObject> order = new ArrayList<JSONObject>();
	private final Map<String, float[]> ratingsGiven = new HashMap<String, float[]>();
	private final HttpServer server;

	public BazaarServer(File dataDir) throws IOException, JSONException {
		this.dataDir = dataDir;
		JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "tunes.json").toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < all.length(); i++) {
			JSONObject tune = all.getJSONObject(i);
			tunes.put(tune.getString("md5"), tune);
			order.add(tune);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/bazaar/fetch_v2.1.py")) {
				send(exchange, 200, "application/json", page(query).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/bazaar/submit_rating.py")) {
				boolean known = rate(query.get("md5"), Float.parseFloat(query.get("rating")));
				send(exchange, known ? 200 : 404, "text/plain", (known ? "OK" : "Unknown tune").getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(dataDir, path.substring(path.lastIndexOf('/') + 1));
				if (file.isFile() && !file.getName().equals("tunes.json")) {
					send(exchange, 200, path.endsWith(".png") ? "image/png" : "audio/mp4", Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (RuntimeException | JSONException e) {
			send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The tunes whose tags hold one of the asked tags (no tags: all), sorted by the order field in
	 * the asked direction, PAGE_SIZE of them from offset.
	 */
	private synchronized JSONArray page(Map<String, String> query) throws JSONException {
		final String field = "rating".equals(query.get("order")) ? "rating" : "timestamp";
		final boolean ascending = "asc".equals(query.get("direction"));
		String tagQuery = query.containsKey("tags") ? query.get("tags") : "";
		List<String> asked = tagQuery.isEmpty() ? null : Arrays.asList(tagQuery.split(","));

		List<JSONObject> matches = new ArrayList<JSONObject>();
		for (JSONObject tune : order) {
			if (asked == null || !Collections.disjoint(asked, Arrays.asList(tune.getString("tags").split(","))))
				matches.add(tune);
		}
		Comparator<JSONObject> byField = Comparator.comparingDouble(tune -> tune.optDouble(field));
		matches.sort(ascending ? byField : byField.reversed());

		int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
		JSONArray result = new JSONArray();
		for (int i = offset; i < matches.size() && i < offset + PAGE_SIZE; i++)
			result.put(matches.get(i));
		return result;
	}

	/**
	 * A tune's rating becomes the mean of the ratings given to it here.
	 */
	private synchronized boolean rate(String md5, float rating) throws JSONException {
		JSONObject tune = tunes.get(md5);
		if (tune == null)
			return false;
		float[] sumAndCount = ratingsGiven.computeIfAbsent(md5, key -> new float[2]);
		sumAndCount[0] += rating;
		sumAndCount[1]++;
		tune.put("rating", sumAndCount[0] / sumAndCount[1]);
		return true;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Runs the server alone until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		new BazaarServer(new File(args.length > 0 ? args[0] : "stubs/data"));
		System.out.println("Serving stubs/data on 127.0.0.1:80");
	}
}
