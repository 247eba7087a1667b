package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON 文本与 Map、List、值之间的转换
 */
public class Json {

	public static Object toObject(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		return JSON.parse(s);
	}

	public static String toString(Object obj) {
		return toString(obj, false);
	}

	public static String toString(Object obj, boolean pretty) {
		if (pretty) {
			return JSON.toJSONString(obj, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
					SerializerFeature.DisableCircularReferenceDetect);
		}
		return JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue,
				SerializerFeature.DisableCircularReferenceDetect);
	}
}
