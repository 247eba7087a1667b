package kd.isc.iscb.platform.core.solution;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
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
		StringBuilder url = new StringBuilder(System.getProperty("isc.market.url", "http://127.0.0.1:8091")).append('/').append(api);
		if (params != null) {
			char sep = api.indexOf('?') < 0 ? '?' : '&';
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (D.s(e.getValue()) != null) {
					url.append(sep).append(encode(e.getKey())).append('=').append(encode(D.s(e.getValue())));
					sep = '&';
				}
			}
		}
		return url.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw D.e(e);
		}
	}
}
