// Stand-in for the host platform's data loading (kd.bos): whole objects from the H2 database
// through kd.bos.orm.ORM, with references as objects and entries as rows. The selected
// properties are not needed to read a row: every field is loaded; a save of the row writes those
// properties only. No cache: "FromCache" reads too.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entityName) {
		DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
		o.set("id", 0L);
		return o;
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return ORM.load(mainType(type), Arrays.asList(pks));
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null, 0);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return load(entityName, selectProperties, filters, orderBy, 0);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int top) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		return ORM.selected(ORM.load(type, ORM.queryIds(type, filters, orderBy, top)), selectProperties);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		if (pk == null) {
			return null;
		}
		DynamicObject[] rows = ORM.load(mainType(type), Collections.singletonList(pk));
		return rows.length == 0 ? null : rows[0];
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		DynamicObject row = loadSingle(pk, entityName);
		return row == null ? null : ORM.selected(new DynamicObject[] { row }, selectProperties)[0];
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] rows = load(entityName, selectProperties, filters, null, 1);
		return rows.length == 0 ? null : rows[0];
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		// selectProperties is ignored here, so the row comes back with every field, and a later
		// save writes them all; the platform loads only the selected properties.
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	private static MainEntityType mainType(DynamicObjectType type) {
		return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
	}
}
