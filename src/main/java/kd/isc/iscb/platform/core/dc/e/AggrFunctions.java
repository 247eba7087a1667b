/*
 * Applies a named aggregate function from a field mapping to one value or a collection. toList
 * normalises the input, so a single value acts as a one-element list and null as an empty list.
 * sum, avg and count skip blank entries. Indexing, join, split and rtrim work element by element.
 * to_eas_id builds a Base64 identifier from an MD5 digest followed by a 4-byte type code. An
 * unknown name raises IscBizException.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 字段映射的聚合函数（/aggr/aggr_tips.json 所列）：作用于源属性的多个值（源单分录属性值），单值视为一个值的列表。
 * sum、avg、count、[n]、[-n]、join(s)、split(s)、rtrim(s)、to_eas_id(BOSTYPE)；
 * level(+)、level(-) 改变分录层级，单层的目标数据没有下一级分录，不支持
 */
public class AggrFunctions {

	public static Object apply(String fn, Object value) {
		// Names are matched case-insensitively through lower, but arguments such as separators are
		// cut from f and keep their case.
		String f = fn.trim();
		List<Object> values = toList(value);
		String lower = f.toLowerCase();
		if ("sum".equals(lower)) {
			return sum(values);
		} else if ("avg".equals(lower)) {
			int n = count(values);
			// Divides by the count of non-blank values, rounds half-up to 10 places, then strips
			// trailing zeros. Values 1, 2, blank, 4 give 7 / 3 = 2.3333333333. With no non-blank
			// values the result is null.
			return n == 0 ? null : sum(values).divide(BigDecimal.valueOf(n), 10, RoundingMode.HALF_UP).stripTrailingZeros();
		} else if ("count".equals(lower)) {
			return count(values);
		} else if (f.startsWith("[") && f.endsWith("]")) {
			// "[2]" maps to index 1 and "[-1]" to size - 1, the last element. "[0]" maps to index
			// size, so it returns null like any out-of-range index. Non-integer text throws
			// NumberFormatException.
			int n = Integer.parseInt(f.substring(1, f.length() - 1).trim());
			int index = n > 0 ? n - 1 : values.size() + n;
			return index >= 0 && index < values.size() ? values.get(index) : null;
		} else if (lower.startsWith("join(") && f.endsWith(")")) {
			List<Object> parts = new ArrayList<Object>();
			for (Object v : values) {
				if (v != null) {
					parts.add(v);
				}
			}
			// Null elements are dropped before joining, so no empty separators are left between
			// values.
			return StringUtil.join(parts, arg(f));
		} else if (lower.startsWith("split(") && f.endsWith(")")) {
			List<Object> parts = new ArrayList<Object>();
			for (Object v : values) {
				if (!blank(v)) {
					// The separator is quoted so it splits literally rather than as a regex. The
					// pieces from all values go into one flat list.
					Collections.addAll(parts, D.s(v).split(java.util.regex.Pattern.quote(arg(f))));
				}
			}
			return parts;
		} else if (lower.startsWith("rtrim(") && f.endsWith(")")) {
			List<Object> trimmed = new ArrayList<Object>();
			String s = arg(f);
			for (Object v : values) {
				String t = D.s(v);
				// Removes the suffix repeatedly, so rtrim(0) turns "1200" into "12". An empty
				// argument leaves the text unchanged instead of looping forever.
				while (t != null && !s.isEmpty() && t.endsWith(s)) {
					t = t.substring(0, t.length() - s.length());
				}
				trimmed.add(t);
			}
			// A collection input returns the list; a single value returns its one trimmed value.
			return value instanceof Collection ? trimmed : trimmed.isEmpty() ? null : trimmed.get(0);
		} else if (lower.startsWith("to_eas_id(") && f.endsWith(")")) {
			// For a collection, only the first element is used.
			return value == null ? null : toEasId(D.s(value instanceof Collection ? (values.isEmpty() ? null : values.get(0)) : value), arg(f));
		}
		throw new IscBizException(String.format(ResManager.loadKDString("不支持的聚合函数：%s", "AggrFunctions_0",
				"isc-iscb-platform-formplugin"), fn));
	}

	private static String arg(String f) {
		// Takes the text between the first '(' and the final character, so "join(,)" gives ",".
		return f.substring(f.indexOf('(') + 1, f.length() - 1);
	}

	private static List<Object> toList(Object value) {
		if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) value);
		}
		return value == null ? new ArrayList<Object>() : new ArrayList<Object>(Collections.singletonList(value));
	}

	private static BigDecimal sum(List<Object> values) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Object v : values) {
			if (!blank(v)) {
				sum = sum.add(D.n(v));
			}
		}
		return sum;
	}

	private static int count(List<Object> values) {
		int n = 0;
		for (Object v : values) {
			if (!blank(v)) {
				n++;
			}
		}
		return n;
	}

	private static boolean blank(Object v) {
		// A value counts as blank when D.s gives null or only whitespace.
		return D.s(v) == null || D.s(v).trim().isEmpty();
	}

	/** EAS/BOS 的单据 ID：由字符串确定的 16 字节加上 BOSTYPE（8 位十六进制）的 4 字节，Base64 编码 */
	static String toEasId(String s, String bosType) {
		if (s == null) {
			return null;
		}
		if (bosType.length() != 8) {
			throw new IscBizException(String.format(ResManager.loadKDString("BOSTYPE “%s” 不是 8 位十六进制数。", "AggrFunctions_1",
					"isc-iscb-platform-formplugin"), bosType));
		}
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			// The 16 digest bytes plus the 4-byte big-endian type code fill exactly 20 bytes.
			// Parsing as long and then casting to int accepts codes above 7FFFFFFF. Non-hex
			// characters raise NumberFormatException, which is rethrown as IscBizException.
			ByteBuffer buf = ByteBuffer.allocate(20).put(md5).putInt((int) Long.parseLong(bosType, 16));
			return Base64.getEncoder().encodeToString(buf.array());
		} catch (NoSuchAlgorithmException | NumberFormatException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}
}
