/*
 * Follows an integration object's group_id to its isc_data_source record, checks that data
 * source's connection, then returns the connection registered under the data source's dblink_id.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 连接的公共方法
 */
public class ConnectionUtil {

	/** 集成对象所属数据源的系统连接：集成对象 → 数据源（group）→ 连接配置（dblink） */
	public static ConnectionWrapper getConnectionByMeta(DynamicObject meta) {
		long group = D.l(meta.get("group_id"));
		// A group id of 0 means the object has no data source, so the lookup stops here with a
		// message naming the object's full_name.
		if (group == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%s”没有所属的数据源。", "ConnectionUtil_0",
					"isc-iscb-platform-formplugin"), meta.get("full_name")));
		}
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(group, "isc_data_source");
		// The check runs on the loaded data source before the dblink connection is fetched; any
		// exception it throws reaches the caller instead of a connection.
		ConnectionManager.checkConnection(ds);
		return ConnectionManager.getConnection(ds.getLong("dblink_id"));
	}
}
