/*
 * Null-safe emptiness checks: null, and collections, maps and arrays of size zero, all count as
 * empty.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}
}
