/*
 * Builds a nested map that describes an integration object for documentation: header fields, a
 * data source text and a list of property maps. ENTRIES and STRUCT properties are expanded by
 * loading the referenced schema from the same group and taking only its props list, recursively up
 * to a fixed depth.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.MetaDataSchemaType;

/**
 * 集成对象的文档信息：种类、数据源与属性；属性的数据类型写作其名称，分录与结构展开为下级对象的属性
 */
public class TypeHandlers {
	private static final int MAX_DEPTH = 5;
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		// The resource key of each label is TypeHandlers_ plus the row index, so reordering or
		// inserting rows changes which key each label is loaded from.
		String[][] types = { { "STRING", "字符串" }, { "INTEGER", "整数" }, { "DECIMAL", "小数" }, { "BOOLEAN", "布尔" },
				{ "DATETIME", "日期时间" }, { "REF", "引用" }, { "ENTRIES", "分录" }, { "STRUCT", "结构" }, { "ENUM", "枚举" } };
		for (int i = 0; i < types.length; i++) {
			TYPES.put(types[i][0], ResManager.loadKDString(types[i][1], "TypeHandlers_" + i, "isc-iscb-platform-formplugin"));
		}
	}

	public static Map<String, Object> buildInfo(DynamicObject meta) {
		return buildInfo(meta, 0);
	}

	private static Map<String, Object> buildInfo(DynamicObject meta, int depth) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("number", meta.getString("number"));
		info.put("name", meta.getString("name"));
		info.put("full_name", meta.getString("full_name"));
		String type = meta.getString("type");
		info.put("type", type == null ? null : MetaDataSchemaType.valueOf(type).getDesc());
		DynamicObject group = meta.getDynamicObject("group");
		// The data source reads as name(number) of the group, or null when there is no group.
		info.put("data_source", group == null ? null : group.getString("name") + '(' + group.getString("number") + ')');
		info.put("table_name", meta.getString("table_name"));
		info.put("remark", meta.getString("remark"));
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			Map<String, Object> prop = new LinkedHashMap<String, Object>();
			String dataType = p.getString("data_type");
			prop.put("name", p.getString("prop_name"));
			prop.put("label", p.getString("prop_label"));
			// Known codes are replaced by their localized label; an unknown code is kept as is.
			prop.put("data_type", TYPES.containsKey(dataType) ? TYPES.get(dataType) : dataType);
			prop.put("data_schema", p.getString("data_schema"));
			prop.put("is_primary_key", p.get("is_primary_key"));
			prop.put("required", p.get("required"));
			prop.put("remark", p.getString("prop_remark"));
			// Expansion stops once depth reaches MAX_DEPTH: the top object is depth 0, so at most
			// five nested levels are loaded below it; a schema that is not found leaves the
			// property without props.
			DynamicObject sub = ("ENTRIES".equals(dataType) || "STRUCT".equals(dataType)) && depth < MAX_DEPTH
					? BusinessDataServiceHelper.loadSingle("isc_metadata_schema", new QFilter[] {
							new QFilter("number", "=", p.getString("data_schema")).and("group", "=", meta.getLong("group_id")) })
					: null;
			if (sub != null) {
				prop.put("props", buildInfo(sub, depth + 1).get("props"));
			}
			props.add(prop);
		}
		info.put("props", props);
		return info;
	}
}
