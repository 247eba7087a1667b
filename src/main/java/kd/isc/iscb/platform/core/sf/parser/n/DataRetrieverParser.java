/*
 * Turns a data-retriever node's configuration into a runtime behaviour. parse validates the node
 * once at build time: it needs a source object, a target variable and at least one field. It
 * captures the filter and sort entries and decides from the variable definition whether the target
 * gets all rows or only the first. At run time the behaviour resolves filter values against the
 * current scope, reads rows through read, orders them with sort and stores the result.
 * ScriptParser.waitRetry wraps the whole behaviour, so the premise and on-failure scripts apply to
 * it.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Activity;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.Script;

/**
 * 取数节点：经源集成对象（data_schema）所属数据源的连接读取数据，取数字段（retriever_entries）组成的行
 * 按条件（filter_entries：值为表达式 filter_value 或常量 filter_value_fixed）过滤、按 sort_entries 排序后
 * 赋给变量（assignment_var）：数组变量得到全部行，其它变量得到第一行（没有数据时为 null）；按等待-重试脚本等待（ScriptParser.waitRetry）
 */
public class DataRetrieverParser {

	@SuppressWarnings("unchecked")
	public static Activity.Behavior parse(Flow flow, Map<String, Object> node) {
		Object title = node.get("title");
		Map<String, Object> schema = (Map<String, Object>) node.get("data_schema");
		// A missing data_schema map yields 0, which the next check rejects in the same way as an
		// unset id.
		final long metaId = schema == null ? 0L : D.l(schema.get("id"));
		if (metaId == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("取数节点“%s”没有设置源集成对象。", "DataRetrieverParser_0",
					"isc-iscb-platform-formplugin"), title));
		}
		Map<String, Object> assignment = (Map<String, Object>) node.get("assignment_var");
		final String var = assignment == null ? null : D.s(assignment.get("var"));
		if (var == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("取数节点“%s”没有设置赋值变量。", "DataRetrieverParser_1",
					"isc-iscb-platform-formplugin"), title));
		}
		final List<String> fields = new ArrayList<String>();
		// Entries without a reader_field are skipped rather than rejected, so the field list may
		// be shorter than the entry list; only a list with no usable field fails.
		for (Map<String, Object> e : list(node.get("retriever_entries"))) {
			if (D.s(e.get("reader_field")) != null) {
				fields.add(D.s(e.get("reader_field")));
			}
		}
		if (fields.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("取数节点“%s”没有设置取数字段。", "DataRetrieverParser_2",
					"isc-iscb-platform-formplugin"), title));
		}
		final List<Map<String, Object>> filters = list(node.get("filter_entries"));
		final List<Map<String, Object>> sorts = list(node.get("sort_entries"));
		Variable v = flow.getVariables().get(var);
		Map<String, Object> vd = v == null ? null : (Map<String, Object>) v.getAttribute("define");
		// If the variable is not declared in the flow, or has no define attribute, it is treated
		// as an array and receives every row.
		final boolean array = vd == null || D.x(vd.get("is_array"));
		// The definition id is captured here so that read can look up the licence of this service
		// flow.
		final long defId = D.l(flow.getAttribute("define_id"));
		return ScriptParser.waitRetry(flow, node, new Activity.Behavior() {
			@Override
			public void execute(Execution e, Map<String, Object> scope) {
				// Filters are resolved again on every execution, so expressions see the variable
				// values of that moment.
				List<Map<String, Object>> rows = read(metaId, fields, conditions(filters, scope), defId);
				sort(rows, sorts);
				// Example: with three rows read and a non-array variable, the variable gets only
				// the first row after sorting. With zero rows it gets null, while an array
				// variable gets an empty list.
				scope.put(var, array ? rows : rows.isEmpty() ? null : rows.get(0));
			}
		});
	}

	private static List<Map<String, Object>> read(long metaId, List<String> fields, List<Map<String, Object>> filters, long defId) {
		// The schema record is loaded on every call rather than at parse time, and a missing
		// record fails the execution, not the parse.
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		if (meta == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象(%s)不存在。", "DataRetrieverParser_3",
					"isc-iscb-platform-formplugin"), metaId));
		}
		// Each requested field maps to 1; LinkedHashMap keeps the field order of the node
		// configuration.
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		for (String f : fields) {
			requires.put(f, 1);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// 连接所服务的资源的许可：与服务流程一致
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", defId));
		// Both handles start as null so the finally block can close whatever was opened before a
		// failure. The licence pushed just above is popped there too, which keeps push and pop
		// paired.
		ConnectionWrapper cn = null;
		ObjectReader<Map<String, Object>> reader = null;
		try {
			cn = ConnectionUtil.getConnectionByMeta(meta);
			reader = ConnectionManager.query(cn, meta.getString("full_name"), requires, filters, null);
			// Reads until the reader returns null.
			for (Map<String, Object> r = reader.read(); r != null; r = reader.read()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (String f : fields) {
					Object value = r.get(f);
					// A field value that is a DynamicObject is replaced by its primary key, so
					// rows hold plain values. Only the configured fields are copied, in configured
					// order.
					row.put(f, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
				}
				rows.add(row);
			}
		} finally {
			// Closing runs in the reverse order of opening: the reader, then the connection, then
			// the licence pushed before the try.
			DbUtil.close(reader);
			ConnectorUtil.close(cn);
			ConnectionManager.popResLicense();
		}
		return rows;
	}

	/** 过滤条件的值：表达式在变量上求值，否则取常量；比较符写法统一（IS_NULL 为 is null） */
	private static List<Map<String, Object>> conditions(List<Map<String, Object>> filters, Map<String, Object> scope) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(filters.size());
		for (Map<String, Object> f : filters) {
			// Each entry is copied, so the node configuration shared by all executions is not
			// altered.
			Map<String, Object> c = new HashMap<String, Object>(f);
			String expr = D.s(f.get("filter_value"));
			// A blank filter_value expression falls back to filter_value_fixed. The expression is
			// compiled on every call and evaluated on a copy of the scope, so assignments it makes
			// do not reach the scope.
			c.put("filter_value", expr != null && !expr.trim().isEmpty()
					? Script.compileSimpleScript(expr).eval(new HashMap<String, Object>(scope)) : f.get("filter_value_fixed"));
			String compare = D.s(f.get("filter_compare"));
			if (compare != null) {
				// Example: IS_NOT_NULL becomes is not null.
				c.put("filter_compare", compare.replace('_', ' ').toLowerCase());
			}
			list.add(c);
		}
		return list;
	}

	private static void sort(List<Map<String, Object>> rows, List<Map<String, Object>> sorts) {
		Comparator<Map<String, Object>> comparator = null;
		// Entries are chained in list order: the first is the primary key and later ones break
		// ties. Example: entries (a asc, b desc) sort by a ascending, then by b descending among
		// rows with equal a.
		for (Map<String, Object> s : sorts) {
			final String field = D.s(s.get("sort_field"));
			Comparator<Map<String, Object>> c = new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return ConnectionManager.compareValues(a.get(field), b.get(field));
				}
			};
			// Any sort_mode other than desc, including an unset one, means ascending.
			if ("desc".equalsIgnoreCase(D.s(s.get("sort_mode")))) {
				c = c.reversed();
			}
			comparator = comparator == null ? c : comparator.thenComparing(c);
		}
		// With no sort entries, rows stay in read order.
		if (comparator != null) {
			Collections.sort(rows, comparator);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		// Anything that is not a List, including null, becomes an empty list, so the callers'
		// loops need no null checks.
		return o instanceof List ? (List<Map<String, Object>>) o : Collections.<Map<String, Object>>emptyList();
	}
}
