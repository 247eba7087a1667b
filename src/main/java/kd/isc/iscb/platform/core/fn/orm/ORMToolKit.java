/*
 * Exposes load, query, save and delete methods over the platform ORM service helpers for use by
 * scripts. Records are converted between DynamicObject and Map with DynamicObjectUtil, and queries
 * are passed to BizQueryFunction.
 */
package kd.isc.iscb.platform.core.fn.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 脚本对象 ORM：经平台的 ORM 读写业务数据。
 * ORM.load(实体, id) 一条数据（Map，引用为其编码，分录为行的列表）；ORM.query(实体, "属性,...", 过滤条件) 各行；
 * ORM.save(实体, 数据) 保存（带 id 且存在时覆盖，否则新增），返回 id；ORM.delete(实体, id 或 id 列表) 返回删除的条数
 */
public class ORMToolKit {

	public Map<String, Object> load(String entity, Object id) {
		// Returns null when no record has this id.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
		if (obj == null) {
			return null;
		}
		Map<String, Object> map = DynamicObjectUtil.object2Map(obj);
		// The primary key is added because the converted map does not necessarily carry it.
		map.put("id", obj.getPkValue());
		return map;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> query(String entity, String fields, Object filter) {
		// Delegates to BizQueryFunction with no script context.
		return (List<Map<String, Object>>) new BizQueryFunction().call(null, new Object[] { entity, fields, filter });
	}

	public Object save(String entity, Map<String, Object> data) {
		// A null map is rejected before any conversion.
		if (data == null) {
			throw new IscBizException(ResManager.loadKDString("没有要保存的数据。", "ORMToolKit_0", "isc-iscb-platform-formplugin"));
		}
		DynamicObject obj = DynamicObjectUtil.map2Object(entity, data);
		// An id is applied only when it is non-zero; the save then overwrites the record with that
		// id, or inserts a new one when there is none.
		if (D.l(data.get("id")) != 0) {
			obj.set("id", D.l(data.get("id")));
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		// Returns the primary key as it stands after the save.
		return obj.getPkValue();
	}

	public int delete(String entity, Object ids) {
		List<Object> pks = new ArrayList<Object>();
		// A List is treated as several ids; any other value is treated as a single id.
		if (ids instanceof List) {
			for (Object id : (List<?>) ids) {
				pks.add(D.l(id));
			}
		} else {
			pks.add(D.l(ids));
		}
		// Returns the count reported by DeleteServiceHelper.
		return DeleteServiceHelper.delete(entity, pks.toArray());
	}
}
