package kd.isc.iscb.platform.core.connector;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按连接配置打开连接；记录当前线程所执行的资源是否有方案许可
 */
public class ConnectionManager {
	private static final ThreadLocal<Deque<Boolean>> RES_LICENSES = new ThreadLocal<Deque<Boolean>>() {
		@Override
		protected Deque<Boolean> initialValue() {
			return new ArrayDeque<Boolean>();
		}
	};

	public static ConnectionWrapper getConnection(long linkId) {
		DynamicObject cfg = ConnectionConfig.getConfig(linkId);
		String type = cfg.getString("database_type");
		ConnectionFactory factory = DatabaseType.find(type);
		if (factory == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接类型 %1$s 没有可用的连接器，无法打开连接 %2$s。",
					"ConnectionManager_0", "isc-iscb-platform-formplugin"), type, cfg.getString("number")));
		}
		return factory.create(cfg);
	}

	/** 数据源要有系统连接 */
	public static void checkConnection(DynamicObject ds) {
		if (ds == null || ds.getDynamicObject("dblink") == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据源“%s”没有配置系统连接。", "ConnectionManager_1",
					"isc-iscb-platform-formplugin"), ds == null ? null : ds.getString("name") + '(' + ds.getString("number") + ')'));
		}
	}

	/** 之后打开的连接所服务的资源是否有方案许可 */
	public static void pushResLicense(boolean licensed) {
		RES_LICENSES.get().push(licensed);
	}

	public static void popResLicense() {
		RES_LICENSES.get().poll();
	}
}
