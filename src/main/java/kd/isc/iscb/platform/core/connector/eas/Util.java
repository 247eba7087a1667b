package kd.isc.iscb.platform.core.connector.eas;

import java.util.ArrayList;
import java.util.List;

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
		for (Object dc : (List<?>) Json.toObject(NetUtil.get(url(protocol, ip, port) + "/eas/datacenters"))) {
			list.add(D.s(dc));
		}
		return list;
	}

	/** EAS 上的集成云连接器（sp 包）的构建信息 */
	public static String getConnectorInfo(DynamicObject cfg) {
		return NetUtil.get(url(cfg.getString("http_protocal"), cfg.getString("server_ip"), cfg.getString("server_port")) + "/eas/connector");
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
