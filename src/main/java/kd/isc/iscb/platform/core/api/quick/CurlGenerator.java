package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * HTTP 请求到 curl 命令
 */
public class CurlGenerator {

	public String generate(HttpItem item) {
		StringBuilder sb = new StringBuilder("curl -X ").append(item.getHttpMethod()).append(' ').append(quote(item.getUrlItem().getUrl()));
		for (Map.Entry<String, Object> h : item.getHeaders().entrySet()) {
			sb.append(" \\\n  -H ").append(quote(h.getKey() + ": " + D.s(h.getValue())));
		}
		if (item.getData() != null) {
			sb.append(" \\\n  -d ").append(quote(item.getData()));
		}
		return sb.toString();
	}

	private static String quote(String s) {
		return '\'' + s.replace("'", "'\\''") + '\'';
	}
}
