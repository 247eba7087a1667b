package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按 id 从缓存取业务数据
 */
public class DynamicObjectCacheProxy {
	public static DynamicObject getById(Object id, String entity) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据（%1$s：%2$s）不存在。", "DynamicObjectCacheProxy_0",
					"isc-iscb-platform-formplugin"), entity, id));
		}
		return obj;
	}
}
