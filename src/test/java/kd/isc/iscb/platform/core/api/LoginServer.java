package kd.isc.iscb.platform.core.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * A web server on loopback for the web-API tests and runs: POST /login with {user, password}
 * (JSON or form) answers {token, expires_in} for user isc / password secret, else 401; GET and
 * POST /orders need the header Authorization: Bearer <token> (else 401) and answer the orders, or
 * echo the posted order with an id. Run by hand: java ... LoginServer <port>.
 */
public class LoginServer {
	/**
	 * Static, so shared by every server started in this JVM. A token stays valid until the JVM
	 * ends; expires_in is only reported.
	 */
	private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/login", ex -> {
			Map<String, Object> in = Util.getDataMap(NetUtil.readText(ex.getRequestBody()));
			if ("isc".equals(in.get("user")) && "secret".equals(in.get("password"))) {
				String token = UUID.randomUUID().toString();
				TOKENS.add(token);
				answer(ex, 200, "{\"token\": \"" + token + "\", \"expires_in\": 900}");
			} else {
				answer(ex, 401, "{\"error\": \"invalid user or password\"}");
			}
		});
		server.createContext("/orders", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// The token is the header with "Bearer " removed; a missing header is refused before
			// any lookup.
			if (auth == null || !TOKENS.contains(auth.replace("Bearer ", ""))) {
				answer(ex, 401, "{\"error\": \"not logged in\"}");
			} else if ("POST".equals(ex.getRequestMethod())) {
				Map<String, Object> order = Util.getDataMap(NetUtil.readText(ex.getRequestBody()));
				// Every posted order gets the same id, 1001.
				order.put("id", 1001);
				answer(ex, 200, JSON.toJSONString(order));
			} else {
				String query = ex.getRequestURI().getRawQuery();
				// The raw query is echoed as a JSON string, or as null when the URL has none.
				answer(ex, 200, "{\"query\": " + JSON.toJSONString(query) + ", \"orders\": [{\"no\": \"SO-1\", \"qty\": 2}, {\"no\": \"SO-2\", \"qty\": 5}]}");
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange ex, int code, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		// The length is that of the UTF-8 bytes, not of the characters.
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		// start returns at once; the server's threads keep the process alive after main ends.
		start(Integer.parseInt(args[0]));
		System.out.println("login server on 127.0.0.1:" + args[0]);
	}
}
