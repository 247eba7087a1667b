// Part of the K3Cloud ERP stand-in (k3cloud.K3CloudServer): ExecuteBillQuery. FieldKeys are field keys of the
// form (any case): head fields, its key (FID), sub-head fields, entry fields and an entry's key (FEntryID or
// FSaleOrderEntry_FEntryID), which give a row for each entry row, and paths into looked-up forms
// (FCustId.FNumber). FilterString: ( ) AND OR NOT, = <> != < > <= >=, [NOT] LIKE with % and _, IS [NOT] NULL,
// [NOT] IN (...), 'texts' ('' for a quote), numbers, {ts'yyyy-MM-dd HH:mm:ss'} and {d'yyyy-MM-dd'}.
// OrderString: "key [ASC|DESC], ...". StartRow and Limit page the rows (no Limit or 0: all).
package k3cloud;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class BillQuery {
	private final K3CloudServer server;
	private final Form form;
	private final String lang;
	/** the entry whose rows the query goes through, or null */
	private Form.Part scope;

	private BillQuery(K3CloudServer server, Form form, String lang) {
		this.server = server;
		this.form = form;
		this.lang = lang;
	}

	static List<List<Object>> run(K3CloudServer server, Map<?, ?> args, String lang) {
		Form form = server.form(str(args.get("FormId")));
		BillQuery q = new BillQuery(server, form, lang);
		List<Col> keys = new ArrayList<Col>();
		String fieldKeys = str(args.get("FieldKeys"));
		if (fieldKeys == null) {
			throw new ErpException("FieldKeys不能为空。");
		}
		for (String k : fieldKeys.split(",")) {
			keys.add(q.col(k.trim()));
		}
		String filter = str(args.get("FilterString"));
		Cond cond = filter == null || filter.trim().isEmpty() ? null : q.new Parser(filter).parse();
		final List<Col> order = new ArrayList<Col>();
		final List<Boolean> desc = new ArrayList<Boolean>();
		String orderString = str(args.get("OrderString"));
		if (orderString != null) {
			for (String o : orderString.split(",")) {
				String[] w = o.trim().split("\\s+");
				if (!w[0].isEmpty()) {
					order.add(q.col(w[0]));
					desc.add(w.length > 1 && "desc".equalsIgnoreCase(w[1]));
				}
			}
		}
		List<Row[]> tuples = new ArrayList<Row[]>();
		for (Bill b : server.rows(form)) {
			List<Row> rows = q.scope == null ? null : b.rows(q.scope.key);
			if (rows == null || rows.isEmpty()) {
				tuples.add(new Row[] { b, null });
			} else {
				for (Row r : rows) {
					tuples.add(new Row[] { b, r });
				}
			}
		}
		List<Row[]> found = new ArrayList<Row[]>();
		for (Row[] t : tuples) {
			if (cond == null || cond.test((Bill) t[0], t[1])) {
				found.add(t);
			}
		}
		Collections.sort(found, new Comparator<Row[]>() {
			@Override
			public int compare(Row[] a, Row[] b) {
				for (int i = 0; i < order.size(); i++) {
					Integer c = BillQuery.compare(q.comparable(order.get(i).raw((Bill) a[0], a[1])), q.comparable(order.get(i).raw((Bill) b[0], b[1])));
					int r = c == null ? 0 : c;
					if (r != 0) {
						return desc.get(i) ? -r : r;
					}
				}
				return 0;
			}
		});
		int start = args.get("StartRow") == null ? 0 : Integer.parseInt(args.get("StartRow").toString());
		int limit = args.get("Limit") == null ? 0 : Integer.parseInt(args.get("Limit").toString());
		List<List<Object>> result = new ArrayList<List<Object>>();
		for (int i = start; i < found.size() && (limit <= 0 || i < start + limit); i++) {
			List<Object> row = new ArrayList<Object>();
			for (Col c : keys) {
				Object[] v = c.eval((Bill) found.get(i)[0], found.get(i)[1]);
				row.add(v[1] == null ? v[0] : ((Form.Field) v[1]).queryValue(v[0], lang));
			}
			result.add(row);
		}
		return result;
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	/** A field key or path of the query's form; an entry's field sets the query's entry. */
	private Col col(String path) {
		String[] segs = path.split("\\.");
		Col c = first(form, segs[0], true);
		if (c == null) {
			throw new ErpException(String.format("表单%1$s中不存在字段%2$s。", form.id, segs[0]));
		}
		if (c.part.isEntry()) {
			if (scope != null && scope != c.part) {
				throw new ErpException(String.format("不能同时查询单据体%1$s与%2$s的字段。", scope.key, c.part.key));
			}
			scope = c.part;
		}
		for (int i = 1; i < segs.length; i++) {
			c.path.add(segs[i]);
		}
		return c;
	}

	/** A head field or key, else a field or the key of an entry or sub-head */
	private Col first(Form form, String key, boolean parts) {
		if (form.head.pk.equalsIgnoreCase(key)) {
			return new Col(form.head, null);
		}
		Form.Field f = form.head.field(key);
		if (f != null || !parts) {
			return f == null ? null : new Col(form.head, f);
		}
		for (Form.Part p : form.parts()) {
			if (p.pk.equalsIgnoreCase(key) || (p.key + '_' + p.pk).equalsIgnoreCase(key)) {
				return new Col(p, null);
			}
			if (p.field(key) != null) {
				return new Col(p, p.field(key));
			}
		}
		return null;
	}

	/** A column: the key (no field) or a field of the head, an entry or a sub-head, then a path of fields of looked-up forms. */
	private class Col {
		final Form.Part part;
		final Form.Field field;
		final List<String> path = new ArrayList<String>();

		Col(Form.Part part, Form.Field field) {
			this.part = part;
			this.field = field;
		}

		Object raw(Bill b, Row entry) {
			return eval(b, entry)[0];
		}

		/** {value, the field it is of (null for a key)} */
		Object[] eval(Bill b, Row entry) {
			Row row = part.key.equals(Form.HEAD) ? b : part.isEntry() ? entry : b.subheads.get(part.key);
			Form.Field f = field;
			Object v = row == null ? null : f == null ? (Object) row.id : row.values.get(f.key);
			for (String seg : path) {
				Form lookup = v == null || row == null ? null : server.lookup(f, row);
				Bill ref = lookup == null ? null : server.find(lookup, ((Number) v).longValue());
				if (ref == null) {
					return new Object[] { null, null };
				}
				Col n = first(lookup, seg, false);
				if (n == null) {
					throw new ErpException(String.format("表单%1$s中不存在字段%2$s。", lookup.id, seg));
				}
				row = ref;
				f = n.field;
				v = f == null ? (Object) ref.id : ref.values.get(f.key);
			}
			return new Object[] { v, f };
		}
	}

	/** a value as the filter compares it: a multi-language text in the language */
	private Object comparable(Object v) {
		return v instanceof Map ? Form.text(v, lang) : v;
	}

	/** Compares two values (texts without case, numbers, dates); null when either is null. */
	static Integer compare(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(bool(a), bool(b));
		}
		if (a instanceof Timestamp || b instanceof Timestamp) {
			Timestamp ta = Form.toTime(a);
			Timestamp tb = Form.toTime(b);
			if (ta != null && tb != null) {
				return ta.compareTo(tb);
			}
		}
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
			return na.compareTo(nb);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}

	private static boolean bool(Object v) {
		String s = v.toString();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	private static BigDecimal number(Object v) {
		try {
			return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	interface Cond {
		boolean test(Bill b, Row entry);
	}

	interface Operand {
		Object get(Bill b, Row entry);
	}

	/** The filter's parser: OR of ANDs of [NOT] conditions or (filters). */
	private class Parser {
		private final String s;
		private int pos;

		Parser(String s) {
			this.s = s;
		}

		Cond parse() {
			Cond c = or();
			skip();
			if (pos < s.length()) {
				throw error();
			}
			return c;
		}

		private ErpException error() {
			return new ErpException(String.format("过滤条件“%1$s”在第%2$d个字符处有语法错误。", s, pos + 1));
		}

		private Cond or() {
			final Cond left = and();
			if (word("OR")) {
				final Cond right = or();
				return (b, e) -> left.test(b, e) || right.test(b, e);
			}
			return left;
		}

		private Cond and() {
			final Cond left = not();
			if (word("AND")) {
				final Cond right = and();
				return (b, e) -> left.test(b, e) && right.test(b, e);
			}
			return left;
		}

		private Cond not() {
			if (word("NOT")) {
				final Cond c = not();
				return (b, e) -> !c.test(b, e);
			}
			skip();
			if (pos < s.length() && s.charAt(pos) == '(') {
				pos++;
				Cond c = or();
				expect(')');
				return c;
			}
			return predicate();
		}

		private Cond predicate() {
			final Operand left = operand();
			if (word("IS")) {
				final boolean not = word("NOT");
				if (!word("NULL")) {
					throw error();
				}
				return (b, e) -> (empty(comparable(left.get(b, e)))) != not;
			}
			final boolean not = word("NOT");
			if (word("LIKE")) {
				final Operand right = operand();
				return (b, e) -> like(comparable(left.get(b, e)), right.get(b, e)) != not;
			}
			if (word("IN")) {
				expect('(');
				final List<Operand> items = new ArrayList<Operand>();
				do {
					items.add(operand());
				} while (accept(','));
				expect(')');
				return (b, e) -> {
					Object v = comparable(left.get(b, e));
					for (Operand o : items) {
						Integer c = compare(v, o.get(b, e));
						if (c != null && c == 0) {
							return !not;
						}
					}
					return not && v != null;
				};
			}
			if (not) {
				throw error();
			}
			final String op = op();
			final Operand right = operand();
			return (b, e) -> {
				Integer c = compare(comparable(left.get(b, e)), comparable(right.get(b, e)));
				if (c == null) {
					return false;
				}
				switch (op) {
				case "=":
					return c == 0;
				case "<>":
				case "!=":
					return c != 0;
				case "<":
					return c < 0;
				case ">":
					return c > 0;
				case "<=":
					return c <= 0;
				default:
					return c >= 0;
				}
			};
		}

		private boolean empty(Object v) {
			return v == null;
		}

		private boolean like(Object v, Object pattern) {
			if (v == null || pattern == null) {
				return false;
			}
			StringBuilder re = new StringBuilder();
			for (char ch : pattern.toString().toCharArray()) {
				re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
			}
			return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v.toString()).matches();
		}

		private String op() {
			skip();
			for (String op : new String[] { "<>", "!=", "<=", ">=", "=", "<", ">" }) {
				if (s.startsWith(op, pos)) {
					pos += op.length();
					return op;
				}
			}
			throw error();
		}

		private Operand operand() {
			skip();
			if (pos >= s.length()) {
				throw error();
			}
			char ch = s.charAt(pos);
			if (ch == '\'') {
				final String text = quoted();
				return (b, e) -> text;
			}
			if (ch == '{') {
				pos++;
				while (pos < s.length() && Character.isLetter(s.charAt(pos))) {
					pos++;
				}
				skip();
				final Timestamp t = Form.toTime(quoted());
				expect('}');
				if (t == null) {
					throw error();
				}
				return (b, e) -> t;
			}
			if (Character.isDigit(ch) || ch == '-' || ch == '.') {
				int start = pos++;
				while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
					pos++;
				}
				final BigDecimal n = number(s.substring(start, pos));
				if (n == null) {
					throw error();
				}
				return (b, e) -> n;
			}
			if (Character.isLetter(ch) || ch == '_') {
				int start = pos;
				while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) {
					pos++;
				}
				final Col c = col(s.substring(start, pos));
				return (b, e) -> c.raw(b, e);
			}
			throw error();
		}

		private String quoted() {
			expect('\'');
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (pos >= s.length()) {
					throw error();
				}
				char ch = s.charAt(pos++);
				if (ch == '\'') {
					if (pos < s.length() && s.charAt(pos) == '\'') {
						sb.append('\'');
						pos++;
					} else {
						return sb.toString();
					}
				} else {
					sb.append(ch);
				}
			}
		}

		private boolean word(String w) {
			skip();
			int end = pos + w.length();
			if (s.regionMatches(true, pos, w, 0, w.length()) && (end == s.length() || !Character.isLetterOrDigit(s.charAt(end)) && s.charAt(end) != '_')) {
				pos = end;
				return true;
			}
			return false;
		}

		private boolean accept(char ch) {
			skip();
			if (pos < s.length() && s.charAt(pos) == ch) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(char ch) {
			if (!accept(ch)) {
				throw error();
			}
		}

		private void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}
	}
}
