package kd.isc.iscb.platform.core.api.quick;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 请求地址：协议、主机、端口（没有时为 -1）、路径与查询参数
 */
public class UrlItem {
	private String url;

	public UrlItem() {
	}

	public UrlItem(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private URI uri() {
		return URI.create(url.trim().replace(" ", "%20"));
	}

	public String getProtocol() {
		return uri().getScheme();
	}

	public String getIp() {
		return uri().getHost();
	}

	public int getPort() {
		return uri().getPort();
	}

	public String getPath() {
		String path = uri().getRawPath();
		return path == null ? "" : path;
	}

	/** 协议://主机[:端口] */
	public String getUrlPrefix() {
		return getProtocol() + "://" + getIp() + (getPort() < 0 ? "" : ":" + getPort());
	}

	public Map<String, Object> getQueryParamMap() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		String query = uri().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw D.e(e);
		}
	}
}
