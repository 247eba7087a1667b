package kd.isc.iscb.platform.core.api.webapi;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.api.ApiInvokeStat;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.webapi.SessionCache;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 一个 WebAPI（isc_apic_webapi）：其调用脚本与调用。调用脚本中 $connection 是连接配置的参数，$session 是连接的会话，
 * 未设置值的请求体、请求头、URL 参数取自调用时给出的 body、head、queryParam；调用记入 API 日志与 API 调用统计
 */
public class WebApi {
	private static final EncodeFunction ENCODE = new EncodeFunction();
	private final DynamicObject api;

	public WebApi(DynamicObject api) {
		this.api = api;
	}

	public String getInvokeScript() {
		StringBuilder sb = new StringBuilder("var url = $connection.http_protocal + '://' + $connection.server_ip + ':' + $connection.server_port + ");
		sb.append(JSON.toJSONString(D.s(api.get("url_path")) == null ? "" : api.getString("url_path")));
		DynamicObjectCollection params = api.getDynamicObjectCollection("web_url_params");
		sb.append(params.isEmpty() ? ";" : ";\nvar sep = '?';");
		for (DynamicObject p : params) {
			String name = p.getString("url_param_name");
			String value = expr(p.get("url_param_value"), "queryParam", name);
			// 常量在此编码（同登录脚本的生成）；取调用参数或会话、连接的在调用时编码，没有值的参数不发
			if (value.equals(JSON.toJSONString(p.getString("url_param_value")))) {
				sb.append("\nurl = url + sep + ").append(JSON.toJSONString(encode(name) + '=' + encode(p.getString("url_param_value")))).append(";\nsep = '&';");
			} else {
				sb.append("\nif (").append(value).append(" != null) {\n  url = url + sep + ").append(JSON.toJSONString(encode(name) + '='))
						.append(" + encode(").append(value).append(", \"URL\");\n  sep = '&';\n}");
			}
		}
		sb.append("\nvar header = {");
		int n = 0;
		for (DynamicObject h : api.getDynamicObjectCollection("web_req_header")) {
			String name = h.getString("req_h_param_name");
			sb.append(n++ == 0 ? "\n  " : ",\n  ").append(JSON.toJSONString(name)).append(": ").append(expr(h.get("req_h_param_value"), "head", name));
		}
		sb.append("\n};\nvar data = {");
		DynamicObjectCollection body = api.getDynamicObjectCollection("web_req_body");
		Map<String, Object> example = new WebReqBody(body).getExampleParamMap();
		n = 0;
		for (DynamicObject b : body) {
			if (b.getLong("pid") == 0) {
				String name = b.getString("req_b_param_name");
				Object value = D.s(b.get("req_b_param_value")) == null && !example.containsKey(name) ? null : example.get(name);
				sb.append(n++ == 0 ? "\n  " : ",\n  ").append(JSON.toJSONString(name)).append(": ")
						.append(value != null && !(value instanceof String) ? literal(value) : expr(b.get("req_b_param_value"), "body", name));
			}
		}
		sb.append("\n};\nvar result = HttpAccess(url, ").append(JSON.toJSONString(D.s(api.get("method")) == null ? "GET" : api.getString("method")))
				.append(", data, \"UTF-8\", null, header).result;\n");
		sb.append(api.getDynamicObjectCollection("web_resp_body").isEmpty() ? "return result;\n" : "return String.ParseJson(result);\n");
		return sb.toString();
	}

	/** 参数值的表达式：用到 $session、$connection 的是表达式（如 "Bearer " + $session.token），空值取调用参数，其余是文本 */
	private static String expr(Object value, String args, String name) {
		String s = D.s(value);
		if (s == null || s.isEmpty()) {
			return args + '[' + JSON.toJSONString(name) + ']';
		} else if (isExpression(s)) {
			return s;
		}
		return JSON.toJSONString(s);
	}

	/** 结构、数组行的值写成脚本的字面量：其下各层的会话、连接表达式在调用时求值，其余同 JSON（空值的属性不发） */
	private static String literal(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (e.getValue() != null) {
					sb.append(sb.length() == 0 ? "{" : ",").append(JSON.toJSONString(e.getKey())).append(':').append(literal(e.getValue()));
				}
			}
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		} else if (value instanceof List) {
			for (Object item : (List<?>) value) {
				sb.append(sb.length() == 0 ? "[" : ",").append(literal(item));
			}
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		return value instanceof String && isExpression((String) value) ? (String) value : JSON.toJSONString(value);
	}

	/** 用到 $session、$connection 的值是调用时求值的表达式 */
	static boolean isExpression(String s) {
		return s.contains("$session") || s.contains("$connection");
	}

	/** URL 编码，含 % 的视为已编码 */
	private static String encode(String s) {
		return s.contains("%") ? s : NetUtil.encode(s);
	}

	/** 按各参数的值（示例）得到的请求 */
	public HttpItem generateHttpItemByExampleData() {
		HttpItem item = new HttpItem();
		StringBuilder url = new StringBuilder(D.s(api.get("url_prefix")) + D.s(api.get("url_path")));
		char sep = '?';
		for (DynamicObject p : api.getDynamicObjectCollection("web_url_params")) {
			url.append(sep).append(p.getString("url_param_name")).append('=').append(D.s(p.get("url_param_value")) == null ? "" : p.getString("url_param_value"));
			sep = '&';
		}
		item.setUrlItem(new UrlItem(url.toString()));
		item.setHttpMethod(D.s(api.get("method")) == null ? "GET" : api.getString("method"));
		for (DynamicObject h : api.getDynamicObjectCollection("web_req_header")) {
			item.getHeaders().put(h.getString("req_h_param_name"), h.get("req_h_param_value"));
		}
		Map<String, Object> data = new WebReqBody(api.getDynamicObjectCollection("web_req_body")).getExampleParamMap();
		item.setData(data.isEmpty() ? null : Json.toString(data, true));
		return item;
	}

	/**
	 * 在其数据源的连接上调用；每次调用记入 API 日志（isc_apic_log）：入参摘要脚本（in_digest，可用 body、head、queryParam）
	 * 与出参摘要脚本（out_digest，另可用 result）的结果，没有脚本时为参数与响应
	 */
	public Object invoke(Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("body", body == null ? new HashMap<String, Object>() : body);
		args.put("head", head == null ? new HashMap<String, Object>() : head);
		args.put("queryParam", queryParam == null ? new HashMap<String, Object>() : queryParam);
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
		log.set("start_time", new Timestamp(System.currentTimeMillis()));
		try {
			log.set("request_tag", digest("in_digest", args, args));
			Object result = call(args);
			args.put("result", result);
			log.set("response_tag", digest("out_digest", args, result));
			log.set("state", "S");
			return result;
		} catch (RuntimeException e) {
			log.set("state", "F");
			log.set("error_tag", StringUtil.getCascadeMessage(e));
			throw e;
		} finally {
			log.set("number", String.valueOf(IDService.get().genLongId()));
			log.set("api_type", "isc_apic_webapi");
			log.set("api_number", api.getString("number"));
			log.set("api_name", api.getString("name"));
			log.set("end_time", new Timestamp(System.currentTimeMillis()));
			SaveServiceHelper.save(new DynamicObject[] { log });
			ApiInvokeStat.record("isc_apic_webapi", api.getString("number"), api.getString("name"), "F".equals(log.get("state")), D.t(log.get("end_time")));
		}
	}

	private Object call(Map<String, Object> args) {
		long link = DataSource.get(api.getLong("group_id")).getDbLink();
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
			WebApiConnectionFactory factory = (WebApiConnectionFactory) cn.getFactory();
			Map<String, Object> ctx = new HashMap<String, Object>(factory.getExtensions());
			ctx.put("$connection", SessionCache.getParams(cn.getConfig()));
			ctx.put("$session", SessionCache.getLoginInfo(cn.getConfig(), factory.getLoginScript(), factory.getExtensions()));
			ctx.put("encode", ENCODE);
			ctx.putAll(args);
			String script = D.s(api.get("invoke_script_tag"));
			return IscScript.compile(script == null ? getInvokeScript() : script).eval(ctx);
		}
	}

	/** 摘要脚本的结果，没有脚本时为其值本身 */
	private String digest(String field, Map<String, Object> ctx, Object value) {
		String script = D.s(api.get(field));
		Object digest = script == null || script.trim().isEmpty() ? value : IscScript.compile(script).eval(ctx);
		return digest == null || digest instanceof String ? (String) digest : Json.toString(digest);
	}
}
