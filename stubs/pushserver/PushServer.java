/*
 * Replacement for the push server: a small server on the JDK's HTTP server, on loopback, for the
 * paths the push client calls. It keeps per app and device what is posted, answers from it as
 * {"code":0,...} or {"code":1,"message":...} for a request it can't take, and prints each request.
 * Run: java stubs/pushserver/PushServer.java [port, 8730 as in the manifest] [config key=value ...]
 */
package pushserver;

import static java.net.URLDecoder.decode;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A loopback HTTP server answers the push client's API paths and keeps per app and device what
 * each call posts. handle parses the form-encoded body and matches the path against ROUTE, then
 * calls answer, which checks the required fields, stores the value in devices and renders the
 * reply with json. The config map is filled from command-line arguments in main and returned by
 * q/a. Any IllegalArgumentException becomes a 400 reply with code 1.
 */
public class PushServer {

	/**
	 * Group 1 is the route, group 2 the device and group 3 an optional action; "/api/dv/abc/tag"
	 * gives dv, abc and tag.
	 */
	private static final Pattern ROUTE = Pattern
			.compile("/api/(q/a|collect/app|statis|s/read|dv)/([^/]+)(?:/(tag|alias|view|ignore))?");
	/** The config answered to each device. */
	public static final Map<String, String> config = new TreeMap<>();
	/** Per "app/device": what was posted, by name. */
	public static final Map<String, Map<String, Object>> devices = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = 8730;
		// An argument with "=" goes into config; any other argument must parse as the port, and
		// the last such argument wins.
		for (String arg : args) {
			String[] kv = arg.split("=", 2);
			if (kv.length == 2) {
				config.put(kv[0], kv[1]);
			} else {
				port = Integer.parseInt(arg);
			}
		}
		start(port);
		System.out.println("push server on http://127.0.0.1:" + port + " config " + config);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", PushServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, List<String>> params = new LinkedHashMap<>();
		// Pairs without "=" are dropped, and a repeated name collects every value in order, so
		// "tag=a&tag=b" gives tag=[a, b].
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.computeIfAbsent(decode(kv[0], UTF_8), k -> new ArrayList<>()).add(decode(kv[1], UTF_8));
			}
		}
		System.out.println(path + " " + params);
		Matcher m = ROUTE.matcher(path);
		int status = 200;
		String body;
		try {
			// Only dv takes an action suffix, and it needs one: "/api/dv/x" and "/api/q/a/x/tag"
			// are both rejected.
			if (!m.matches() || m.group(1).equals("dv") == (m.group(3) == null)) {
				throw new IllegalArgumentException("no such path");
			}
			body = answer(m.group(3) == null ? m.group(1) : m.group(3), m.group(2), params);
		} catch (IllegalArgumentException e) {
			status = 400;
			body = "{\"code\":1,\"message\":" + json(e.getMessage()) + "}";
		}
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@SuppressWarnings("unchecked")
	private static synchronized String answer(String route, String device, Map<String, List<String>> params) {
		// The app list and read reports carry no app key.
		boolean keyed = !route.equals("collect/app") && !route.equals("s/read");
		// Unkeyed routes share the key "/device", without the app. Even q/a creates an entry here
		// before it returns.
		Map<String, Object> state = devices.computeIfAbsent((keyed ? required(params, "app", true) : "") + "/" + device,
				k -> new HashMap<>());
		Object value;
		switch (route) {
		case "q/a":
			return "{\"code\":0,\"config\":" + json(config) + "}";
		case "tag":
			Set<String> tags = (Set<String>) state.computeIfAbsent("tag", k -> new LinkedHashSet<String>());
			required(params, "tag", true);
			// With off=1 the given tags are removed, and any other value adds them; off must be
			// present and non-empty.
			if ("1".equals(required(params, "off", true))) {
				tags.removeAll(params.get("tag"));
			} else {
				tags.addAll(params.get("tag"));
			}
			value = tags;
			break;
		case "s/read":
			required(params, "msgid", true);
			// Read message ids pile up across calls instead of being replaced.
			value = state.computeIfAbsent(route, k -> new ArrayList<String>());
			((List<String>) value).addAll(params.get("msgid"));
			break;
		case "statis":
			for (String name : new String[] { "operator", "appver", "sdkver", "reconnect", "net" }) {
				required(params, name, true);
			}
			value = params;
			break;
		default: // alias (may be cleared), view, ignore, collect/app
			// Alias may be empty, which stores an empty name. collect/app reads the field "apps"
			// but stores it under "collect/app".
			value = required(params, route.replace("collect/app", "apps"), !route.equals("alias"));
		}
		// Each call replaces the earlier value under the same route.
		state.put(route, value);
		return "{\"code\":0,\"" + route + "\":" + json(value) + "}";
	}

	private static String required(Map<String, List<String>> params, String name, boolean nonEmpty) {
		List<String> values = params.get(name);
		// Only the first value is tested for emptiness, and a field must still be present when
		// nonEmpty is false.
		if (values == null || (nonEmpty && values.get(0).isEmpty())) {
			throw new IllegalArgumentException("missing " + name);
		}
		return values.get(0);
	}

	private static String json(Object value) {
		StringJoiner out;
		if (value instanceof Map) {
			out = new StringJoiner(",", "{", "}");
			((Map<?, ?>) value).forEach((k, v) -> out.add(json(k) + ":" + json(v)));
		} else if (value instanceof Collection) {
			out = new StringJoiner(",", "[", "]");
			((Collection<?>) value).forEach(v -> out.add(json(v)));
		} else {
			// Scalars, numbers included, become quoted strings with backslashes and quotes
			// escaped.
			return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return out.toString();
	}
}
