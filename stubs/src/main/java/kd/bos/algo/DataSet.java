// Stand-in for the host platform's data set (kd.bos.algo): the rows of a query, in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet {
	private final String[] fields;
	private final List<Map<String, Object>> rows;
	private int next;

	public DataSet(String[] fields, List<Map<String, Object>> rows) {
		this.fields = fields;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		Field[] fs = new Field[fields.length];
		for (int i = 0; i < fs.length; i++) {
			fs[i] = new Field(fields[i]);
		}
		return new RowMeta(fs);
	}

	public boolean hasNext() {
		return next < rows.size();
	}

	public Row next() {
		return new Row(rows.get(next++));
	}

	public DataSet filter(FilterFunction function) {
		List<Map<String, Object>> kept = new ArrayList<>();
		for (Map<String, Object> row : rows.subList(next, rows.size())) {
			if (function.test(new Row(row))) {
				kept.add(row);
			}
		}
		return new DataSet(fields, kept);
	}

	public DataSet copy() {
		return new DataSet(fields, new ArrayList<>(rows.subList(next, rows.size())));
	}

	public int count(String field, boolean distinct) {
		List<Map<String, Object>> rest = rows.subList(next, rows.size());
		if (!distinct) {
			return rest.size();
		}
		Set<Object> values = new HashSet<>();
		for (Map<String, Object> row : rest) {
			values.add(new Row(row).get(field));
		}
		return values.size();
	}

	public DataSet range(int start, int length) {
		List<Map<String, Object>> rest = rows.subList(next, rows.size());
		int from = Math.min(Math.max(start, 0), rest.size());
		int to = Math.min(from + Math.max(length, 0), rest.size());
		return new DataSet(fields, new ArrayList<>(rest.subList(from, to)));
	}

	public void close() {
		next = rows.size();
	}
}
