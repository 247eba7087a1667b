/*
 * Starts one run of a data copy trigger from a script as if an event had fired, limited to the
 * source rows that match the given key values. call checks the arguments and resolves the trigger
 * id with findTrigger. filterItems turns the key map into bracketed filter rows. An execution
 * record is then created with those rows as parameters, started, and its number returned.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 StartEventDataCopy(启动方案的编码或 id, 源数据的键值)：如同事件触发，启动数据集成方案的一次执行，
 * 只处理键值（源单属性 到 值 的 Map，各属性同时相等；值为列表时为其中之一）所指的源数据；返回执行记录的编号
 */
public class StartEventDataCopy implements NativeFunction {
	private static final String TRIGGER = "isc_data_copy_trigger";

	@Override
	public String name() {
		return "StartEventDataCopy";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Rejects calls with fewer than two arguments, or whose second argument is not a non-empty
		// Map, so a run started here is always limited by at least one key.
		if (args.length < 2 || !(args[1] instanceof Map) || ((Map<?, ?>) args[1]).isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("请指定启动方案和源数据的键值（Map）。", "StartEventDataCopy_0", "isc-iscb-platform-formplugin"));
		}
		long triggerId = findTrigger(args[0]);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("$is_filter", Boolean.TRUE);
		params.put("$filter_items", filterItems((Map<?, ?>) args[1]));
		// The record is created before it is started, and the number returned is the one on that
		// created record.
		DynamicObject execution = DataCopyTask.create(triggerId, params);
		DataCopyTask.start(execution);
		return execution.getString("number");
	}

	static long findTrigger(Object trigger) {
		// A Number argument is matched against id and anything else against number as text, so the
		// string '100' is looked up as a code, not as an id.
		QFilter filter = trigger instanceof Number ? new QFilter("id", "=", D.l(trigger)) : new QFilter("number", "=", D.s(trigger));
		DynamicObject obj = QueryServiceHelper.queryOne(TRIGGER, "id", new QFilter[] { filter });
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("启动方案 %s 不存在。", "StartEventDataCopy_1", "isc-iscb-platform-formplugin"), trigger));
		}
		return obj.getLong("id");
	}

	private static List<Map<String, Object>> filterItems(Map<?, ?> keys) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(keys.size());
		for (Map.Entry<?, ?> e : keys.entrySet()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("filter_left_bracket", "(");
			item.put("filter_column", D.s(e.getKey()));
			// A List value becomes an in comparison whose value is the list's JSON text. Any other
			// value is compared with =.
			item.put("filter_compare", e.getValue() instanceof List ? "in" : "=");
			// 列表如同手工执行时输入的 [值1, 值2]
			item.put("filter_value", e.getValue() instanceof List ? Json.toString(e.getValue()) : e.getValue());
			item.put("filter_right_bracket", ")");
			// Every item after the first is linked with AND, in the map's iteration order. For
			// example, {billno: A1, org: [1, 2]} gives (billno = A1) AND (org in the JSON text of
			// [1, 2]).
			if (!items.isEmpty()) {
				item.put("filter_link", "AND");
			}
			items.add(item);
		}
		return items;
	}
}
