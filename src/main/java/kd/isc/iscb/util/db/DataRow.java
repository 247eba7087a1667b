/*
 * Holds one query row as an insertion-ordered map whose keys are lower-cased on put and on every
 * lookup.
 */
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 查询结果的一行：列名小写（SQL 写 FNUMBER，按 fnumber 取），取值时不区分大小写
 */
public class DataRow {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public void put(String column, Object value) {
		// Column names differing only in case collide; the later put wins.
		values.put(column.toLowerCase(), value);
	}

	public Object get(String column) {
		return values.get(column.toLowerCase());
	}

	public Object getOrDefault(String column, Object defaultValue) {
		Object value = get(column);
		// A stored null is treated like a missing column.
		return value == null ? defaultValue : value;
	}

	public boolean containsKey(String column) {
		return values.containsKey(column.toLowerCase());
	}

	/**
	 * 一行的副本，可修改
	 */
	public Map<String, Object> toMap() {
		// Changes to the copy do not affect the row; its keys are already lower-case.
		return new LinkedHashMap<>(values);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
