/*
 * Turns a thrown or returned script value into display text, choosing by type in a fixed order.
 */
package kd.isc.iscb.util.script.feature.control.loop;

import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 脚本抛出的值与结果的文本：异常为其逐层的消息，Map、List 与数组为格式化的 JSON，其它为其文本
 */
public class Throw {
	public static String toMessage(Object value) {
		// Checked first, so null prints as the word null instead of failing on getClass.
		if (value == null) {
			return "null";
		} else if (value instanceof Throwable) {
			return StringUtil.getCascadeMessage((Throwable) value);
		} else if (value instanceof String) {
			return (String) value;
		} else if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
			return Json.toString(value, true);
		}
		return String.valueOf(value);
	}
}
