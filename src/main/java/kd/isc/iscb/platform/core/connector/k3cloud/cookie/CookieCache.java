/*
 * Invalidates the login state of one connection configuration: its key is removed from the static
 * map and from ConnectionConfig, and K3WebApiCache is cleared from the whole object.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3WebApiCache;
import kd.isc.iscb.util.dt.D;

/**
 * 星空连接的登录 cookie，按连接配置缓存
 */
public class CookieCache {
	private static final Map<Object, Object> COOKIES = new ConcurrentHashMap<Object, Object>();

	/** 连接配置修改后登录信息失效：星空的登录 cookie，及星空 WebAPI（SDK）连接的登录信息与连接属性 */
	public static void remove(DynamicObject cfg) {
		Object id = cfg.getPkValue();
		// With no primary key, only the K3WebApiCache entry is cleared.
		if (id != null) {
			COOKIES.remove(id);
			ConnectionConfig.remove(D.l(id));
		}
		K3WebApiCache.remove(cfg);
	}
}
