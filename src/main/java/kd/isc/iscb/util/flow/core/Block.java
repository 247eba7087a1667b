/*
 * Holds one graph of activities keyed by id in insertion order plus the transitions between them,
 * either a whole flow or the body of a node. execute walks it from getStart, asking the shared
 * FlowRuntime to run each activity and follow the returned transition until none is returned; each
 * step creates or reuses a child Execution under the given parent.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 活动与转移组成的图：流程本身，或循环块等节点里的子图。从开始活动起沿转移执行，到没有出去的转移的活动结束
 */
public class Block {
	private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
	private final List<Transition> transitions = new ArrayList<Transition>();
	private Activity start;

	public void add(Activity a) {
		if (activities.put(a.getId(), a) != null) {
			throw new IscBizException(String.format("节点 %s 重复。", a.getId()));
		}
	}

	public Transition connect(String id, String title, String source, String target, Transition.Condition condition) {
		Activity s = getActivity(source);
		Activity t = getActivity(target);
		// Both ends must already be added to this block; otherwise nothing is recorded.
		if (s == null || t == null) {
			throw new IscBizException(String.format("连线 %s 的源节点或目标节点不存在。", id));
		}
		Transition tr = new Transition(id, title, s, t, condition);
		s.addOutgoing(tr);
		transitions.add(tr);
		return tr;
	}

	public void setStart(Activity start) {
		this.start = start;
	}

	/** 开始活动：指定的，否则是唯一没有进入的转移的活动 */
	public Activity getStart() {
		if (start != null) {
			return start;
		}
		// Recomputed on every call when no start is set: with A→B and B→C only A remains, while a
		// graph where every node has an incoming transition leaves none and fails.
		List<Activity> heads = new ArrayList<Activity>(activities.values());
		for (Transition t : transitions) {
			heads.remove(t.getTarget());
		}
		if (heads.size() != 1) {
			throw new IscBizException(String.format("流程图应有且只有一个开始节点（没有连入的节点），现在有 %s 个。", heads.size()));
		}
		return heads.get(0);
	}

	public Activity getActivity(String id) {
		return activities.get(id);
	}

	public Collection<Activity> getActivities() {
		return Collections.unmodifiableCollection(activities.values());
	}

	public List<Transition> getTransitions() {
		return Collections.unmodifiableList(transitions);
	}

	/**
	 * 在上级执行记录下执行整个图：每个活动一条下级执行记录；活动失败时抛出其异常
	 */
	public void execute(Execution parent, Map<String, Object> scope) throws Exception {
		FlowRuntime runtime = parent.getRuntime();
		Activity a = getStart();
		while (a != null) {
			// Checked before each activity so a cancellation stops the block between steps.
			runtime.checkCancelled();
			Execution e = parent.start(a);
			Transition t = runtime.perform(e, scope);
			a = t == null ? null : t.getTarget();
		}
	}
}
