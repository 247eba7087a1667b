/*
 * String helpers for blank checks, exception messages, joining, splitting, truncation and
 * counting; none of them use regular expressions.
 */
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 字符串工具
 */
public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * 异常及其所有原因的消息，逐行列出
	 */
	public static String getCascadeMessage(Throwable e) {
		StringBuilder sb = new StringBuilder();
		// The walk stops when a cause is the exception itself. A message already found in the text
		// is skipped, so a wrapper that repeats its cause's message lists it once.
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String msg = getMessage(t);
			if (sb.indexOf(msg) < 0) {
				sb.append(sb.length() > 0 ? "\n" : "").append(msg);
			}
		}
		return sb.toString();
	}

	public static String getMessage(Throwable e) {
		return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
	}

	public static String toString(Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	public static String join(Collection<?> items) {
		return join(items, ",");
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			sb.append(sb.length() > 0 ? separator : "").append(item);
		}
		return sb.toString();
	}

	/**
	 * 截断到最多 max 个字符
	 */
	public static String trim(String s, int max) {
		// Example: trim("abcdef", 3) gives "abc"; a null string stays null.
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	public static String[] split(String s, char separator) {
		List<String> parts = new ArrayList<String>();
		int from = 0;
		// Empty parts are kept, at the ends too: "a,,b" split on ',' gives a, an empty part and b,
		// and an empty string gives one empty part.
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, from)) {
			parts.add(s.substring(from, i));
			from = i + 1;
		}
		parts.add(s.substring(from));
		return parts.toArray(new String[parts.size()]);
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase();
	}

	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase();
	}

	public static int count(String s, String part) {
		int n = 0;
		// Counts matches that do not overlap, so "aaaa" contains "aa" twice.
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + part.length())) {
			n++;
		}
		return n;
	}
}
