/*
 * Holds a compiled flow: named variables in definition order, the top-level Block of activities
 * and transitions, and free-form flow attributes. FlowRuntime reads the variables for initial
 * values and runs the block; dumpMicroPrograms prints the compiled structure as indented text for
 * inspection.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 编译好的流程：变量与活动、转移组成的图，以及流程级的属性（启动方式、是否轻量、互斥等）
 */
public class Flow {
	private final String id;
	private final String title;
	private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
	private final Block block = new Block();
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public Flow(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void addVariable(Variable v) {
		// Adding a name again replaces the variable but keeps its original position, as
		// LinkedHashMap does.
		variables.put(v.getName(), v);
	}

	public Map<String, ? extends Variable> getVariables() {
		return Collections.unmodifiableMap(variables);
	}

	/** 输入变量，按定义的顺序：启动参数依次赋给它们 */
	public List<? extends Variable> getInputVariables() {
		List<Variable> list = new ArrayList<Variable>();
		for (Variable v : variables.values()) {
			if (v.isInput()) {
				list.add(v);
			}
		}
		return list;
	}

	public Block getBlock() {
		return block;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/** 编译结果（微流程）的清单：变量，每个活动及其转移，块内的活动缩进列出 */
	public String dumpMicroPrograms() {
		StringBuilder sb = new StringBuilder();
		sb.append("FLOW ").append(id).append(' ').append(title).append('\n');
		for (Variable v : variables.values()) {
			sb.append("  VAR ").append(v.getName()).append(v.isInput() ? " IN" : "").append(v.isOutput() ? " OUT" : "");
			if (v.getInitValue() != null) {
				sb.append(" = ").append(v.getInitValue());
			}
			sb.append('\n');
		}
		dump(sb, block, "  ");
		return sb.toString();
	}

	private static void dump(StringBuilder sb, Block b, String indent) {
		// getStart is consulted only for a non-empty block, and throws when the block has no
		// single start activity.
		String start = b.getActivities().isEmpty() ? null : b.getStart().getId();
		for (Activity a : b.getActivities()) {
			// Each activity prints as its type, id and title, with START before the entry one; its
			// inner block follows four spaces deeper, then its GOTO lines, each with IF and the
			// condition text when conditional.
			sb.append(indent).append(a.getId().equals(start) ? "START " : "").append(a).append('\n');
			if (a.getInnerBlock() != null) {
				dump(sb, a.getInnerBlock(), indent + "    ");
			}
			for (Transition t : a.getOutgoing()) {
				sb.append(indent).append("  GOTO ").append(t.getTarget().getId());
				if (t.getCondition() != null) {
					sb.append(" IF ").append(t.getCondition().getText());
				}
				sb.append('\n');
			}
		}
	}
}
