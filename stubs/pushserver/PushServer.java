/*
 * Replacement for the push server, which can't be had: a small server on the JDK's own HTTP server
 * that listens on loopback only and serves the paths the push client calls. It keeps per app and
 * device what is posted (alias, tags set or removed, custom views, ignore flag, read message ids,
 * app list, basic info), answers each request from that state as JSON {"code":0,...}, answers a
 * request it can't take with HTTP 400 {"code":1,"message":...}, and prints each request.
 *
 * Run: java stubs/pushserver/PushServer.java [port] [key=value ...]
 * The port defaults to 8730 (MPUSH_SERVER in the manifest); each key=value is config that the
 * config query /api/q/a/{device} answers, e.g. mpush_statis_only=1.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {

	public static final int DEFAULT_PORT = 8730;
	private static final Pattern ROUTE = Pattern
			.compile("/api/(q/a|dv|collect/app|statis|s/read)/([^/]+)(?:/(tag|alias|view|ignore))?");

	/** The config answered to each device. */
	public static final Map<String, String> config = new ConcurrentHashMap<>();
	/** Per "app/device": what was posted, by name. */
	public static final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				config.put(arg.substring(0, eq), arg.substring(eq + 1));
			} else {
				port = Integer.parseInt(arg);
			}
		}
		start(port);
		System.out.println("push server on http://127.0.0.1:" + port + " config " + config);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", PushServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, List<String>> params = parse(exchange.getRequestBody());
		System.out.println(exchange.getRequestMethod() + " " + path + " " + params);
		int status = 200;
		String body;
		Matcher m = ROUTE.matcher(path);
		if (!m.matches() || (m.group(1).equals("dv") != (m.group(3) != null))) {
			status = 404;
			body = error("no such path " + path);
		} else {
			try {
				body = answer(m.group(3) != null ? m.group(3) : m.group(1), m.group(2), params);
			} catch (IllegalArgumentException e) {
				status = 400;
				body = error(e.getMessage());
			}
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@SuppressWarnings("unchecked")
	private static String answer(String route, String device, Map<String, List<String>> params) {
		// The app list and read reports carry no app key.
		boolean keyed = !route.equals("collect/app") && !route.equals("s/read");
		String app = keyed ? required(params, "app", true) : "";
		Map<String, Object> state = devices.computeIfAbsent(app + "/" + device,
				k -> new ConcurrentHashMap<>());
		synchronized (state) {
			switch (route) {
			case "q/a":
				return "{\"code\":0,\"config\":" + json(new TreeMap<>(config)) + "}";
			case "tag":
				Set<String> tags = (Set<String>) state.computeIfAbsent("tags", k -> new LinkedHashSet<String>());
				List<String> posted = params.get("tag");
				if (posted == null) {
					throw new IllegalArgumentException("missing tag");
				}
				if ("1".equals(required(params, "off", false))) {
					tags.removeAll(posted);
				} else {
					tags.addAll(posted);
				}
				return "{\"code\":0,\"tags\":" + json(new ArrayList<>(tags)) + "}";
			case "s/read":
				List<String> read = (List<String>) state.computeIfAbsent("read", k -> new ArrayList<String>());
				List<String> ids = params.get("msgid");
				if (ids == null) {
					throw new IllegalArgumentException("missing msgid");
				}
				read.addAll(ids);
				return "{\"code\":0,\"read\":" + json(read) + "}";
			case "collect/app":
				state.put("apps", required(params, "apps", true));
				return "{\"code\":0,\"apps\":" + ((String) state.get("apps")).split(",").length + "}";
			case "statis":
				Map<String, String> info = new LinkedHashMap<>();
				for (String name : new String[] { "operator", "appver", "sdkver", "reconnect", "net" }) {
					info.put(name, required(params, name, true));
				}
				state.put("statis", info);
				return "{\"code\":0,\"statis\":" + json(info) + "}";
			default: // alias, view, ignore
				String value = required(params, route, !route.equals("alias"));
				state.put(route, value);
				return "{\"code\":0,\"" + route + "\":" + json(value) + "}";
			}
		}
	}

	private static String required(Map<String, List<String>> params, String name, boolean nonEmpty) {
		List<String> values = params.get(name);
		if (values == null || (nonEmpty && values.get(0).isEmpty())) {
			throw new IllegalArgumentException("missing " + name);
		}
		return values.get(0);
	}

	private static Map<String, List<String>> parse(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		Map<String, List<String>> params = new LinkedHashMap<>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), k -> new ArrayList<>())
						.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String error(String message) {
		return "{\"code\":1,\"message\":" + json(message) + "}";
	}

	private static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				sb.append(sb.length() == 0 ? "[" : ",").append(json(item));
			}
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		sb.append('"');
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
