package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 连接配置（isc_database_link）
 */
public class ConnectionConfig {

	public static DynamicObject getConfig(long id) {
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
		if (cfg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接配置（%s）不存在。", "ConnectionConfig_0",
					"isc-iscb-platform-formplugin"), id));
		}
		return cfg;
	}

	/** 密码未填写 */
	public static boolean isEmptyPassword(String password) {
		return password == null || password.isEmpty();
	}
}
