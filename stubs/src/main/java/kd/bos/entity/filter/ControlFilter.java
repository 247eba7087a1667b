// Stand-in for the host platform's filter the user set on a column of a list's filter panel (kd.bos).
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {
	private final String fieldName;
	private final List<Object> value;

	public ControlFilter(String fieldName, List<Object> value) {
		this.fieldName = fieldName;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	/** The values picked: a range (from, to) for a date, else the values allowed. */
	public List<Object> getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
