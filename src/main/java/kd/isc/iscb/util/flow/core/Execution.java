/*
 * Keeps the tree of execution records for a flow instance: each record holds free-form attributes
 * and children for the activities executed beneath it, and start keeps one child per activity id.
 * start reopens or creates a child, FlowRuntime.perform closes it through finish, and toMap and
 * restore turn the tree into nested maps and back, matching children to activities of the given
 * block.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 执行记录：根记录代表流程实例，其下每个执行过的活动一条记录（块内的活动记在块的记录下）。
 * 属性 state 为 running、complete、failed、ignored，另有 error、count（执行次数）、start_time、end_time
 */
public class Execution {
	public static final String RUNNING = "running";
	public static final String COMPLETE = "complete";
	public static final String FAILED = "failed";
	public static final String IGNORED = "ignored";

	private final String id;
	private final Activity define;
	private final Execution parent;
	private final FlowRuntime runtime;
	private final List<Execution> children = new ArrayList<Execution>();
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	Execution(FlowRuntime runtime, Execution parent, String id, Activity define) {
		this.runtime = runtime;
		this.parent = parent;
		this.id = id;
		this.define = define;
	}

	public String getId() {
		return id;
	}

	public Activity getDefine() {
		return define;
	}

	public Execution getParent() {
		return parent;
	}

	public FlowRuntime getRuntime() {
		return runtime;
	}

	public List<? extends Execution> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/**
	 * A record counts as started once any state has been set, including one restored from a map.
	 */
	public boolean isStarted() {
		return attributes.get("state") != null;
	}

	public String getState() {
		return (String) attributes.get("state");
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Execution findChild(String childId) {
		for (Execution c : children) {
			if (c.id.equals(childId)) {
				return c;
			}
		}
		return null;
	}

	/** 开始执行一个下级活动：已有它的记录时（重试、循环的下一轮）重新开始，下级记录清空 */
	public Execution start(Activity a) {
		// A record is reused per activity id, so a loop or retry keeps one child whose count
		// grows: 1 on the first start, 2 on the next.
		Execution e = findChild(a.getId());
		if (e == null) {
			e = new Execution(runtime, this, a.getId(), a);
			children.add(e);
		}
		// Earlier grandchildren, error and end time are dropped so the rerun's record shows only
		// the new attempt.
		e.children.clear();
		e.attributes.remove("error");
		e.attributes.remove("end_time");
		e.attributes.put("state", RUNNING);
		e.attributes.put("start_time", System.currentTimeMillis());
		e.attributes.put("count", count(e.attributes.get("count")) + 1);
		return e;
	}

	private static int count(Object v) {
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	void finish(String state, String error) {
		attributes.put("state", state);
		attributes.put("end_time", System.currentTimeMillis());
		// Only a failure passes an error; start has already removed any older one.
		if (error != null) {
			attributes.put("error", error);
		}
	}

	Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>(attributes);
		map.put("id", id);
		if (!children.isEmpty()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(children.size());
			for (Execution c : children) {
				list.add(c.toMap());
			}
			map.put("children", list);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	void restore(Map<String, Object> map, Block block) {
		for (Map.Entry<String, Object> e : map.entrySet()) {
			// id and children are structural keys rebuilt below, not attributes.
			if (!"id".equals(e.getKey()) && !"children".equals(e.getKey())) {
				attributes.put(e.getKey(), e.getValue());
			}
		}
		List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("children");
		// Without a block the children cannot be matched to activities, so only attributes are
		// restored; a child whose id is unknown to the block gets a null definition and no
		// grandchildren.
		if (list == null || block == null) {
			return;
		}
		for (Map<String, Object> m : list) {
			String cid = String.valueOf(m.get("id"));
			Activity a = block.getActivity(cid);
			Execution c = new Execution(runtime, this, cid, a);
			c.restore(m, a == null ? null : a.getInnerBlock());
			children.add(c);
		}
	}
}
