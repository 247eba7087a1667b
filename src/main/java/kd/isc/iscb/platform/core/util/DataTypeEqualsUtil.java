/*
 * Checks whether a text parameter value fits its declared type name, grouping type aliases into
 * integer, decimal, boolean and date families; types it cannot judge accept any value.
 */
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 参数值与其声明的数据类型是否相符（手工执行时检查输入的参数值）
 */
public class DataTypeEqualsUtil {

	public static boolean isMatchType(String value, String type) {
		// Null values and blank type names are accepted rather than rejected.
		if (value == null || StringUtil.isEmpty(type)) {
			return true;
		}
		String v = value.trim();
		// The type name is trimmed and lower-cased, so " Integer " and "INT" both land in the
		// integer family.
		switch (type.trim().toLowerCase()) {
		case "int":
		case "integer":
		case "long":
		case "bigint":
		case "ref":
			return D.isLong(v);
		case "decimal":
		case "number":
		case "numeric":
		case "double":
		case "float":
			return isDecimal(v);
		case "boolean":
		case "bool":
			// Only true or false in any case, 1 or 0 count as booleans; "yes" fails.
			return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) || "1".equals(v) || "0".equals(v);
		case "date":
		case "datetime":
		case "timestamp":
			// A date may be a whole number or any text for which D.getDateFormat finds a format.
			return D.isLong(v) || D.getDateFormat(v) != null;
		default:
			// Types not listed, such as string, accept any value.
			return true;
		}
	}

	private static boolean isDecimal(String v) {
		try {
			// BigDecimal accepts forms like "-1.5" and "1e3" but rejects "1,000" and an empty
			// string.
			new BigDecimal(v);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
