/*
 * Builds the starter for flows triggered by events on an integration object. parse checks that
 * meta is set and makes selector_entry a list, then wraps the node in an EventStarter. The starter
 * loads the triggering object on demand, hands out a copied configuration, and on start assigns
 * the event data to the target variable.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;

/**
 * 事件触发的开始节点：meta 为触发事件的集成对象（isc_metadata_schema 的 id），selector_entry 为事件数据要读取的字段，
 * assignment_var 为接收事件数据的变量（未设置时为第一个输入变量）
 */
public class EventStarterParser {

	public static class EventStarter extends FlowStarter {
		EventStarter(Map<String, Object> node) {
			super(Type.EVENT, node);
		}

		/** 触发事件的集成对象 */
		public DynamicObject getMeta() {
			// The object is loaded on every call, not cached, and a missing record raises a
			// business error naming the node.
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(D.l(getNode().get("meta")), "isc_metadata_schema");
			if (meta == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("事件触发节点“%s”的集成对象不存在。", "EventStarterParser_0",
						"isc-iscb-platform-formplugin"), getNode().get("title")));
			}
			return meta;
		}

		/** 节点的配置（副本） */
		@SuppressWarnings("unchecked")
		public Map<String, Object> getNodeInfo() {
			// Round-tripping through JSON yields a copy that callers can change without touching
			// the node held by the starter.
			return (Map<String, Object>) Json.toObject(Json.toString(getNode()));
		}

		/** 事件数据（第一个参数）赋给接收事件数据的变量 */
		@Override
		public void assign(FlowRuntime runtime, Object[] args) {
			String var = D.s(getNode().get("assignment_var"));
			if (var == null) {
				// Without an assignment_var and with no input variables, the event data is dropped
				// and nothing is assigned.
				List<? extends Variable> inputs = runtime.getFlow().getInputVariables();
				if (inputs.isEmpty()) {
					return;
				}
				var = inputs.get(0).getName();
			}
			// Only the first argument is used; null or empty arguments assign null.
			runtime.set(var, args == null || args.length == 0 ? null : args[0]);
		}
	}

	public static EventStarter parse(Map<String, Object> node) {
		if (D.l(node.get("meta")) == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("事件触发节点“%s”没有设置触发事件的集成对象。", "EventStarterParser_1",
					"isc-iscb-platform-formplugin"), node.get("title")));
		}
		// A missing or non-list selector_entry is replaced by an empty list, which changes the
		// node map passed in.
		if (!(node.get("selector_entry") instanceof List)) {
			node.put("selector_entry", new ArrayList<Object>());
		}
		return new EventStarter(node);
	}
}
