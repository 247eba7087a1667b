// Stand-in for the host platform's query filter (kd.bos): property path, operator, value, and
// the filters joined to it with and/or (the ORM turns it into SQL, see kd.bos.orm.ORM).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one condition plus and/or links appended in call order; and and or return this, so chained
 * calls all attach to the first filter, and getNests(true) lists linked filters depth-first.
 * Nothing is checked here.
 */
public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new QFilterNest("AND", filter));
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new QFilterNest("OR", filter));
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The filters joined to this one; with children, also those joined to them. */
	public List<QFilterNest> getNests(boolean withChildren) {
		List<QFilterNest> all = new ArrayList<>();
		for (QFilterNest nest : nests) {
			all.add(nest);
			if (withChildren) {
				all.addAll(nest.getFilter().getNests(true));
			}
		}
		return all;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder().append(property).append(' ').append(cp).append(' ').append(value);
		for (QFilterNest nest : nests) {
			s.insert(0, '(').append(") ").append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
		}
		return s.toString();
	}

	public static class QFilterNest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String op;
		private final QFilter filter;

		public QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
