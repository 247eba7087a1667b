// Stand-in for a Kingdee EAS server (another vendor system that cannot be had here): an HTTP server on
// this machine's loopback, port isc.eas.port, that answers its data centres (GET /eas/datacenters: the
// setting isc.eas.datacenters, names separated by commas) and the build of its integration connector
// (GET /eas/connector). The runner starts it when isc.eas.port is set.
package eas;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EasServer {
	private static HttpServer server;
	private static final String STARTED = new Date().toString();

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
		server.createContext("/eas/datacenters", exchange -> {
			String names = System.getProperty("isc.eas.datacenters", "");
			answer(exchange, JSON.toJSONString(names.isEmpty() ? new String[0] : names.split(",")));
		});
		server.createContext("/eas/connector", exchange -> answer(exchange, "EAS integration connector (stand-in), running since " + STARTED));
		server.start();
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
