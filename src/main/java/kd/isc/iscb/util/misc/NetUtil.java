/*
 * Small network helpers: the local address, reading a stream as UTF-8 text, appending query
 * parameters to a URL, and fetching a URL with GET. get reads both error and success bodies
 * through readText, and url encodes every key and value through encode.
 */
package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 网络相关的工具
 */
public class NetUtil {
	/**
	 * 本机地址：系统参数 isc.local.address 优先
	 */
	public static String getLocalAddress() {
		String address = System.getProperty("isc.local.address");
		if (address != null) {
			return address;
		}
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "127.0.0.1";
		}
	}

	public static String readText(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads until read returns no more bytes and decodes once at the end, so a multibyte
			// UTF-8 character split across two buffers still decodes correctly; the caller owns
			// the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/** 地址加上查询参数：URL 编码，没有值的略去；params 可为空 */
	public static String url(String url, Map<String, ?> params) {
		StringBuilder sb = new StringBuilder(url);
		if (params != null) {
			// The first pair starts with '?' unless the URL already has a query; for "x?a=1" it
			// starts with '&'. After any pair is written the separator is '&'.
			char sep = url.indexOf('?') < 0 ? '?' : '&';
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (D.s(e.getValue()) != null) {
					sb.append(sep).append(encode(e.getKey())).append('=').append(encode(D.s(e.getValue())));
					sep = '&';
				}
			}
		}
		return sb.toString();
	}

	/** URL 编码（UTF-8） */
	public static String encode(String s) {
		try {
			// The platform must support UTF-8, so this catch does not run in practice; URLEncoder
			// writes spaces as '+'.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw D.e(e);
		}
	}

	/** GET 一个地址，返回响应文本；不是 200 时抛出带状态码与响应文本的异常 */
	public static String get(String url) {
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setConnectTimeout(10000);
			cn.setReadTimeout(30000);
			// Any status other than 200 fails, including other 2xx codes. The message includes the
			// error body when there is one, otherwise only the URL and the status.
			if (cn.getResponseCode() != 200) {
				String error = cn.getErrorStream() == null ? "" : readText(cn.getErrorStream());
				throw new IscBizException(error.isEmpty() ? String.format("%s：HTTP %d", url, cn.getResponseCode())
						: String.format("HTTP %d：%s（%s）", cn.getResponseCode(), error, url));
			}
			try (InputStream in = cn.getInputStream()) {
				return readText(in);
			}
		} catch (IOException e) {
			throw new IscBizException(String.format("%s：%s", url, e.getMessage()), e);
		}
	}
}
