/*
 * Unit tests for the script engine. The first covers date arithmetic with unit suffixes and #{...}
 * expression templates. The second runs HttpAccess against an HttpServer on loopback, which echoes
 * the request body back when the X-Key header matches and otherwise answers 401 with plain text.
 */
package kd.isc.iscb.platform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.misc.NetUtil;

public class IscScriptTest {

	@Test
	public void datesTakeUnitArithmetic() {
		Calendar today = Calendar.getInstance();
		// Truncated to midnight to match TODAY, so the expected values are exact.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// 12小时 adds 12 × 3600000 = 43200000 ms to today's midnight.
		assertEquals(new Timestamp(today.getTimeInMillis() + 12 * 3600000L), IscScript.compile("TODAY+12小时").eval());
		today.add(Calendar.DATE, -3);
		assertEquals(new Timestamp(today.getTimeInMillis()), IscScript.compile("TODAY-3天").eval());
		// The difference of two timestamps is a long in milliseconds: one hour gives 3600000.
		assertEquals(3600000L, IscScript.compile("var now = NOW;\nnow - (now-1小时)").eval());
		assertEquals(2L, ExprEvaluator.calc("#{a + 1}", null, null, Collections.<String, Object>singletonMap("a", 1)));
		// Each #{...} is evaluated on its own and the text between them is kept, so 1 and 1 + 2
		// give "1 and 3".
		assertEquals("1 and 3", ExprEvaluator.calc("#{1} and #{1 + 2}", null, null, null));
	}

	@Test
	public void httpAccessSendsTheRequestAndParsesTheAnswer() throws Exception {
		// Port 0 binds a free port, which is read back when building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", exchange -> {
			String body = NetUtil.readText(exchange.getRequestBody());
			boolean ok = "secret".equals(exchange.getRequestHeaders().getFirst("X-Key"));
			// The received body is echoed under "sent", so the test can see how the script map was
			// sent.
			byte[] answer = (ok ? "{\"token\": \"t1\", \"sent\": " + body + "}" : "denied").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(ok ? 200 : 401, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			String url = "'http://127.0.0.1:" + server.getAddress().getPort() + "/login'";
			Map<?, ?> result = (Map<?, ?>) IscScript.compile("var r = String.ParseJson(HttpAccess(" + url
					+ ", 'POST', {user: 'u'}, 'UTF-8', null, {'X-Key': 'secret'}).result);\nreturn r;").eval();
			assertEquals("t1", result.get("token"));
			// The script map {user: 'u'} reaches the server and parses back into a map printed as
			// {user=u}.
			assertEquals("{user=u}", String.valueOf(result.get("sent")));
			try {
				IscScript.compile("\nHttpAccess(" + url + ", 'POST', 'x', 'UTF-8', 1000, {})").eval();
				fail();
			} catch (RuntimeException e) {
				assertEquals("脚本第2行：HTTP 401：denied", e.getMessage());
			}
		} finally {
			// Stopped in finally so the port is freed even if an assertion fails.
			server.stop(0);
		}
	}
}
