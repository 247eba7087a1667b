// Stand-in for the host platform's filters the user set in a list's filter panel (kd.bos): column -> filter.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlFilters {
	private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

	public Map<String, ControlFilter> getFilters() {
		return filters;
	}
}
