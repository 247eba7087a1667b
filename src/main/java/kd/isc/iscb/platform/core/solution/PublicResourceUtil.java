/*
 * Fetches JSON from the market service by GET and casts the parsed result to a list or a map; both
 * methods build the address the same way.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 方案市场（开发者门户的公共资源）的接口：地址是系统参数 isc.market.url
 */
public class PublicResourceUtil {

	/** GET 市场的接口 api，返回其 JSON 列表；params 为另加的查询参数，可为空 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> params) {
		return (List<Map<String, Object>>) Json.toObject(NetUtil.get(url(api, params)));
	}

	/** GET 市场的接口 api，返回其 JSON 对象；params 为另加的查询参数，可为空 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> queryDataByGet(String api, Map<String, Object> params) {
		return (Map<String, Object>) Json.toObject(NetUtil.get(url(api, params)));
	}

	private static String url(String api, Map<String, Object> params) {
		// The base address comes from the system property isc.market.url, with a built-in default;
		// api is appended after '/' and params go to NetUtil.url.
		return NetUtil.url(System.getProperty("isc.market.url", "http://127.0.0.1:8091") + '/' + api, params);
	}
}
