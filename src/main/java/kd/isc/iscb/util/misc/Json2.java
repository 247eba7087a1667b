/*
 * Writes JSON text with the same flags as Json.toString, formatting dates with the fixed pattern.
 */
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON 文本：日期写作 yyyy-MM-dd HH:mm:ss
 */
public class Json2 {
	public static String toString(Object obj) {
		return JSON.toJSONStringWithDateFormat(obj, "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue,
				SerializerFeature.DisableCircularReferenceDetect);
	}
}
