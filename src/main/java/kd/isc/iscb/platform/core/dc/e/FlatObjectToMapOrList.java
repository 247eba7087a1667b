/*
 * Script function that turns flat maps with dotted keys into nested maps, where an entry key holds
 * a list of row maps. toMap nests a single map and recurses into the rows it builds. toList splits
 * each flat row into head and dotted parts, merges rows with the same key, and appends each row's
 * entry rows built by toMap. Arguments that are neither maps nor collections are returned
 * unchanged.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 扁平数据转为多层数据（脚本函数 flatObjectToMapOrList）：属性名 a.b 的值放到分录 a 的行的属性 b。
 * 一个 Map：a.b 的值为列表时第 i 个值放到第 i 行，否则放到第一行；
 * Map 的列表（主表与分录连接查询的结果行）：按主表属性（或给出的键属性）相同的行合为一个，各行的分录属性各为分录的一行
 */
public class FlatObjectToMapOrList implements NativeFunction {

	@Override
	public String name() {
		return "flatObjectToMapOrList";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object obj = args.length > 0 ? args[0] : null;
		String key = args.length > 1 ? D.s(args[1]) : null;
		if (obj instanceof Map) {
			return toMap(cast(obj));
		} else if (obj instanceof Collection) {
			return toList((Collection<?>) obj, key);
		}
		return obj;
	}

	/** 一个扁平 Map 转为带分录的 Map */
	public static Map<String, Object> toMap(Map<String, Object> flat) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : flat.entrySet()) {
			int dot = e.getKey().indexOf('.');
			if (dot < 0) {
				// A plain value does not overwrite an entry list already built from dotted keys of
				// the same name.
				if (!(result.get(e.getKey()) instanceof List)) {
					result.put(e.getKey(), e.getValue());
				}
				continue;
			}
			List<Map<String, Object>> rows = rows(result, e.getKey().substring(0, dot));
			String field = e.getKey().substring(dot + 1);
			Object value = e.getValue();
			// A list value spreads across rows. For example, {"e.a": [1, 2], "e.b": 3} gives e =
			// [{a:1, b:3}, {a:2}].
			List<?> values = value instanceof List ? (List<?>) value : java.util.Collections.singletonList(value);
			for (int i = 0; i < values.size(); i++) {
				// Pads with empty rows so that index i exists.
				while (rows.size() <= i) {
					rows.add(new LinkedHashMap<String, Object>());
				}
				rows.get(i).put(field, values.get(i));
			}
		}
		// This second pass recurses into each row. A key "e.sub.x" first becomes field "sub.x" in
		// a row of e, and then a nested entry sub inside that row.
		for (Map.Entry<String, Object> e : result.entrySet()) {
			if (e.getValue() instanceof List) {
				List<Object> nested = new ArrayList<Object>();
				for (Object row : (List<?>) e.getValue()) {
					nested.add(row instanceof Map ? toMap(cast(row)) : row);
				}
				e.setValue(nested);
			}
		}
		return result;
	}

	/** 连接查询的扁平行合为带分录的 Map 的列表 */
	public static List<Map<String, Object>> toList(Collection<?> flatRows, String key) {
		Map<Object, Map<String, Object>> merged = new LinkedHashMap<Object, Map<String, Object>>();
		for (Object o : flatRows) {
			Map<String, Object> flat = cast(o);
			Map<String, Object> head = new LinkedHashMap<String, Object>();
			Map<String, Object> entries = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : flat.entrySet()) {
				(e.getKey().indexOf('.') < 0 ? head : entries).put(e.getKey(), e.getValue());
			}
			// Without a key, the whole head map is the grouping key, so rows merge only when all
			// their head values are equal.
			Object id = key == null ? head : head.get(key);
			Map<String, Object> row = merged.get(id);
			if (row == null) {
				// Head values come from the first row of each group; later rows in the group add
				// only entry rows.
				row = new LinkedHashMap<String, Object>(head);
				merged.put(id, row);
			}
			Map<String, Object> nested = toMap(entries);
			for (Map.Entry<String, Object> e : nested.entrySet()) {
				if (e.getValue() instanceof List) {
					// Appends this flat row's entry rows to the entry lists of the merged row.
					rows(row, e.getKey()).addAll(cast(e.getValue()));
				}
			}
		}
		return new ArrayList<Map<String, Object>>(merged.values());
	}

	private static List<Map<String, Object>> rows(Map<String, Object> parent, String entry) {
		// A missing or non-list value is replaced by a new list.
		Object rows = parent.get(entry);
		if (!(rows instanceof List)) {
			rows = new ArrayList<Map<String, Object>>();
			parent.put(entry, rows);
		}
		return cast(rows);
	}

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object o) {
		return (T) o;
	}
}
