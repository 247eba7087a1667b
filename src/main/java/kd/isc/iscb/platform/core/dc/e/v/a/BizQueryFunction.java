/*
 * Script function bizQuery that runs QueryServiceHelper.query with an entity, a comma-separated
 * field list, filters from toFilters and an optional order. Each result row is copied into a
 * LinkedHashMap keyed by the trimmed field names, in the order requested.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 bizQuery(实体, "属性1,属性2", 过滤条件[, 排序])：查询本平台的业务数据，返回各行（属性到值的 Map）。
 * 过滤条件为 属性 到 值 的 Map（相等），或 [属性, 比较符, 值] 的列表，各条件同时成立
 */
public class BizQueryFunction implements NativeFunction {
	@Override
	public String name() {
		return "bizQuery";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Both the entity and the field list are required. Filter and order are optional.
		if (args.length < 2 || D.s(args[0]) == null || D.s(args[1]) == null) {
			throw new IscBizException(ResManager.loadKDString("请指定要查询的实体和属性。", "BizQueryFunction_0", "isc-iscb-platform-formplugin"));
		}
		String entity = D.s(args[0]);
		String fields = D.s(args[1]);
		QFilter[] filters = toFilters(args.length > 2 ? args[2] : null);
		String orderBy = args.length > 3 ? D.s(args[3]) : null;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (DynamicObject obj : QueryServiceHelper.query(entity, fields, filters, orderBy)) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			// Row keys use trimmed names, so "id, name" yields keys "id" and "name".
			for (String field : fields.split(",")) {
				row.put(field.trim(), obj.get(field.trim()));
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * A Map gives one equality filter per entry, e.g. {"number": "A01"} becomes number = A01. A
	 * List must hold triples such as [["qty", ">", 0]]. Null gives an empty array, meaning no
	 * filter, and any other type throws.
	 */
	static QFilter[] toFilters(Object filter) {
		List<QFilter> filters = new ArrayList<QFilter>();
		if (filter instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) filter).entrySet()) {
				filters.add(new QFilter(D.s(e.getKey()), "=", e.getValue()));
			}
		} else if (filter instanceof List) {
			for (Object item : (List<?>) filter) {
				// Each item must be a list of exactly three elements.
				if (!(item instanceof List) || ((List<?>) item).size() != 3) {
					throw new IscBizException(String.format(ResManager.loadKDString("过滤条件应为 [属性, 比较符, 值]：%s", "BizQueryFunction_1",
							"isc-iscb-platform-formplugin"), item));
				}
				List<?> c = (List<?>) item;
				filters.add(new QFilter(D.s(c.get(0)), D.s(c.get(1)), c.get(2)));
			}
		} else if (filter != null) {
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的过滤条件：%s", "BizQueryFunction_2",
					"isc-iscb-platform-formplugin"), filter));
		}
		return filters.toArray(new QFilter[filters.size()]);
	}
}
