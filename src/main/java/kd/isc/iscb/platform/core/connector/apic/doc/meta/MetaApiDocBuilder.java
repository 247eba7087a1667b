/*
 * Reads an API record into an ordered map that both the PDF and the XML exporters walk in
 * insertion order. build copies scalar fields and turns the inputs, outputs and filter_entries
 * collections into row maps with renamed columns. It builds nested samples by splitting each
 * dotted field path and placing a type sample at the leaf through the recursive put. A parent's
 * type is looked up by its joined path prefix, so a parent is treated as entries only if it has a
 * row of its own with an entries type, or no row at all.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.MetaDataSchemaType;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 集成对象 API（isc_apic_by_meta_schema）的文档内容：API 与其集成对象、操作，输入、输出参数，自定义条件，
 * 输入与输出的示例（按参数的字段路径与类型）
 */
public class MetaApiDocBuilder {

	/** 文档内容：各项为字符串，inputs、outputs、filters 为行（Map）的列表，input_sample、output_sample 为示例 */
	public static Map<String, Object> build(DynamicObject api) {
		Map<String, Object> doc = new LinkedHashMap<String, Object>();
		// metadata and group may be null; their fields in the document are then null.
		DynamicObject meta = api.getDynamicObject("metadata");
		DynamicObject group = api.getDynamicObject("group");
		doc.put("number", api.getString("number"));
		doc.put("name", api.getString("name"));
		doc.put("operation", api.getString("operation"));
		doc.put("object_number", meta == null ? null : meta.getString("number"));
		doc.put("object_name", meta == null ? null : meta.getString("name"));
		// typeDesc falls back to the raw type text when it is not an enum constant name.
		doc.put("object_type", meta == null ? null : typeDesc(meta.getString("type")));
		doc.put("data_source", group == null ? null : group.getString("name"));
		doc.put("description", api.getString("description"));
		DynamicObjectCollection inputs = api.getDynamicObjectCollection("inputs");
		DynamicObjectCollection outputs = api.getDynamicObjectCollection("outputs");
		// The renamed keys and their order fix the column order of the exported tables.
		doc.put("inputs", rows(inputs, "input_field", "field", "input_data_type", "type", "input_description", "description",
				"input_is_required", "required", "input_is_pk", "primary_key", "input_is_judge_key", "judge_key"));
		doc.put("outputs", rows(outputs, "output_field", "field", "output_data_type", "type", "output_description", "description"));
		doc.put("filters", rows(api.getDynamicObjectCollection("filter_entries"), "filter_column", "column", "filter_label", "label",
				"filter_value", "value"));
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		existInputsOrOutputs(inputs, input, "input_data_type", "input_field");
		doc.put("input_sample", input);
		Map<String, Object> output = new LinkedHashMap<String, Object>();
		existInputsOrOutputs(outputs, output, "output_data_type", "output_field");
		doc.put("output_sample", output);
		return doc;
	}

	/** 有自定义条件 */
	public static boolean hasFilter(DynamicObject api) {
		return !api.getDynamicObjectCollection("filter_entries").isEmpty();
	}

	/**
	 * 参数（字段路径如 entries.qty，数据类型）按层级写入 out，值为类型的示例值；分录的下级写在含一行的列表中，
	 * 引用等其他字段的下级写在 Map 中
	 */
	public static void existInputsOrOutputs(DynamicObjectCollection entries, Map<String, Object> out, String typeCol, String fieldCol) {
		// The first pass maps each full field path to its type, so put sees the types of parent
		// paths whatever the row order.
		Map<String, String> types = new HashMap<String, String>();
		for (DynamicObject row : entries) {
			// For a duplicate field path, the last row's type wins.
			types.put(D.s(row.get(fieldCol)), row.getString(typeCol));
		}
		for (DynamicObject row : entries) {
			String field = D.s(row.get(fieldCol));
			// Fields that D.s turns into null are skipped.
			if (field != null) {
				put(out, field.split("\\."), 0, types);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> out, String[] path, int i, Map<String, String> types) {
		// Type of the path up to index i, e.g. for entries.qty at i = 0 it is the type of
		// "entries".
		String type = types.get(join(path, i));
		if (i == path.length - 1) {
			// The first write wins at a leaf, so a key already made into a container by a deeper
			// path, e.g. entries.qty listed before entries, is not overwritten.
			if (!out.containsKey(path[i])) {
				out.put(path[i], JsonSampleUtil.isEntries(type) ? newRows() : JsonSampleUtil.sampleValue(type));
			}
			return;
		}
		Object sub = out.get(path[i]);
		// An existing list reuses its single row map, so entries.qty and entries.price share one
		// row.
		if (sub instanceof List && !((List<?>) sub).isEmpty()) {
			sub = ((List<?>) sub).get(0);
		} else if (!(sub instanceof Map)) {
			List<Object> rows = newRows();
			// A parent with an entries type or with no row of its own becomes a list of one map;
			// any other typed parent, e.g. a REF, becomes a plain map.
			out.put(path[i], JsonSampleUtil.isEntries(type) || type == null ? rows : rows.get(0));
			sub = rows.get(0);
		}
		put((Map<String, Object>) sub, path, i + 1, types);
	}

	private static List<Object> newRows() {
		List<Object> rows = new ArrayList<Object>(1);
		rows.add(new LinkedHashMap<String, Object>());
		return rows;
	}

	private static String join(String[] path, int end) {
		// Example: for the path [entries, qty], end 0 gives "entries" and end 1 gives
		// "entries.qty".
		StringBuilder sb = new StringBuilder(path[0]);
		for (int i = 1; i <= end; i++) {
			sb.append('.').append(path[i]);
		}
		return sb.toString();
	}

	/** 分录的行：按列名对（分录字段、文档中的名称）取值，是否类的值（Y/N、true/false）为布尔 */
	private static List<Map<String, Object>> rows(DynamicObjectCollection entries, String... columns) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(entries.size());
		for (DynamicObject entry : entries) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 0; i < columns.length; i += 2) {
				Object value = entry.get(columns[i]);
				// Columns whose entry field name contains _is_, e.g. input_is_required, become
				// booleans; the others become text through D.s.
				row.put(columns[i + 1], columns[i].contains("_is_") ? isYes(value) : D.s(value));
			}
			rows.add(row);
		}
		return rows;
	}

	private static boolean isYes(Object value) {
		// "Y" in any case counts as yes; any other value goes through D.x.
		return "Y".equalsIgnoreCase(D.s(value)) || D.x(value);
	}

	private static String typeDesc(String type) {
		try {
			return MetaDataSchemaType.valueOf(type).getDesc();
		} catch (RuntimeException e) {
			return type;
		}
	}
}
