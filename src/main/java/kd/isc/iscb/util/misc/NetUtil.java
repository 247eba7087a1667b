package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.dt.D;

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
}
