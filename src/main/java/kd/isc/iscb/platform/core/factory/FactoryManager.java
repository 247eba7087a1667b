/*
 * Creates and caches one connector object per connection type code. The class is read from the
 * factory_class field of the matching isc_connection_type record. reset empties the cache so the
 * next find rebuilds the connector.
 */
package kd.isc.iscb.platform.core.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 连接类型的连接器：按连接类型编码创建 factory_class 的实例并缓存；连接器的构造参数可以是连接类型
 */
public class FactoryManager {
	/**
	 * Keyed by type code and shared across threads; entries stay until reset.
	 */
	private static final Map<String, Object> FACTORIES = new ConcurrentHashMap<String, Object>();

	/** 连接类型的连接器；类型不存在或没有连接器类时为 null */
	public static Object find(String type) {
		if (D.s(type) == null) {
			return null;
		}
		Object factory = FACTORIES.get(type);
		if (factory == null) {
			// Loads the connection type record by its number.
			DynamicObject ct = BusinessDataServiceHelper.loadSingle("isc_connection_type", new QFilter[] { new QFilter("number", "=", type) });
			String cls = ct == null ? null : D.s(ct.get("factory_class"));
			// A missing record or an empty class name returns null and caches nothing, so the next
			// call queries again.
			if (cls == null) {
				return null;
			}
			try {
				Class<?> c = Class.forName(cls);
				try {
					// A constructor that takes the type record is preferred; the no-argument
					// constructor is the fallback.
					factory = c.getConstructor(DynamicObject.class).newInstance(ct);
				} catch (NoSuchMethodException e) {
					factory = c.newInstance();
				}
			} catch (ReflectiveOperationException e) {
				throw new IscBizException(String.format(ResManager.loadKDString("连接类型 %1$s 的连接器 %2$s 不可用：%3$s",
						"FactoryManager_0", "isc-iscb-platform-formplugin"), type, cls, e), e);
			}
			FACTORIES.put(type, factory);
		}
		return factory;
	}

	/** 连接类型的连接配置表单 */
	public static String getForm(String type) {
		return DatabaseType.getForm(type);
	}

	/** 连接类型变化后重新创建连接器 */
	public static void reset() {
		FACTORIES.clear();
	}
}
