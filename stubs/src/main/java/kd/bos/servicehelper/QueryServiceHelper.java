// Stand-in for the host platform's queries (kd.bos): flat rows from the H2 database whose keys
// are the selected property paths as written ("id", "dum_link.number", "entryentity.field"); a
// reference selected by itself gives its id; one row per entry row when entry fields are selected.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static boolean exists(String entityName, Object pk) {
		return exists(entityName, new QFilter[] { new QFilter("id", "=", pk) });
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !ORM.queryIds(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1).isEmpty();
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, 0);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return query(entityName, selectFields, filters, orderBy, 0);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		return ORM.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, top);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
