package kd.isc.iscb.platform.core.solution;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 方案市场的接口：地址是系统参数 isc.market.url
 */
public class PublicResourceUtil {

	/** GET 市场的接口 api，返回其 JSON 列表；params 为查询参数（目前的调用都没有） */
	@SuppressWarnings("unchecked")
	public static List<Object> queryListByGet(String api, Map<String, Object> params) {
		return (List<Object>) Json.toObject(NetUtil.get(System.getProperty("isc.market.url", "http://127.0.0.1:8091") + '/' + api));
	}
}
