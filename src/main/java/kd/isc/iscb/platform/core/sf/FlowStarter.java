/*
 * Ties a flow's start mode to its start node. Type maps each init mode to the node type the parser
 * must find at the start of the diagram, and it can produce a minimal diagram for that mode. A
 * FlowStarter instance keeps the chosen mode together with the start node's configuration. When a
 * run begins, assign copies the call arguments into the flow's input variables by position.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;

/**
 * 流程的启动节点：启动方式（isc_service_flow 的 init_mode）与节点的配置；启动时把参数赋给输入变量
 */
public class FlowStarter {

	/** 启动方式，各有启动节点的类型与新流程的默认流程图（启动节点连到结束节点） */
	public enum Type {
		/**
		 * Each node type string must equal the type of the diagram's start node; ServiceFlowParser
		 * rejects a flow whose start node type differs from its mode's.
		 */
		MANUAL("ManualStarter"), TIMER("TimerStarter"), EVENT("EventStarter"), SUB_FLOW("SubFlowStarter");

		private final String nodeType;

		Type(String nodeType) {
			this.nodeType = nodeType;
		}

		public String getNodeType() {
			return nodeType;
		}

		/** 启动节点类型对应的启动方式，不是启动节点时为 null */
		public static Type ofNode(String nodeType) {
			for (Type t : values()) {
				// Linear search over the four constants. Any other type, including End or null,
				// gives null, which is how the parser tells start nodes from the rest.
				if (t.nodeType.equals(nodeType)) {
					return t;
				}
			}
			return null;
		}

		public String defaultDiagram() {
			String start = ResManager.loadKDString("开始", "FlowStarter_0", "isc-iscb-platform-formplugin");
			String end = ResManager.loadKDString("结束", "FlowStarter_1", "isc-iscb-platform-formplugin");
			// Node ids 1 and 2 are joined by link 3. The localized titles are passed through
			// Json.toString, so they are spliced in as JSON string values.
			return "{\"nodes\": {\"1\": {\"id\": \"1\", \"type\": \"" + nodeType + "\", \"title\": " + Json.toString(start)
					+ ", \"x\": 60, \"y\": 160, \"w\": 100, \"h\": 40}, \"2\": {\"id\": \"2\", \"type\": \"End\", \"title\": "
					+ Json.toString(end) + ", \"x\": 560, \"y\": 160, \"w\": 100, \"h\": 40}}, \"links\": {\"3\": {\"id\": \"3\", "
					+ "\"type\": \"Transition\", \"source\": \"1\", \"target\": \"2\"}}, \"count\": \"3\"}";
		}
	}

	private final Type type;
	private final Map<String, Object> node;

	public FlowStarter(Type type, Map<String, Object> node) {
		this.type = type;
		this.node = node;
	}

	public Type getType() {
		return type;
	}

	public Map<String, Object> getNode() {
		return node;
	}

	/** 启动参数依次赋给输入变量，按变量的类型转换 */
	public void assign(FlowRuntime runtime, Object[] args) {
		List<? extends Variable> inputs = runtime.getFlow().getInputVariables();
		// Pairing stops at the shorter of the two lists; for example, three arguments for two
		// inputs assign only the first two. A null args assigns nothing, and inputs without a
		// matching argument are left untouched.
		for (int i = 0; args != null && i < args.length && i < inputs.size(); i++) {
			Variable v = inputs.get(i);
			// Each argument goes through ServiceFlowParser.convert with the variable's stored
			// define, so start arguments follow the same type rules as initial values.
			runtime.set(v.getName(), ServiceFlowParser.convert(args[i], v));
		}
	}
}
