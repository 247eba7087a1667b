/*
 * Collects QFilter conditions one at a time and returns them as the array the query helpers take.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件的构造
 */
public class QFilterUtil {

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Filters keep the order of put calls; build returns a new array and leaves the list
		 * intact, so the builder can keep adding.
		 */
		private final List<QFilter> filters = new ArrayList<QFilter>();

		public Builder put(String field, String cp, Object value) {
			filters.add(new QFilter(field, cp, value));
			return this;
		}

		public QFilter[] build() {
			return filters.toArray(new QFilter[filters.size()]);
		}
	}
}
