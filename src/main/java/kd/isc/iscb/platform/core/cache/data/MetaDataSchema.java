package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成对象（isc_metadata_schema）
 */
public class MetaDataSchema {
	public static DynamicObject get(long id) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(id, "isc_metadata_schema");
		if (meta == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%s）不存在。", "MetaDataSchema_0",
					"isc-iscb-platform-formplugin"), id));
		}
		return meta;
	}
}
