// Stand-in for a Kingdee EAS server (another vendor system that cannot be had here): an HTTP server on
// this machine's loopback, port isc.eas.port, that answers its data centres (GET /eas/datacenters: the
// setting isc.eas.datacenters, names separated by commas) and the build of its integration connector
// (GET /eas/connector?datacenter=<dc>&user=<user>, computed from what it holds and has answered); a data
// centre or user (setting isc.eas.users, names separated by commas) it does not hold is refused with
// HTTP 403 and its message. The runner starts it when isc.eas.port is set.
package eas;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EasServer {
	private static HttpServer server;
	private static final String STARTED = new Date().toString();
	private static final AtomicInteger ANSWERS = new AtomicInteger();

	public static synchronized void start() {
		Integer port = Integer.getInteger("isc.eas.port");
		if (server != null || port == null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/eas/datacenters", exchange -> answer(exchange, 200, JSON.toJSONString(names("isc.eas.datacenters"))));
		server.createContext("/eas/connector", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String q = exchange.getRequestURI().getRawQuery();
			for (String pair : q == null ? new String[0] : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String dc = query.get("datacenter"), user = query.get("user");
			if (dc != null && !names("isc.eas.datacenters").contains(dc)) {
				answer(exchange, 403, "数据中心“" + dc + "”不存在。");
			} else if (user != null && !names("isc.eas.users").contains(user)) {
				answer(exchange, 403, "用户“" + user + "”不存在。");
			} else {
				answer(exchange, 200, "EAS integration connector (stand-in) for " + (dc == null ? "" : dc + ", ") + "data centres " + names("isc.eas.datacenters")
						+ ", " + names("isc.eas.users").size() + " users, answer " + ANSWERS.incrementAndGet() + " since " + STARTED);
			}
		});
		server.start();
	}

	private static List<String> names(String setting) {
		String names = System.getProperty(setting, "");
		return names.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(names.split(","));
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
