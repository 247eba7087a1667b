/*
 * Converts business data objects to ordered maps and back: plain fields copy by property name,
 * reference fields become the referenced record's number, and entry collections become lists of
 * row maps, recursively. fill walks the target type's properties and reverses each rule, reloading
 * references by their number.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 业务数据与 Map 之间的转换：字段按名称，引用写作被引用数据的编码，分录写作 Map 的列表，不含 id
 */
public class DynamicObjectUtil {

	/**
	 * Keys follow the property order of the object's type, since a LinkedHashMap keeps insertion
	 * order.
	 */
	public static Map<String, Object> object2Map(DynamicObject obj) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			String name = p.getName();
			// id and seq are left out so the map can be filled into a new object without carrying
			// over keys or row order.
			if ("id".equals(name) || "seq".equals(name)) {
				continue;
			}
			Object value = obj.get(name);
			if (p instanceof EntryProp) {
				// Entry rows recurse through objectCollection2List, so nested entries become
				// nested lists.
				value = objectCollection2List((DynamicObjectCollection) value);
			} else if (p instanceof BasedataProp) {
				// A reference keeps only the referenced record's number; an empty reference stays
				// null.
				value = value == null ? null : ((DynamicObject) value).get("number");
			}
			map.put(name, value);
		}
		return map;
	}

	/** 分录的行，每行一个 Map；查询结果的行（不是分录的行）另带其 id */
	public static List<Map<String, Object>> objectCollection2List(DynamicObjectCollection rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(rows.size());
		for (DynamicObject row : rows) {
			Map<String, Object> map = object2Map(row);
			// The check uses the row's type, so rows of a MainEntityType.EntryType never get an id
			// even when they have a primary key.
			if (!(row.getDataEntityType() instanceof MainEntityType.EntryType) && row.getPkValue() != null) {
				map.put("id", row.getPkValue());
			}
			list.add(map);
		}
		return list;
	}

	/** 实体的一条新数据；引用按编码找到被引用的数据，找不到时为空 */
	public static DynamicObject map2Object(String entity, Map<String, Object> map) {
		// The new object starts empty; fill sets only the properties whose names appear in the
		// map.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		fill(obj, obj.getDataEntityType(), map);
		return obj;
	}

	@SuppressWarnings("unchecked")
	private static void fill(DynamicObject obj, DynamicObjectType type, Map<String, Object> map) {
		for (IDataEntityProperty p : type.getProperties()) {
			String name = p.getName();
			// Properties absent from the map keep their new-object defaults, and any id or seq in
			// the map is ignored.
			if (!map.containsKey(name) || "id".equals(name) || "seq".equals(name)) {
				continue;
			}
			Object value = map.get(name);
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
				// An entry value must be a list of maps; each map adds a new row, filled against
				// the entry's item type.
				for (Object row : (List<Object>) value) {
					fill(rows.addNew(), ((EntryProp) p).getItemType(), (Map<String, Object>) row);
				}
			} else if (p instanceof BasedataProp) {
				// 多类别引用：被引用的实体是同一行中类别字段的值
				String ref = p instanceof ItemClassProp ? D.s(map.get(((ItemClassProp) p).getTypePropName())) : ((BasedataProp) p).getBaseEntityId();
				// The reference is looked up by number = value; with no match, a null value or no
				// entity to search in, the field is set to null.
				obj.set(name, value == null || ref == null ? null : BusinessDataServiceHelper.loadSingle(ref, new QFilter[] { new QFilter("number", "=", value) }));
			} else {
				obj.set(name, value);
			}
		}
	}
}
