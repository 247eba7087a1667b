/*
 * Converts a source value through a conversion rule loaded by id, choosing the branch by
 * rule_type. A composite rule runs its sub-rules in order, passing each result to the next. A
 * script rule evaluates a compiled script, and an sql rule queries the rule's data source over
 * JDBC. Any other type looks the value up in isc_mapping_data. Rules, compiled scripts and
 * looked-up results are cached for the converter's lifetime. Changes made after first use are not
 * seen by the same instance.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * 值转换规则（isc_value_conver_rule）：人工映射、候选键映射与对照表按规则的映射数据（isc_mapping_data）由源值查目标值；
 * SQL 规则在目标系统上执行（? 为源值，取 result 列）；脚本规则以 value、src 求值；组合规则依次应用其子规则。
 * 一次执行中规则与查到的映射缓存在转换器里。源值为空时不转换
 */
public class ValueConverter {
	private static final String RULE = "isc_value_conver_rule";
	private final Map<Long, DynamicObject> rules = new HashMap<Long, DynamicObject>();
	private final Map<String, Object> mapped = new HashMap<String, Object>();
	private final Map<Long, Script> scripts = new HashMap<Long, Script>();

	public Object convert(long ruleId, Object value, Map<String, Object> src) {
		// Null and the empty string are returned unchanged without loading the rule.
		if (value == null || "".equals(value)) {
			return value;
		}
		// Lists are converted element by element through recursion, so nested lists are handled
		// too.
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object v : (List<?>) value) {
				list.add(convert(ruleId, v, src));
			}
			return list;
		}
		DynamicObject rule = getRule(ruleId);
		String type = D.s(rule.get("rule_type"));
		if ("composite".equals(type)) {
			for (DynamicObject sub : (DynamicObjectCollection) rule.get("sub_rules")) {
				// A composite rule with no sub-rules returns the value unchanged.
				value = convert(sub.getLong("sub_rule_id"), value, src);
			}
			return value;
		} else if ("script".equals(type)) {
			return evalScript(rule, value, src);
		} else if ("sql".equals(type)) {
			return querySql(rule, value);
		}
		// Any type other than composite, script or sql falls through to the mapping-data lookup.
		return lookup(rule, value);
	}

	private DynamicObject getRule(long ruleId) {
		DynamicObject rule = rules.get(ruleId);
		// Only rules that are found are cached; a missing id throws on every call.
		if (rule == null) {
			rule = BusinessDataServiceHelper.loadSingle(ruleId, RULE);
			if (rule == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("值转换规则（%s）不存在。", "ValueConverter_0",
						"isc-iscb-platform-formplugin"), ruleId));
			}
			rules.put(ruleId, rule);
		}
		return rule;
	}

	/** 人工映射、候选键映射、对照表：规则的映射数据 */
	private Object lookup(DynamicObject rule, Object value) {
		String src = D.s(value);
		// The cache key is the rule id and the source text joined by "#".
		String key = rule.getPkValue() + "#" + src;
		if (mapped.containsKey(key)) {
			return mapped.get(key);
		}
		DynamicObject row = QueryServiceHelper.queryOne("isc_mapping_data", "tar_value", new QFilter[] {
				new QFilter("mapping_rule", "=", rule.getPkValue()), new QFilter("src_value", "=", src) });
		// A missing row or a null target throws instead of returning null. Failures are not
		// cached, so a retry after mapping data is added queries again.
		if (row == null || D.s(row.get("tar_value")) == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("值转换规则“%1$s”中找不到源值“%2$s”对应的目标值，请补充映射数据。",
					"ValueConverter_1", "isc-iscb-platform-formplugin"), rule.getString("name"), src));
		}
		mapped.put(key, row.get("tar_value"));
		return row.get("tar_value");
	}

	private Object evalScript(DynamicObject rule, Object value, Map<String, Object> src) {
		long id = D.l(rule.getPkValue());
		Script script = scripts.get(id);
		if (script == null) {
			script = IscScript.compile(rule.getString("isc_script"));
			scripts.put(id, script);
		}
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("value", value);
		// A null src becomes an empty map, so scripts can always refer to src.
		ctx.put("src", src == null ? Collections.emptyMap() : src);
		return script.eval(ctx);
	}

	/** SQL 规则：在规则的目标系统上执行 */
	private Object querySql(DynamicObject rule, Object value) {
		String sql = D.s(rule.get("sql"));
		DynamicObject ds = rule.getDynamicObject("target_data_source");
		if (sql == null || ds == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("SQL 值转换规则“%s”没有 SQL 或目标系统。",
					"ValueConverter_2", "isc-iscb-platform-formplugin"), rule.getString("name")));
		}
		// Results are cached under the same key format, including null results, so a value with no
		// matching row is not queried twice.
		String key = rule.getPkValue() + "#" + D.s(value);
		if (mapped.containsKey(key)) {
			return mapped.get(key);
		}
		List<Object> params = new ArrayList<Object>();
		// Adds one parameter per '?', all bound to the same value, so "... where a = ? or b = ?"
		// binds the value twice. Question marks inside string literals are counted as well.
		for (int i = sql.indexOf('?'); i >= 0; i = sql.indexOf('?', i + 1)) {
			params.add(value);
		}
		// Reloads the full data source record to read dblink_id and to run the connection check.
		ds = BusinessDataServiceHelper.loadSingle(ds.getPkValue(), "isc_data_source");
		ConnectionManager.checkConnection(ds);
		// Try-with-resources closes the connection wrapper, including when the non-JDBC case
		// throws.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(ds.getLong("dblink_id"))) {
			if (!(cn instanceof JdbcConnectionWrapper)) {
				throw new IscBizException(String.format(ResManager.loadKDString("SQL 值转换规则“%s”的目标系统不是数据库。",
						"ValueConverter_3", "isc-iscb-platform-formplugin"), rule.getString("name")));
			}
			Connection c = ((JdbcConnectionWrapper) cn).getConnection();
			DataRow row = DbUtil.executeRow(c, sql, params, null);
			// Only the "result" column of the returned row is used.
			Object result = row == null ? null : row.get("result");
			mapped.put(key, result);
			return result;
		}
	}
}
