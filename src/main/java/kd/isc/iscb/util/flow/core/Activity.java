/*
 * Models one node of a flow graph: its definition, an optional Behavior run by
 * FlowRuntime.perform, an optional inner Block, and the outgoing transitions that Block.connect
 * appends in connection order. After the behavior runs, next chooses where control goes.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 活动（流程图的节点）：类型、标题、配置，以及执行它的行为与出去的转移
 */
public class Activity {
	private final String id;
	private final String type;
	private final String title;
	private final Map<String, Object> define;
	private final Behavior behavior;
	private final List<Transition> outgoing = new ArrayList<Transition>();
	/**
	 * Set after construction, so a node can be built before its inner graph.
	 */
	private Block innerBlock;

	/** 活动的行为：在执行记录与变量上执行，失败时抛出异常 */
	public interface Behavior {
		void execute(Execution execution, Map<String, Object> scope) throws Exception;
	}

	public Activity(String id, String type, String title, Map<String, Object> define, Behavior behavior) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.define = define;
		this.behavior = behavior;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public Map<String, Object> getDefine() {
		return define;
	}

	public Behavior getBehavior() {
		return behavior;
	}

	/** 节点内的子图（如循环块的内容），没有时为 null */
	public Block getInnerBlock() {
		return innerBlock;
	}

	public void setInnerBlock(Block innerBlock) {
		this.innerBlock = innerBlock;
	}

	public List<Transition> getOutgoing() {
		return Collections.unmodifiableList(outgoing);
	}

	/**
	 * Called by Block.connect, which records the same transition in the block's own list.
	 */
	void addOutgoing(Transition t) {
		outgoing.add(t);
	}

	/**
	 * 下一个转移：先按顺序取条件成立的带条件转移，都不成立时取不带条件的转移；
	 * 没有出去的转移时为 null（流程或块到此结束）
	 */
	public Transition next(Map<String, Object> scope) {
		if (outgoing.isEmpty()) {
			return null;
		}
		Transition otherwise = null;
		// With outgoing [A: condition false, B: no condition, C: condition true] the loop returns
		// C; B is used only when no condition holds, and only the first unconditional transition
		// is kept.
		for (Transition t : outgoing) {
			if (t.getCondition() == null) {
				if (otherwise == null) {
					otherwise = t;
				}
			} else if (t.getCondition().test(scope)) {
				return t;
			}
		}
		if (otherwise == null) {
			throw new IscBizException(String.format("节点“%s”出去的连线条件都不成立，流程无法继续。", title));
		}
		return otherwise;
	}

	@Override
	public String toString() {
		return type + "[" + id + "] " + title;
	}
}
