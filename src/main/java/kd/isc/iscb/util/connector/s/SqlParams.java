/*
 * Normalises script arguments for the SQL functions: params and types read the argument at a given
 * index, list turns null, lists, arrays and single values into lists, and type maps each type to a
 * java.sql.Types code.
 */
package kd.isc.iscb.util.connector.s;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * SQL 函数的参数与参数类型：脚本的列表（或数组）；类型可写 java.sql.Types 的值或名称，如 "VARCHAR"
 */
class SqlParams {

	static List<?> params(Object[] args, int index) {
		// A missing argument gives an empty list, so SQL without parameters needs no extra
		// arguments.
		return list(args.length > index ? args[index] : null);
	}

	static List<Object> types(Object[] args, int index) {
		// Types are resolved here, before any statement runs, so a bad type name fails early.
		List<?> names = list(args.length > index ? args[index] : null);
		List<Object> types = new ArrayList<Object>(names.size());
		for (Object name : names) {
			types.add(type(name));
		}
		return types;
	}

	static List<?> list(Object value) {
		if (value == null) {
			// Null becomes an empty immutable list.
			return Collections.emptyList();
		} else if (value instanceof List) {
			return (List<?>) value;
		} else if (value instanceof Object[]) {
			// Arrays are wrapped with Arrays.asList, a fixed-size view backed by the array.
			return Arrays.asList((Object[]) value);
		}
		// Any other single value becomes a one-element list.
		return Collections.singletonList(value);
	}

	private static Object type(Object name) {
		if (name == null || name instanceof Number) {
			// Numbers are truncated to int; a null type stays null, which the binders treat as
			// VARCHAR.
			return name == null ? null : ((Number) name).intValue();
		}
		String s = D.s(name);
		if (D.isLong(s)) {
			// Numeric strings such as "12" are taken as the code itself.
			return Integer.parseInt(s);
		}
		try {
			// Names are upper-cased and matched to public fields of java.sql.Types, so "varchar"
			// gives Types.VARCHAR; an unknown name throws.
			Field f = Types.class.getField(s.toUpperCase());
			return f.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的参数类型：%s", "SqlParams_0", "isc-iscb-platform-formplugin"), s), e);
		}
	}
}
