/*
 * Evaluates filter entries against one row in two stages. First each entry is tested and becomes a
 * T or F token, joined by link words and bracket tokens. That token list is then parsed by
 * recursive descent through or, and and term. Row, tokens and position live in fields reset on
 * each accept call, so one instance evaluates one row at a time. Unbalanced brackets or misplaced
 * links raise IscBizException.
 */
package kd.isc.iscb.platform.core.connector;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 过滤条件分录（filter_left_bracket、filter_column、filter_compare、filter_value、filter_right_bracket、filter_link）对一行数据求值。
 * 一行的 filter_link（AND、OR）连接它与上一行的条件，AND 先于 OR；括号可写多个，如 "(("
 */
class RowFilter {
	private final List<Map<String, Object>> filters;
	private Map<String, Object> row;
	private String[] tokens;
	private int pos;

	RowFilter(List<Map<String, Object>> filters) {
		this.filters = filters;
	}

	boolean accept(Map<String, Object> row) {
		// With no entries, every row is accepted, even a null one.
		if (filters == null || filters.isEmpty()) {
			return true;
		}
		this.row = row;
		tokenize();
		pos = 0;
		boolean result = or();
		// Tokens left over, e.g. an unmatched ")", mean the expression was not fully parsed.
		if (pos != tokens.length) {
			throw error();
		}
		return result;
	}

	private void tokenize() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < filters.size(); i++) {
			Map<String, Object> f = filters.get(i);
			if (i > 0) {
				String link = D.s(f.get("filter_link"));
				// A missing link defaults to AND; the first entry's link is never read.
				sb.append(' ').append(link == null ? "AND" : link.trim().toUpperCase()).append(' ');
			}
			appendBrackets(sb, f.get("filter_left_bracket"), '(');
			// Every condition is tested here, before parsing, so a failing comparison throws even
			// where and or or would not need its value.
			sb.append(' ').append(test(f) ? "T" : "F").append(' ');
			appendBrackets(sb, f.get("filter_right_bracket"), ')');
		}
		// Example: A with left "(", B with link OR and right ")", C with link AND, where A and C
		// hold and B fails, give the tokens ( T OR F ) AND T.
		tokens = sb.toString().trim().split("\\s+");
	}

	private static void appendBrackets(StringBuilder sb, Object brackets, char c) {
		String s = D.s(brackets);
		if (s != null) {
			// Only the expected bracket character counts; any other character in the field is
			// ignored.
			for (char ch : s.toCharArray()) {
				if (ch == c) {
					sb.append(' ').append(c).append(' ');
				}
			}
		}
	}

	private boolean or() {
		boolean v = and();
		// or calls and for each operand, so AND binds tighter, e.g. T OR F AND F is read as T OR
		// (F AND F), which is true.
		while (pos < tokens.length && "OR".equals(tokens[pos])) {
			pos++;
			// The right operand is parsed before combining so that its tokens are consumed even
			// when v is already true.
			boolean r = and();
			v = v || r;
		}
		return v;
	}

	private boolean and() {
		boolean v = term();
		while (pos < tokens.length && "AND".equals(tokens[pos])) {
			pos++;
			boolean r = term();
			v = v && r;
		}
		return v;
	}

	private boolean term() {
		if (pos >= tokens.length) {
			throw error();
		}
		String t = tokens[pos++];
		if ("(".equals(t)) {
			boolean v = or();
			// After the inner expression the next token must be ")", and pos moves past it.
			if (pos >= tokens.length || !")".equals(tokens[pos++])) {
				throw error();
			}
			return v;
		} else if ("T".equals(t) || "F".equals(t)) {
			return "T".equals(t);
		}
		throw error();
	}

	private IscBizException error() {
		return new IscBizException(ResManager.loadKDString("过滤条件的括号或连接符不正确。", "RowFilter_0", "isc-iscb-platform-formplugin"));
	}

	private boolean test(Map<String, Object> f) {
		String column = D.s(f.get("filter_column"));
		Object actual = row.get(column);
		String compare = D.s(f.get("filter_compare"));
		// No comparison given defaults to "="; the comparison is trimmed and lower-cased, so
		// "LIKE" and " In " also work.
		compare = compare == null ? "=" : compare.trim().toLowerCase();
		Object expected = f.get("filter_value");
		switch (compare) {
		case "is null":
			// An empty string counts as null here.
			return actual == null || "".equals(actual);
		case "is not null":
			return !(actual == null || "".equals(actual));
		case "like":
			// matches checks the whole text, e.g. "A%" matches "ABC" but not "XAB".
			return actual != null && String.valueOf(actual).matches(likePattern(String.valueOf(expected)));
		case "in":
			for (Object v : values(expected)) {
				// Each listed value goes through compare, which trims the expected text, so "a, b"
				// matches b.
				if (compare(actual, v) == 0) {
					return true;
				}
			}
			return false;
		default:
			if (actual == null || expected == null) {
				// With a null side only equality is decided: = holds when both are null, != and <>
				// hold when exactly one is, and ordering comparisons are false.
				return "!=".equals(compare) || "<>".equals(compare) ? actual != expected : actual == expected && "=".equals(compare);
			}
			int c = compare(actual, expected);
			switch (compare) {
			case "=":
				return c == 0;
			case "!=":
			case "<>":
				return c != 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			default:
				// Unknown comparisons reach this point only when both values are non-null.
				throw new IscBizException(String.format(ResManager.loadKDString("不支持的比较符：%s", "RowFilter_1",
						"isc-iscb-platform-formplugin"), compare));
			}
		}
	}

	/** like 的 % 与 _ 转为正则表达式，其余字符照原样匹配 */
	private static String likePattern(String like) {
		StringBuilder sb = new StringBuilder();
		for (char c : like.toCharArray()) {
			// Every other character is quoted on its own, so regex symbols such as . or * in the
			// pattern match literally.
			sb.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return sb.toString();
	}

	private static Collection<?> values(Object expected) {
		if (expected instanceof Collection) {
			return (Collection<?>) expected;
		}
		// A value that is not a collection is read as comma-separated text, e.g. "1,2,3" gives
		// three entries.
		return java.util.Arrays.asList(D.s(expected).split(","));
	}

	/** 按数据的类型比较：数值、日期，其它按文本 */
	private static int compare(Object actual, Object expected) {
		// The type of actual picks the comparison and expected is converted to match it, e.g.
		// actual 10 against "9 " compares numerically and gives 1, whereas as text "10" sorts
		// before "9".
		if (actual instanceof Number) {
			BigDecimal a = D.n(actual);
			BigDecimal b = D.n(D.s(expected).trim());
			return a.compareTo(b);
		} else if (actual instanceof Date) {
			return D.t(actual).compareTo(D.t(expected));
		} else if (actual instanceof Boolean) {
			return Boolean.compare((Boolean) actual, D.x(expected));
		}
		return String.valueOf(actual).compareTo(String.valueOf(expected).trim());
	}
}
