/*
 * Asks a server for its data center list over HTTP and returns each element of the JSON array as a
 * string.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 星空连接器：向星空服务器查询数据中心
 */
public class K3CloudUtil {
	public static List<String> getDataCenterList(String protocol, String ip, String port, String app) {
		List<String> list = new ArrayList<String>();
		String url = (protocol == null ? "http" : protocol) + "://" + ip + ':' + port + '/' + app.replaceAll("^/+|/+$", "") + "/datacenters";
		for (Object dc : (List<?>) Json.toObject(NetUtil.get(url))) {
			list.add(D.s(dc));
		}
		return list;
	}
}
