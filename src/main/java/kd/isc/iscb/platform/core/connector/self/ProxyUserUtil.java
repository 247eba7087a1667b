/*
 * Gives a request context for another user, loading that user's name from bos_user.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 代理用户：以另一用户的身份执行
 */
public class ProxyUserUtil {

	/** 当前上下文换成指定用户（bos_user 的 id）的上下文 */
	public static RequestContext createRequestContext(RequestContext current, String userId) {
		// When the target is the current user, the current context is returned without loading
		// anything.
		if (D.l(userId) == current.getCurrUserId()) {
			return current;
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingle(D.l(userId), "bos_user", "number,name");
		if (user == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("用户（%s）不存在，无法以该用户身份执行。",
					"ProxyUserUtil_0", "isc-iscb-platform-formplugin"), userId));
		}
		// A missing user fails above, so the new context always carries a loaded name.
		return new RequestContext(String.valueOf(D.l(userId)), user.getString("name"));
	}
}
