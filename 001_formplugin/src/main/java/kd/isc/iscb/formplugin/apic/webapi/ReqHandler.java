/*
 * Flattens a parsed JSON request body into a tree of rows in the web_req_body entry, each row
 * linked to its parent through pid. addRows is shared with the response handler, which passes a
 * different field prefix. The target collection is cleared first, so each call replaces the
 * earlier rows. Nested objects recurse, with the new row's generated id as their parent.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;

/**
 * 请求体参数：把 JSON 请求体展开为树形分录 web_req_body（pid 为上级行），值记为示例值
 */
public class ReqHandler {

	public static DynamicObjectCollection initReqBody(String text, DynamicObject obj) {
		return initReqBody(Util.getDataMap(text), obj);
	}

	public static DynamicObjectCollection initReqBody(Map<String, Object> data, DynamicObject obj) {
		DynamicObjectCollection rows = obj.getDynamicObjectCollection("web_req_body");
		rows.clear();
		// Top-level rows get pid 0, which marks them as roots.
		addRows(rows, "req_b", 0L, data);
		return rows;
	}

	/** 各个值一行：Map 为 STRUCT，List 为 ARRAY（其元素为 Map 时展开第一个），其余按类型记示例值 */
	static void addRows(DynamicObjectCollection rows, String prefix, long pid, Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			DynamicObject row = rows.addNew();
			// The id is generated before recursing so that child rows added by the recursion can
			// point to it.
			long id = IDService.get().genLongId();
			Object value = e.getValue();
			row.set("id", id);
			row.set("pid", pid);
			row.set(prefix + "_param_name", e.getKey());
			row.set(prefix + "_param_desc", e.getKey());
			row.set(prefix + "_param_type", typeOf(value));
			if (value instanceof Map) {
				addRows(rows, prefix, id, castMap(value));
			} else if (value instanceof List) {
				List<?> list = (List<?>) value;
				// Only the first element's shape is recorded; an empty list or a list of scalars
				// gets one ARRAY row with no children and no value.
				if (!list.isEmpty() && list.get(0) instanceof Map) {
					addRows(rows, prefix, id, castMap(list.get(0)));
				}
			} else {
				// Entries differ in whether they have an example column or a value column, and the
				// example column is used when it exists.
				String field = row.containsProperty(prefix + "_param_example") ? prefix + "_param_example" : prefix + "_param_value";
				row.set(field, D.s(value));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object value) {
		return (Map<String, Object>) value;
	}

	private static String typeOf(Object value) {
		if (value instanceof Map) {
			return "STRUCT";
		} else if (value instanceof List) {
			return "ARRAY";
		} else if (value instanceof Boolean) {
			return "BOOLEAN";
		} else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
			return "DECIMAL";
		} else if (value instanceof Number) {
			return "INTEGER";
		}
		return "STRING";
	}
}
