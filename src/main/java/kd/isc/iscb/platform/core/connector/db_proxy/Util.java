/*
 * Passes the database-proxy connection config to ConnectorUtil.getAccessKey and returns that
 * access key unchanged.
 */
package kd.isc.iscb.platform.core.connector.db_proxy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;

/**
 * 数据库代理（及 SAP-RFC 代理）连接器
 */
public class Util {
	public static String getDbProxyAccessKey(DynamicObject cfg) {
		return ConnectorUtil.getAccessKey(cfg);
	}
}
