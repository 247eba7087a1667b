/*
 * Builds a map from entity number to physical table name, plus an 'entity.entry' key for each
 * entry property, then answers lookups from it. The map is built lazily and once per process.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 当前账套实体的物理表：实体（及其分录“实体.分录”）到表名的映射，读取全部实体的元数据建立一次
 */
public class TableInfo {
	private static volatile Map<String, String> tables;

	/** 建立映射；已建立时不再读取 */
	public static void initTableMapping() {
		if (tables != null) {
			return;
		}
		// Double-checked locking: the map is filled in a local variable and only then assigned to
		// the volatile field, so readers never see a partly built map.
		synchronized (TableInfo.class) {
			if (tables == null) {
				Map<String, String> map = new HashMap<String, String>();
				for (String entity : MetadataServiceHelper.getEntityNumbers()) {
					MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
					map.put(entity, type.getTable());
					for (IDataEntityProperty p : type.getProperties()) {
						if (p instanceof EntryProp) {
							map.put(entity + '.' + p.getName(), ((MainEntityType.EntryType) ((EntryProp) p).getItemType()).getTable());
						}
					}
				}
				tables = map;
			}
		}
	}

	/** 实体或“实体.分录”的表 */
	public static String getTable(String fullName) {
		initTableMapping();
		// Returns null for a name that is neither an entity nor an 'entity.entry' pair in the
		// metadata.
		return tables.get(fullName);
	}
}
