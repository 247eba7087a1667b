package kd.isc.iscb.platform.core.cache.data;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

/**
 * 集成方案（isc_data_copy）的缓存：方案保存后（修改时间变了）重新加载
 */
public class DataCopySchema {
	private static final String ENTITY = "isc_data_copy";
	private static final Map<Long, Pair<Date, DynamicObject>> CACHE = new ReadLockFreeMap<Long, Pair<Date, DynamicObject>>();

	public static DynamicObject get(long id) {
		DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,modifytime", new QFilter[] { new QFilter("id", "=", id) });
		if (row == null) {
			CACHE.remove(id);
			throw new IscBizException(String.format(ResManager.loadKDString("集成方案（%s）不存在。", "DataCopySchema_0",
					"isc-iscb-platform-formplugin"), id));
		}
		Date modified = D.t(row.get("modifytime"));
		Pair<Date, DynamicObject> cached = CACHE.get(id);
		if (cached != null && (modified == null ? cached.getA() == null : modified.equals(cached.getA()))) {
			return cached.getB();
		}
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(id, ENTITY);
		CACHE.put(id, new Pair<Date, DynamicObject>(modified, schema));
		return schema;
	}

	public static void remove(long id) {
		CACHE.remove(id);
	}
}
