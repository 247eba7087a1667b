/*
 * Keeps one isc_server_instance record per instance id. register marks that record online and
 * stamps the local address, host name, start time and heartbeat time. unregister only clears the
 * online flag. Both methods go through load, which returns the saved record or a new unsaved one
 * keyed by the instance id, so calling unregister first still saves a record, marked offline.
 */
package kd.isc.iscb.platform.core.startjob;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 本节点的服务实例（isc_server_instance）：程序启动时登记为在线（实例标识、地址、启动时间），停止时置为离线；
 * 首页的在线服务器卡片按它计数
 */
public class ServerInstanceUtil {

	public static void register() {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The record may be new or existing; the fields below are overwritten on every start, so a
		// restart resets start_time and heartbeat_time to the same moment.
		DynamicObject instance = load();
		instance.set("ip", NetUtil.getLocalAddress());
		instance.set("host_name", getHostName());
		instance.set("is_online", Boolean.TRUE);
		instance.set("start_time", now);
		instance.set("heartbeat_time", now);
		SaveServiceHelper.save(new DynamicObject[] { instance });
	}

	public static void unregister() {
		DynamicObject instance = load();
		instance.set("is_online", Boolean.FALSE);
		SaveServiceHelper.save(new DynamicObject[] { instance });
	}

	/** 本节点的主机名：实例标识中 @ 之后的部分 */
	public static String getHostName() {
		// Takes what follows the first '@', e.g. "1234@app01" gives "app01"; with no '@', indexOf
		// returns -1 and the whole id is returned.
		return Instance.getInstanceId().substring(Instance.getInstanceId().indexOf('@') + 1);
	}

	private static DynamicObject load() {
		DynamicObject instance = BusinessDataServiceHelper.loadSingle("isc_server_instance",
				new QFilter[] { new QFilter("instance_id", "=", Instance.getInstanceId()) });
		// A null result means this instance has never been saved, so a fresh object carrying only
		// instance_id is built; save then inserts it.
		if (instance == null) {
			instance = BusinessDataServiceHelper.newDynamicObject("isc_server_instance");
			instance.set("instance_id", Instance.getInstanceId());
		}
		return instance;
	}
}
