/*
 * Returns the access key for a remote cloud connection config by delegating to
 * ConnectorUtil.getAccessKey.
 */
package kd.isc.iscb.platform.core.connector.ierp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;

/**
 * 远端苍穹连接器
 */
public class IerpUtil {
	public static String getIerpAccessKey(DynamicObject cfg) {
		return ConnectorUtil.getAccessKey(cfg);
	}
}
