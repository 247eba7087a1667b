package kd.isc.iscb.platform.core.cache.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 连接配置（isc_database_link）
 */
public class ConnectionConfig {
	/** 连接配置 id 到连接在内存中的属性（如星空的创建人），连接配置修改后清除 */
	private static final Map<Long, ConnectionConfig> PROPERTIES = new ConcurrentHashMap<Long, ConnectionConfig>();
	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	private ConnectionConfig() {
	}

	/** 连接在内存中的属性 */
	public static ConnectionConfig getConnectionConfig(long id) {
		ConnectionConfig cc = PROPERTIES.get(id);
		if (cc == null) {
			cc = new ConnectionConfig();
			ConnectionConfig old = PROPERTIES.putIfAbsent(id, cc);
			cc = old == null ? cc : old;
		}
		return cc;
	}

	/** 连接配置修改了：其在内存中的属性作废 */
	public static void remove(long id) {
		PROPERTIES.remove(id);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	/** 参数在 attr_e1 中的连接配置（通用连接类型） */
	private static final String CUSTOM_PAGE = "@#is_custom_page";

	/** 连接配置；通用连接类型的参数（attr_e1 中的 JSON）中与连接配置同名的，作为其字段值 */
	@SuppressWarnings("unchecked")
	public static DynamicObject getConfig(long id) {
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
		if (cfg == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接配置（%s）不存在。", "ConnectionConfig_0",
					"isc-iscb-platform-formplugin"), id));
		}
		if (CUSTOM_PAGE.equals(cfg.getString("attr5")) && D.s(cfg.get("attr_e1")) != null) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) Json.toObject(cfg.getString("attr_e1"))).entrySet()) {
				if (cfg.containsProperty(e.getKey())) {
					cfg.set(e.getKey(), e.getValue());
				}
			}
		}
		return cfg;
	}

	/** 密码未填写 */
	public static boolean isEmptyPassword(String password) {
		return password == null || password.isEmpty();
	}
}
