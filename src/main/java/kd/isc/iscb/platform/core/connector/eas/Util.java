/*
 * Builds a base URL from protocol, host and port, then issues HTTP GETs through NetUtil to an EAS
 * server's /eas endpoints. One call lists the server's data centers. The other fetches connector
 * info, passing the connection's data center and user as query parameters. save and
 * getEasAccessKey only forward to ConnectorUtil.
 */
package kd.isc.iscb.platform.core.connector.eas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * EAS 连接器：向 EAS 服务器查询数据中心、连接器信息
 */
public class Util {

	public static List<String> getDataCenterList(String protocol, String ip, String port) {
		List<String> list = new ArrayList<String>();
		// The response body must parse to a JSON array, or the cast fails; each element is turned
		// into a string with D.s.
		for (Object dc : (List<?>) Json.toObject(NetUtil.get(url(protocol, ip, port) + "/eas/datacenters"))) {
			list.add(D.s(dc));
		}
		return list;
	}

	/** EAS 上的集成云连接器（sp 包）的构建信息：以连接的数据中心与用户查询，EAS 上没有时由它拒绝 */
	public static String getConnectorInfo(DynamicObject cfg) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("datacenter", cfg.get("data_center"));
		params.put("user", cfg.get("user"));
		// The query-string parameters are added by NetUtil.url; the config's http_protocal,
		// server_ip and server_port build the base.
		return NetUtil.get(NetUtil.url(url(cfg.getString("http_protocal"), cfg.getString("server_ip"), cfg.getString("server_port")) + "/eas/connector", params));
	}

	/** 保存资源（同 ConnectorUtil.save） */
	public static void save(DynamicObject obj) {
		ConnectorUtil.save(obj);
	}

	public static String getEasAccessKey(DynamicObject cfg) {
		return ConnectorUtil.getAccessKey(cfg);
	}

	private static String url(String protocol, String ip, String port) {
		return (protocol == null ? "http" : protocol) + "://" + ip + ':' + port;
	}
}
