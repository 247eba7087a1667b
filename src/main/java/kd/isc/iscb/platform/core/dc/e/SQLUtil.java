/*
 * Adds a property path to a nested requirements map. It creates maps for intermediate names and
 * marks the leaf with Boolean.TRUE.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

/**
 * 读取数据时所需属性（requires）的构造：属性路径 a.b.c 加入多级 Map，叶子为 Boolean.TRUE
 */
public class SQLUtil {

	@SuppressWarnings("unchecked")
	public static void addEntryProperty(Map<String, Object> requires, String[] path) {
		Map<String, Object> level = requires;
		for (int i = 0; i < path.length; i++) {
			String name = path[i];
			if (i == path.length - 1) {
				// A map already at the leaf is kept, so adding ["a"] after ["a", "b"] keeps {a:
				// {b: TRUE}}. A TRUE found on an intermediate name is replaced by a map.
				if (!(level.get(name) instanceof Map)) {
					level.put(name, Boolean.TRUE);
				}
			} else {
				Object sub = level.get(name);
				if (!(sub instanceof Map)) {
					sub = new HashMap<String, Object>();
					level.put(name, sub);
				}
				level = (Map<String, Object>) sub;
			}
		}
	}
}
