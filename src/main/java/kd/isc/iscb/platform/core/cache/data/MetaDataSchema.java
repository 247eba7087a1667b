/*
 * Looks up isc_metadata_schema records. get reads one by id through the cached loader and throws
 * IscBizException when it is missing. getOne and getOneByNumber share find, which matches one
 * field exactly and limits group and type to the given lists. find first queries only ids ordered
 * by id, then loads the full record of the first hit, so when several match, the lowest id wins.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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

	/** 数据源（任一）下全名为 fullName、种类为 types 之一的集成对象，没有时为 null */
	public static DynamicObject getOne(List<Long> dataSourceIds, String fullName, String[] types) {
		return find(dataSourceIds, "full_name", fullName, types);
	}

	/** 数据源（任一）下编码为 number、种类为 types 之一的集成对象，没有时为 null */
	public static DynamicObject getOneByNumber(List<Long> dataSourceIds, String number, String[] types) {
		return find(dataSourceIds, "number", number, types);
	}

	private static DynamicObject find(List<Long> dataSourceIds, String field, String value, String[] types) {
		// The three conditions are joined with and, so a record must match the value, belong to
		// one of the data sources and have one of the types.
		QFilter filter = new QFilter(field, "=", value).and(new QFilter("group", "in", dataSourceIds))
				.and(new QFilter("type", "in", Arrays.asList(types)));
		DynamicObjectCollection found = QueryServiceHelper.query("isc_metadata_schema", "id", new QFilter[] { filter }, "id");
		// The query returns only the id column, so the full object is loaded in a second step; an
		// empty result gives null rather than an exception.
		return found.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(found.get(0).get("id"), "isc_metadata_schema");
	}
}
