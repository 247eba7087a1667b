/*
 * Connection wrapper for this connector that answers the $session property itself, with null, and
 * passes every other property lookup to ConnectionWrapper.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class K3SkyConnectionWrapper extends ConnectionWrapper {

	public K3SkyConnectionWrapper(K3CloudWebApiFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	/**
	 * 获取属性值：$session 由本类提供，其余交由父类处理
	 */
	@Override
	public Object get(String property) {
		if ("$session".equals(property)) {
			return getSession();
		} else {
			return super.get(property);
		}
	}

	// 暂不提供会话
	private Object getSession() {
		return null;
	}
}
