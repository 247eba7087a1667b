// Stand-in for the host platform's data set row (kd.bos.algo): values by field name, any case.
package kd.bos.algo;

import java.util.Map;

public class Row {
	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String field) {
		return values.get(field.toLowerCase());
	}

	public String getString(String field) {
		Object v = get(field);
		return v == null ? null : v.toString();
	}
}
