/*
 * Converts loosely typed values to String, int, long, BigDecimal, boolean and Timestamp, where
 * null or empty input gives null, zero or false instead of an error. Text conversions share trim,
 * and t relies on isLong and getDateFormat to choose between epoch milliseconds and one of the
 * fixed date patterns. The methods e and sleep turn checked exceptions into unchecked ones.
 */
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据类型转换：null 安全
 */
public class D {
	/**
	 * Tried in this order; getDateFormat only tries a pattern whose length, with quotes removed,
	 * equals the value's, so lengths 23, 19, 16 and 10 are the only ones that can match.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyy-MM-dd'T'HH:mm:ss" };

	public static String s(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Timestamp || value instanceof Date) {
			return format((Date) value, "yyyy-MM-dd HH:mm:ss");
		}
		String s = value.toString();
		// Only an empty string becomes null here; whitespace is not trimmed.
		return s.isEmpty() ? null : s;
	}

	public static int i(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String s = trim(value);
		// Parsing through BigDecimal accepts decimals and truncates them, so "12.7" gives 12; text
		// that is not a number throws NumberFormatException.
		return s == null ? 0 : new BigDecimal(s).intValue();
	}

	public static long l(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		String s = trim(value);
		return s == null ? 0L : new BigDecimal(s).longValue();
	}

	public static BigDecimal n(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String s = trim(value);
		return s == null ? null : new BigDecimal(s);
	}

	public static boolean x(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// A fraction below one counts as false, since 0.5 has intValue 0.
			return ((Number) value).intValue() != 0;
		}
		String s = trim(value);
		return s != null && ("true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s));
	}

	public static Timestamp t(Object value) {
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime());
		}
		if (value instanceof Number) {
			return new Timestamp(((Number) value).longValue());
		}
		String s = trim(value);
		if (s == null) {
			return null;
		}
		// Digits-only text is read as epoch milliseconds before any date pattern is tried.
		if (isLong(s)) {
			return new Timestamp(Long.parseLong(s));
		}
		String format = getDateFormat(s);
		if (format == null) {
			throw new IscBizException("not a date: " + s);
		}
		try {
			// The pattern was confirmed strictly in getDateFormat; this parse uses a new formatter
			// with default leniency.
			return new Timestamp(new SimpleDateFormat(format).parse(s).getTime());
		} catch (ParseException e) {
			throw new IscBizException("not a date: " + s, e);
		}
	}

	/**
	 * 日期字符串的格式，不是日期时返回 null
	 */
	public static String getDateFormat(String value) {
		for (String format : DATE_FORMATS) {
			if (value.length() == format.replace("'", "").length()) {
				SimpleDateFormat f = new SimpleDateFormat(format);
				// Strict parsing rejects out-of-range fields instead of rolling them over, so an
				// impossible month makes the pattern fail and the loop moves on.
				f.setLenient(false);
				try {
					f.parse(value);
					return format;
				} catch (ParseException e) {
					continue;
				}
			}
		}
		return null;
	}

	public static String format(Date date, String format) {
		return date == null ? null : new SimpleDateFormat(format).format(date);
	}

	public static boolean isLong(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static RuntimeException e(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new IscBizException(e.getMessage(), e);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before rethrowing unchecked, so callers up the stack can
			// still see the interruption.
			Thread.currentThread().interrupt();
			throw e(e);
		}
	}

	private static String trim(Object value) {
		if (value == null) {
			return null;
		}
		String s = value.toString().trim();
		return s.isEmpty() ? null : s;
	}
}
