/*
 * Turns the define JSON of a released service flow into an executable Flow and keeps one per
 * released id. getFlow loads the define, and parse reads its attributes, variables and resources.
 * buildBlock then turns the diagram's nodes and links into activities and transitions and checks
 * the graph; nodes get their work from the per-type parsers, and conditional links get a compiled
 * script. convert applies a variable's declared type to raw values and is used both for initial
 * values here and for start arguments in FlowStarter.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.platform.core.sf.parser.n.DataRetrieverParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.LoopBlockParser;
import kd.isc.iscb.platform.core.sf.parser.n.ScriptParser;
import kd.isc.iscb.platform.core.sf.parser.n.SubFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Activity;
import kd.isc.iscb.util.flow.core.Block;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * 服务流程的解析：已发布流程（isc_service_flow_r）的定义编译为运行模型 Flow，按发布 id 缓存。
 * 定义（ServiceFlowReleaser.generateFlowDefine）有流程的编码、名称、启动方式、是否轻量（light）、是否互斥（mutex）、
 * 变量、依赖资源（脚本节点按别名引用）与流程图（diagram：nodes、links）
 */
public class ServiceFlowParser implements Const {
	/**
	 * Keyed by released id. Each release is saved as a new record with its own id, so a new
	 * release is parsed afresh rather than served from an older entry.
	 */
	private static final Map<Long, Flow> FLOWS = new ConcurrentHashMap<Long, Flow>();

	/** 服务流程最新发布的版本的 id，未发布时为 0 */
	public static long findReleasedFlowId(long defId) {
		DynamicObjectCollection rows = QueryServiceHelper.query("isc_service_flow_r", "id",
				new QFilter[] { new QFilter("flow", "=", defId) }, "id desc", 1);
		return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
	}

	/** 已发布流程的运行模型 */
	public static Flow getFlow(long releasedId) {
		Flow flow = FLOWS.get(releasedId);
		if (flow == null) {
			// Only the define field is loaded.
			DynamicObject r = BusinessDataServiceHelper.loadSingle(releasedId, "isc_service_flow_r", "define");
			if (r == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("已发布的流程(%s)不存在。", "ServiceFlowParser_0",
						"isc-iscb-platform-formplugin"), releasedId));
			}
			// The released id, as text, becomes the Flow id.
			flow = parse(toMap(r.getString("define")), String.valueOf(releasedId));
			// Only a successful parse is cached; a define that throws is parsed again on the next
			// call.
			FLOWS.put(releasedId, flow);
		}
		return flow;
	}

	public static FlowStarter getStarter(Flow flow) {
		return (FlowStarter) flow.getAttribute("starter");
	}

	/** 互斥的流程（定义的 mutex）同一时刻只运行一个实例：其互斥键，不互斥时为 null */
	public static Object getMutex(Flow flow) {
		// All releases of one definition share one key; for example, define_id 42 gives
		// "isc_sf_mutex/42" for old and new releases alike.
		return D.x(flow.getAttribute("mutex")) ? "isc_sf_mutex/" + flow.getAttribute("define_id") : null;
	}

	/** 流程定义编译为运行模型；定义有错时抛出说明错误的异常 */
	@SuppressWarnings("unchecked")
	public static Flow parse(Map<String, Object> define, String id) {
		Flow flow = new Flow(id, D.s(define.get("name")));
		// define_id is the definition's own id, not the released id, and getMutex builds its key
		// from it.
		flow.setAttribute("define_id", D.l(define.get("id")));
		flow.setAttribute("number", define.get("number"));
		flow.setAttribute("light", D.x(define.get("light")));
		flow.setAttribute("mutex", D.x(define.get("mutex")));
		// A missing variables list, like a missing resources list below, is treated as empty.
		List<Map<String, Object>> vars = (List<Map<String, Object>>) define.get("variables");
		for (Map<String, Object> v : vars == null ? Collections.<Map<String, Object>>emptyList() : vars) {
			String name = D.s(v.get("name"));
			// Rows without a name are skipped and never become variables.
			if (name == null) {
				continue;
			}
			Object init = v.get("init_value");
			// A blank or whitespace-only initial value means no initial value; anything else goes
			// through convert with this row's own define.
			Variable var = new Variable(name, D.s(v.get("title")), D.s(init) == null || D.s(init).trim().isEmpty() ? null : convert(init, v),
					D.x(v.get("is_input")),
					D.x(v.get("is_output")));
			// The raw row is kept on the variable so that convert(Object, Variable) can later find
			// its category and type.
			var.setAttribute("define", v);
			flow.addVariable(var);
		}
		Map<String, Object> resources = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> res = (List<Map<String, Object>>) define.get("resources");
		for (Map<String, Object> r : res == null ? Collections.<Map<String, Object>>emptyList() : res) {
			try {
				// Keyed by alias, the name scripts use; a later row with the same alias replaces
				// the earlier one.
				resources.put(D.s(r.get("alias")), ResourceCategory.of(D.s(r.get("category"))).create(D.l(r.get("id")), D.s(r.get("number")),
						D.s(r.get("name"))));
			} catch (IscBizException e) {
				// 脚本不能引用的资源类别：不放入脚本的上下文
			}
		}
		flow.setAttribute("resources", resources);
		String mode = D.s(define.get("init_mode"));
		// A missing init_mode means MANUAL; an unknown value makes valueOf throw
		// IllegalArgumentException.
		FlowStarter.Type type = FlowStarter.Type.valueOf(mode == null ? FlowStarter.Type.MANUAL.name() : mode);
		Map<String, Object> diagram = (Map<String, Object>) define.get("diagram");
		if (diagram == null) {
			// Without a diagram, the flow is just the mode's start node linked to End.
			diagram = toMap(type.defaultDiagram());
		}
		// Only this top-level call may return a start node; nested blocks reject one.
		Activity start = buildBlock(flow, flow.getBlock(), (Map<String, Object>) diagram.get("nodes"),
				(Map<String, Object>) diagram.get("links"), true);
		if (start == null) {
			throw new IscBizException(ResManager.loadKDString("流程图没有开始节点。", "ServiceFlowParser_1", "isc-iscb-platform-formplugin"));
		}
		// For example, init_mode TIMER needs a TimerStarter start node, so a ManualStarter there
		// fails here.
		if (!type.getNodeType().equals(start.getType())) {
			throw new IscBizException(String.format(ResManager.loadKDString("开始节点“%1$s”的类型与流程的启动方式 %2$s 不符。",
					"ServiceFlowParser_2", "isc-iscb-platform-formplugin"), start.getTitle(), type.name()));
		}
		flow.getBlock().setStart(start);
		// Event starters get their own parser for the node's settings; every other mode keeps the
		// node define as it is.
		flow.setAttribute("starter", type == FlowStarter.Type.EVENT ? EventStarterParser.parse(start.getDefine())
				: new FlowStarter(type, start.getDefine()));
		return flow;
	}

	/**
	 * 节点与连线编译到块中；顶层的块返回其开始节点。检查：节点类型、开始节点只在顶层且只有一个、
	 * 结束节点没有出去的连线、顶层其它节点都有出去的连线、一个节点至多一条不带条件的连线
	 */
	public static Activity buildBlock(Flow flow, Block block, Map<String, Object> nodes, Map<String, Object> links, boolean top) {
		Activity start = null;
		// First pass: every node becomes an activity before any link is read, so links can refer
		// to any node whatever the map order.
		for (Object o : nodes == null ? Collections.emptyList() : nodes.values()) {
			Map<String, Object> node = toNode(o);
			Activity a = parseNode(flow, node);
			// A second start node, or any start node inside a nested block, is rejected as soon as
			// it is seen.
			if (FlowStarter.Type.ofNode(a.getType()) != null) {
				if (!top || start != null) {
					throw new IscBizException(String.format(ResManager.loadKDString("开始节点“%s”多余：流程只能有一个开始节点，节点块里不能有开始节点。",
							"ServiceFlowParser_3", "isc-iscb-platform-formplugin"), a.getTitle()));
				}
				start = a;
			}
			block.add(a);
		}
		for (Object o : links == null ? Collections.emptyList() : links.values()) {
			Map<String, Object> link = toNode(o);
			String type = D.s(link.get("type"));
			String title = D.s(link.get("title"));
			Transition.Condition condition = null;
			// An unknown link type fails in category. Only ConditionTransition links get a
			// condition; the others are unconditional.
			if (TransitionCategory.ConditionTransition == category(TransitionCategory.class, type, link)) {
				// Error messages name the link by its title, or by its id when it has none.
				condition = parseCondition(D.s(link.get("condition")), title == null ? D.s(link.get("id")) : title);
			}
			block.connect(D.s(link.get("id")), title, D.s(link.get("source")), D.s(link.get("target")), condition);
		}
		// Third pass, after all links exist, so every outgoing list is complete.
		for (Activity a : block.getActivities()) {
			boolean end = NodeCategory.End.name().equals(a.getType());
			if (end && !a.getOutgoing().isEmpty()) {
				throw new IscBizException(String.format(ResManager.loadKDString("结束节点“%s”不能有出去的连线。", "ServiceFlowParser_4",
						"isc-iscb-platform-formplugin"), a.getTitle()));
			}
			int plain = 0;
			for (Transition t : a.getOutgoing()) {
				// Counts unconditional links. For example, two unconditional links plus one
				// conditional give 2 and fail, while one of each gives 1 and passes.
				plain += t.getCondition() == null ? 1 : 0;
			}
			if (plain > 1) {
				throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”有多条不带条件的连线，流程不知道走哪一条。", "ServiceFlowParser_10",
						"isc-iscb-platform-formplugin"), a.getTitle()));
			}
			// Only the top level demands outgoing links; inside a nested block a node without one
			// is allowed.
			if (top && !end && a.getOutgoing().isEmpty()) {
				throw new IscBizException(String.format(ResManager.loadKDString("节点“%s”没有出去的连线，请连到下一个节点或结束节点。",
						"ServiceFlowParser_5", "isc-iscb-platform-formplugin"), a.getTitle()));
			}
		}
		if (!top) {
			block.getStart();
		}
		return start;
	}

	private static Activity parseNode(Flow flow, Map<String, Object> node) {
		String id = D.s(node.get("id"));
		String type = D.s(node.get("type"));
		String title = D.s(node.get("title"));
		// Unknown node types fail in category before any activity is built.
		NodeCategory category = category(NodeCategory.class, type, node);
		switch (category) {
		case Script:
			return new Activity(id, type, title, node, ScriptParser.parse(flow, node));
		case DataRetriever:
			return new Activity(id, type, title, node, DataRetrieverParser.parse(flow, node));
		case LoopBlock:
			// A loop block builds its own activity.
			return LoopBlockParser.parse(flow, node);
		case SubFlow:
			// Unlike the other node parsers, the sub-flow parser gets only the node, not the flow.
			return new Activity(id, type, title, node, SubFlowParser.parse(node));
		default:
			// 开始、结束节点本身不做事：启动参数在流程实例创建时赋给输入变量
			return new Activity(id, type, title == null ? type : title, node, null);
		}
	}

	private static <E extends Enum<E>> E category(Class<E> type, String name, Map<String, Object> element) {
		try {
			// Enum.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException for null. Both are caught and reported with the element's
			// title, or its id when it has no title.
			return Enum.valueOf(type, name);
		} catch (RuntimeException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程元素“%1$s”的类型 %2$s 不支持。", "ServiceFlowParser_6",
					"isc-iscb-platform-formplugin"), element.get("title") == null ? element.get("id") : element.get("title"), name));
		}
	}

	/** 条件连线的条件：脚本表达式，在变量上求值为真时成立 */
	private static Transition.Condition parseCondition(final String text, String title) {
		// Blank conditions fail at parse time rather than when the link is tried.
		if (text == null || text.trim().isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("条件连线“%s”没有设置条件。", "ServiceFlowParser_7",
					"isc-iscb-platform-formplugin"), title));
		}
		final Script script;
		try {
			// Compiled once here, so each test only evaluates. Because releaseDefine parses before
			// saving, syntax errors surface at release time.
			script = Script.compileSimpleScript(text);
		} catch (RuntimeException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("条件连线“%1$s”的条件有错误：%2$s", "ServiceFlowParser_8",
					"isc-iscb-platform-formplugin"), title, e.getMessage()), e);
		}
		return new Transition.Condition() {
			@Override
			public boolean test(Map<String, Object> scope) {
				// The script gets a copy of the scope, so changes it makes to that map do not
				// reach the caller's map.
				return D.x(script.eval(new HashMap<String, Object>(scope)));
			}

			@Override
			public String getText() {
				return text;
			}
		};
	}

	/** 值按变量定义的类型转换：基本类型按类型名，列表、集成对象的文本按 JSON 解析 */
	public static Object convert(Object value, Variable v) {
		// A variable without a define map gets its value back unchanged.
		return convert(value, v == null ? null : castMap(v.getAttribute("define")));
	}

	static Object convert(Object value, Map<String, Object> define) {
		if (value == null || define == null) {
			return value;
		}
		String category = D.s(define.get("category"));
		String type = D.s(define.get("type"));
		// Text for list, metadata or Map variables is trimmed: empty text becomes null, text
		// starting with { or [ is parsed as JSON, and other text is returned untrimmed. For
		// example, " [1,2] " gives a list, while "abc" stays "abc".
		if (value instanceof String && ("list".equals(category) || "isc_metadata_schema".equals(category) || "Map".equalsIgnoreCase(type))) {
			String s = ((String) value).trim();
			return s.isEmpty() ? null : s.startsWith("{") || s.startsWith("[") ? Json.toObject(s) : value;
		}
		// Non-text list values and untyped variables pass through, and so does empty text for
		// non-string types, where "" becomes null. For example, "" for an int gives null, while ""
		// for a string goes on to the switch.
		if ("list".equals(category) || type == null || value instanceof String && ((String) value).isEmpty() && !"string".equalsIgnoreCase(type)) {
			return "".equals(value) ? null : value;
		}
		// Type names match case-insensitively; an unlisted type returns the value unchanged.
		switch (type.toLowerCase()) {
		case "string":
			return D.s(value);
		case "int":
		case "integer":
			return D.i(value);
		case "long":
			return D.l(value);
		case "decimal":
		case "bigdecimal":
		case "number":
		case "double":
			return D.n(value);
		case "boolean":
			return D.x(value);
		case "date":
		case "datetime":
		case "timestamp":
			return D.t(value);
		default:
			return value;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toNode(Object o) {
		// Any node or link that is not a JSON object fails with a general diagram error.
		if (!(o instanceof Map)) {
			throw new IscBizException(ResManager.loadKDString("流程图的内容不正确。", "ServiceFlowParser_9", "isc-iscb-platform-formplugin"));
		}
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> toMap(String json) {
		// Expects a JSON object at the top level of the text.
		return (Map<String, Object>) Json.toObject(json);
	}
}
