/*
 * Builds sample data for an integration object. toJSONObject loads the object by id, and sample
 * walks its prop_entryentity rows. Plain properties get a placeholder based on their type. Entry
 * properties get a one-element list holding the sample of the sub-object found by number in the
 * same group. Recursion stops at MAX_DEPTH, and requires can narrow the properties at each level.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;

/**
 * 集成对象的示例 JSON：属性按数据类型给出示例值，分录是含一行（其集成对象的示例）的列表
 */
public class JsonSampleUtil {
	private static final String ENTITY = "isc_metadata_schema";
	private static final int MAX_DEPTH = 5;

	/** 与集成对象同一数据源、编码为 dataSchema 的集成对象；没有时是一个空的集成对象（id 为空） */
	public static DynamicObject findMetaByDataSchema(DynamicObject meta, String dataSchema) {
		// Only ids are loaded first; the full record of the first match is loaded afterwards.
		DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {
				new QFilter("number", "=", dataSchema).and(new QFilter("group", "=", meta.getLong("group_id"))) });
		return found.length == 0 ? new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY))
				: BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), ENTITY);
	}

	/** 集成对象的示例数据；requires 不空时只含其中的属性（分录只含 requires 中其行的属性） */
	public static Map<String, Object> toJSONObject(long metaId, Map<String, Object> requires) {
		// requires must not be null, since sample calls isEmpty on it; an empty map keeps every
		// property.
		return sample(MetaDataSchema.get(metaId), requires, 0);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> sample(DynamicObject meta, Map<String, Object> requires, int depth) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (DynamicObject prop : meta.getDynamicObjectCollection("prop_entryentity")) {
			String name = prop.getString("prop_name");
			if (!requires.isEmpty() && !requires.containsKey(name)) {
				continue;
			}
			String type = prop.getString("data_type");
			if (!isEntries(type)) {
				data.put(name, sampleValue(type));
			} else if (depth < MAX_DEPTH) {
				DynamicObject sub = findMetaByDataSchema(meta, prop.getString("data_schema"));
				Object rows = requires.get(name);
				// The first row of a requires list, e.g. {"entries":[{"qty":1}]}, picks which
				// sub-properties to keep; anything else keeps them all.
				Map<String, Object> subRequires = rows instanceof List && !((List<?>) rows).isEmpty() && ((List<?>) rows).get(0) instanceof Map
						? (Map<String, Object>) ((List<?>) rows).get(0) : Collections.<String, Object>emptyMap();
				// A sub-object that was not found gives an empty list.
				data.put(name, sub.get("id") == null ? new ArrayList<Object>() : Collections.singletonList(sample(sub, subRequires, depth + 1)));
			}
		}
		return data;
	}

	/** 数据类型是分录（ENTRIES，或 ENTRIES(下级对象)） */
	public static boolean isEntries(String dataType) {
		return dataType != null && dataType.toUpperCase().startsWith("ENTRIES");
	}

	/** 数据类型（可带引用的对象，如 REF(bd_unit)）的示例值 */
	public static Object sampleValue(String dataType) {
		String type = dataType == null ? "" : dataType.toUpperCase();
		int index = type.indexOf('(');
		// Only the part before "(" picks the sample, e.g. "REF(bd_unit)" gives "" and
		// "decimal(10,2)" gives 0.0; a null type gives "".
		switch (index < 0 ? type : type.substring(0, index)) {
		case "INTEGER":
		case "INT":
		case "LONG":
			return 0;
		case "DECIMAL":
			return 0.0;
		case "BOOLEAN":
			return false;
		case "DATETIME":
			return "2000-01-01 00:00:00";
		case "DATE":
			return "2000-01-01";
		case "ENTRIES":
			return new ArrayList<Object>();
		default:
			return "";
		}
	}
}
