// Stand-in for the host platform's object helpers (kd.bos).
package kd.bos.dataentity.utils;

public class ObjectUtils {
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/** null, an empty text, collection, map or array. */
	public static boolean isEmpty(Object o) {
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof java.util.Collection) {
			return ((java.util.Collection<?>) o).isEmpty();
		}
		if (o instanceof java.util.Map) {
			return ((java.util.Map<?, ?>) o).isEmpty();
		}
		return o == null || (o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0);
	}
}
