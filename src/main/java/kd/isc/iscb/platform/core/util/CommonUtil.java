/*
 * Small helpers for data type names, operation results, emptiness and name checks.
 */
package kd.isc.iscb.platform.core.util;

import java.util.regex.Pattern;

/**
 * 公共方法：数据类型名称、名称规范
 */
public class CommonUtil {
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/** 字段值的 Java 类型（简单名）对应的集成云数据类型，引用为 REF */
	public static String formatDataType(String javaType) {
		// javaType must not be null, because a switch on a null String throws
		// NullPointerException.
		switch (javaType) {
		case "String":
			return "STRING";
		case "int":
		case "Integer":
			return "INTEGER";
		case "long":
		case "Long":
			return "LONG";
		case "BigDecimal":
		case "double":
		case "Double":
			return "DECIMAL";
		case "boolean":
		case "Boolean":
			return "BOOLEAN";
		case "Date":
		case "Timestamp":
			return "DATETIME";
		case "DynamicObject":
			return "REF";
		case "DynamicObjectCollection":
			return "ENTRIES";
		default:
			// Names not listed are upper-cased, e.g. Short becomes SHORT.
			return javaType.toUpperCase();
		}
	}

	/** 操作失败时报错 */
	public static void check(kd.bos.entity.operate.result.OperationResult result) {
		// A null result is treated as success.
		if (result != null && !result.isSuccess()) {
			throw new kd.isc.iscb.util.except.IscBizException(kd.bos.dataentity.resource.ResManager.loadKDString("操作失败。",
					"CommonUtil_0", "isc-iscb-platform-formplugin"));
		}
	}

	/** 空值：null、空白文本、空的集合或 Map、值为 0 的数（没有的 id） */
	public static boolean isEmpty(Object value) {
		if (value instanceof Number) {
			// Any numeric zero counts as empty: 0, 0L, 0.0 and a zero BigDecimal all do.
			return ((Number) value).doubleValue() == 0;
		}
		if (value instanceof java.util.Collection) {
			return ((java.util.Collection<?>) value).isEmpty();
		}
		if (value instanceof java.util.Map) {
			return ((java.util.Map<?, ?>) value).isEmpty();
		}
		// Other objects are checked through toString, so whitespace-only text counts as empty.
		return value == null || value.toString().trim().isEmpty();
	}

	/** 不是合法的名称：只允许字母、数字和下划线，且不以数字开头 */
	public static boolean isIllegalString(String name) {
		// For example, _a1 is legal, while 1a, a-b and the empty string are illegal.
		return name == null || !IDENTIFIER.matcher(name).matches();
	}
}
