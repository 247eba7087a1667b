package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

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
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/** GET 一个地址，返回响应文本；不是 200 时抛出带状态码的异常 */
	public static String get(String url) {
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setConnectTimeout(10000);
			cn.setReadTimeout(30000);
			if (cn.getResponseCode() != 200) {
				throw new IscBizException(String.format("%s：HTTP %d", url, cn.getResponseCode()));
			}
			try (InputStream in = cn.getInputStream()) {
				return readText(in);
			}
		} catch (IOException e) {
			throw new IscBizException(String.format("%s：%s", url, e.getMessage()), e);
		}
	}
}
