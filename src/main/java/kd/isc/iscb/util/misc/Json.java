/*
 * Converts between JSON text and plain Java values with fastjson. Parsing keeps key order and
 * rebuilds every object and array as a LinkedHashMap or ArrayList. Writing keeps keys whose value
 * is null.
 */
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON 文本与 Map、List、值之间的转换
 */
public class Json {

	/** The value of a JSON text: objects as LinkedHashMap, arrays as ArrayList, in their written order. */
	public static Object toObject(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		return plain(JSON.parse(s, Feature.OrderedField));
	}

	/**
	 * Copies recursively, so nested fastjson containers become plain maps and lists. Keys are
	 * turned into strings with String.valueOf, and any other value is returned as parsed.
	 */
	private static Object plain(Object value) {
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(e.getKey()), plain(e.getValue()));
			}
			return map;
		} else if (value instanceof List) {
			List<Object> list = new ArrayList<Object>(((List<?>) value).size());
			for (Object item : (List<?>) value) {
				list.add(plain(item));
			}
			return list;
		}
		return value;
	}

	public static String toString(Object obj) {
		return toString(obj, false);
	}

	public static String toString(Object obj, boolean pretty) {
		if (pretty) {
			// DisableCircularReferenceDetect writes an object that is reached twice in full each
			// time, instead of as a reference.
			return JSON.toJSONString(obj, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
					SerializerFeature.DisableCircularReferenceDetect);
		}
		return JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue,
				SerializerFeature.DisableCircularReferenceDetect);
	}
}
