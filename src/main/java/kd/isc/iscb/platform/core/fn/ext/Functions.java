/*
 * Registers the platform's global script variables and functions with Script. These are NOW,
 * TODAY, ISC_ENV, String.ParseJson, L, HttpAccess and the QueryList SQL query. init must run
 * before scripts use them; it is synchronized and guarded by a flag, so repeated calls do nothing.
 * HttpAccess builds the request body with the form and isForm helpers and decodes the response
 * with read, while ISC_ENV reads the environment-variable table on each evaluation.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.SysVariable;

/**
 * 平台的脚本函数集：注册到脚本的全局函数中
 */
public class Functions {
	/**
	 * Volatile so a completed init is visible to other threads.
	 */
	private static volatile boolean initialized;

	public static synchronized void init() {
		if (initialized) {
			return;
		}
		Script.define(new SysVariable() {
			@Override
			public String name() {
				return "NOW";
			}

			@Override
			public Object eval(ScriptContext ctx) {
				// Evaluated on each reference, so each use gives the current time.
				return new Timestamp(System.currentTimeMillis());
			}
		});
		Script.define(new SysVariable() {
			@Override
			public String name() {
				return "TODAY";
			}

			@Override
			public Object eval(ScriptContext ctx) {
				// Midnight of the current day in the JVM default time zone.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return new Timestamp(c.getTimeInMillis());
			}
		});
		Script.define(new SysVariable() {
			@Override
			public String name() {
				return "ISC_ENV";
			}

			@Override
			public Object eval(ScriptContext ctx) {
				return getEnvVariables();
			}
		});
		Script.define(new NativeFunction() {
			@Override
			public String name() {
				return "String.ParseJson";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Only the first argument is parsed.
				return Json.toObject(D.s(args[0]));
			}
		});
		Script.define(new NativeFunction() {
			@Override
			public String name() {
				return "L";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				return D.l(args[0]);
			}
		});
		Script.define(new NativeFunction() {
			@Override
			public String name() {
				return "HttpAccess";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				return httpAccess(args);
			}
		});
		// SQL 查询：在给出的连接或当前线程的默认连接上
		Script.define(new QueryList());
		// Set last, so if a definition throws, a later init call runs again.
		initialized = true;
	}

	/** 集成云环境变量（固定值选择器所列的 <%ISC_ENV.编码%>）：编码 → 值 */
	private static Map<String, Object> getEnvVariables() {
		// A new connection is taken for each evaluation and closed in the finally block.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			for (DataRow row : DbUtil.executeList(cn, "select fnumber, fvalue from t_isc_evn_variable", Collections.emptyList(),
					Collections.emptyList())) {
				// If numbers repeat, the later row overwrites the earlier one.
				vars.put(D.s(row.get("fnumber")), row.get("fvalue"));
			}
			return vars;
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * HttpAccess(url, method, data, charset, timeout, headers)：发送请求（Map 请求体按 Content-Type 编码为表单或 JSON；
	 * GET、HEAD 的 Map 参数并入查询串），返回 {result: 响应文本, code: 状态码}
	 */
	private static Map<String, Object> httpAccess(Object[] args) {
		String url = D.s(args[0]);
		// Defaults are GET, UTF-8, a 30000 ms timeout and no headers; a headers argument that is
		// not a Map is ignored.
		String method = args.length > 1 && args[1] != null ? D.s(args[1]).toUpperCase() : "GET";
		Object data = args.length > 2 ? args[2] : null;
		String charset = args.length > 3 && args[3] != null ? D.s(args[3]) : "UTF-8";
		int timeout = args.length > 4 && args[4] != null ? D.i(args[4]) : 30000;
		Map<?, ?> headers = args.length > 5 && args[5] instanceof Map ? (Map<?, ?>) args[5] : new HashMap<String, Object>();
		try {
			if (("GET".equals(method) || "HEAD".equals(method)) && data != null) {
				// GET、HEAD 不带请求体（带了 HttpURLConnection 会改发 POST）：Map 参数并入查询串
				if (data instanceof Map && !((Map<?, ?>) data).isEmpty()) {
					// For example, the URL path?x=1 with data {b: 2} becomes path?x=1&b=2.
					url += (url.indexOf('?') < 0 ? "?" : "&") + form((Map<?, ?>) data, charset);
				}
				// Data that is not a Map is dropped as well, so no body is sent.
				data = null;
			}
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setRequestMethod(method);
			cn.setConnectTimeout(timeout);
			// The same timeout applies to both connecting and reading.
			cn.setReadTimeout(timeout);
			for (Map.Entry<?, ?> h : headers.entrySet()) {
				cn.setRequestProperty(D.s(h.getKey()), D.s(h.getValue()));
			}
			if (data != null) {
				// A String body is sent as it is; a form Content-Type gets form encoding, and
				// anything else is sent as JSON.
				String body = data instanceof String ? (String) data : isForm(headers) ? form((Map<?, ?>) data, charset) : Json.toString(data);
				cn.setDoOutput(true);
				try (OutputStream out = cn.getOutputStream()) {
					out.write(body.getBytes(charset));
				}
			}
			int code = cn.getResponseCode();
			// For status 400 and above, the error stream is read; read returns an empty string if
			// that stream is null.
			InputStream in = code >= 400 ? cn.getErrorStream() : cn.getInputStream();
			String text = read(in, charset);
			if (code >= 400) {
				// An error status is thrown as an exception that includes the response text.
				throw new IscBizException(String.format("HTTP %d：%s", code, text));
			}
			Map<String, Object> response = new HashMap<String, Object>();
			response.put("result", text);
			response.put("code", code);
			return response;
		} catch (IOException e) {
			// I/O failures are wrapped with the target URL.
			throw new IscBizException(String.format("访问 %s 失败：%s", url, e.getMessage()), e);
		}
	}

	private static boolean isForm(Map<?, ?> headers) {
		for (Map.Entry<?, ?> h : headers.entrySet()) {
			// The header name is compared without regard to case, and the value only has to
			// contain x-www-form-urlencoded.
			if ("content-type".equalsIgnoreCase(D.s(h.getKey())) && D.s(h.getValue()).contains("x-www-form-urlencoded")) {
				return true;
			}
		}
		return false;
	}

	/** 表单编码：a=1&b=2 */
	private static String form(Map<?, ?> data, String charset) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> e : data.entrySet()) {
			// For example, {a: 1, b: null} becomes a=1&b=: each key and value is URL-encoded in
			// the given charset, and a null value is left empty.
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(D.s(e.getKey()), charset)).append('=')
					.append(e.getValue() == null ? "" : URLEncoder.encode(D.s(e.getValue()), charset));
		}
		return sb.toString();
	}

	private static String read(InputStream in, String charset) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies until read returns zero or -1.
			for (int n; (n = input.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// The collected bytes are decoded with the request charset.
			return new String(out.toByteArray(), charset);
		}
	}
}
