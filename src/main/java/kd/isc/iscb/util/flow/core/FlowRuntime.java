/*
 * Runs one instance of a Flow, holding the variable values, the root Execution tree, the id of the
 * next top-level activity and free-form properties. run walks the flow's block while perform
 * executes each activity and reports to the Listener; Block.execute calls back into perform and
 * checkCancelled for inner graphs. toMap and restore persist this state so a later run can resume
 * at current.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.misc.StringUtil;

/**
 * 流程实例的运行状态：变量、执行记录、下一个要执行的活动（current）与附加属性。
 * run 从 current（未开始时从开始活动）沿转移执行，直到流程结束、活动失败或被取消；
 * 每执行完一个顶层活动通知监听器，可据此保存状态，之后从保存的状态恢复（重试、中断后继续）
 */
public class FlowRuntime {
	private final Flow flow;
	private final Map<String, Object> variables = new LinkedHashMap<String, Object>();
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private final Execution root;
	private Object id;
	private String current;
	private boolean closed;
	/**
	 * A no-op listener by default, so run works without setListener.
	 */
	private Listener listener = new Listener();

	/** 执行的监听器：活动开始、完成、失败，顶层每前进一步；是否已被取消 */
	public static class Listener {
		public void onStart(Execution e) {
		}

		public void onComplete(Execution e, Transition next) {
		}

		public void onError(Execution e, Throwable error) {
		}

		public void onWait(Execution e, Waiting w) {
		}

		public void onProgress(FlowRuntime runtime) {
		}

		public boolean isCancelled() {
			return false;
		}
	}

	/** 取消执行：停在当前活动 */
	public static class Cancelled extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Cancelled() {
			super("流程执行已被取消");
		}
	}

	/** 活动要等待后再执行（前提不满足，或失败后要重试）：流程停在这个活动，之后从它继续 */
	public static class Waiting extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Waiting(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public FlowRuntime(Flow flow) {
		this.flow = flow;
		// The root record has no activity and takes the flow's id.
		this.root = new Execution(this, null, flow.getId(), null);
		for (Variable v : flow.getVariables().values()) {
			// Every variable starts at its initial value, which restore later overwrites with
			// saved ones.
			variables.put(v.getName(), v.getInitValue());
		}
	}

	public Flow getFlow() {
		return flow;
	}

	/** 实例的 id（流程实例记录的 id） */
	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public Object get(String name) {
		return variables.get(name);
	}

	public void set(String name, Object value) {
		variables.put(name, value);
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public Execution getRootExecution() {
		return root;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** 下一个要执行（或失败后要重试）的顶层活动，未开始时为 null */
	public String getCurrent() {
		return current;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** 执行到流程结束；活动失败时抛出它的异常，要等待时抛出 Waiting，被取消时返回（isClosed 为 false） */
	public void run() throws Exception {
		Block block = flow.getBlock();
		Activity a = current == null ? block.getStart() : block.getActivity(current);
		try {
			while (a != null) {
				checkCancelled();
				// Set before the activity runs, so after a failure or Waiting current still names
				// it and the next run retries it.
				current = a.getId();
				Execution e = root.findChild(a.getId());
				Transition t;
				// Only a record that already exists with state ignored is skipped; anything else,
				// including a record left running or failed, is started again.
				if (e != null && Execution.IGNORED.equals(e.getState())) {
					// 忽略的活动：不再执行，沿转移继续
					t = a.next(variables);
				} else {
					t = perform(root.start(a), variables);
				}
				a = t == null ? null : t.getTarget();
				current = a == null ? null : a.getId();
				// closed turns true only when no transition follows, that is when the flow reached
				// an end activity.
				closed = a == null;
				// Fired after every top-level step, performed or skipped, giving the listener a
				// point to save toMap.
				listener.onProgress(this);
			}
		} catch (Cancelled c) {
			// 停在当前活动，之后可以继续
		}
	}

	void checkCancelled() {
		if (listener.isCancelled()) {
			throw new Cancelled();
		}
	}

	/** 执行一个活动并选出下一个转移；失败时记下错误后抛出 */
	Transition perform(Execution e, Map<String, Object> scope) throws Exception {
		Activity a = e.getDefine();
		listener.onStart(e);
		Transition next;
		try {
			if (a.getBehavior() != null) {
				a.getBehavior().execute(e, scope);
			}
			// next is chosen inside the try, so a condition that throws, or no matching
			// transition, also fails the activity.
			next = a.next(scope);
		} catch (Cancelled c) {
			throw c;
		} catch (Waiting w) {
			listener.onWait(e, w);
			throw w;
		} catch (Exception | Error err) {
			// Java's precise rethrow lets this Exception|Error catch rethrow err while the method
			// declares only Exception.
			e.finish(Execution.FAILED, StringUtil.getCascadeMessage(err));
			listener.onError(e, err);
			throw err;
		}
		e.finish(Execution.COMPLETE, null);
		listener.onComplete(e, next);
		return next;
	}

	/** 保存用的内容：变量、current、是否结束、执行记录与附加属性（键值对的列表） */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("variables", variables);
		map.put("current", current);
		map.put("closed", closed);
		// Only the root's children are saved, and the value is null when nothing has run yet.
		map.put("executions", root.toMap().get("children"));
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>(properties.size());
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			Map<String, Object> p = new LinkedHashMap<String, Object>(2);
			p.put("key", e.getKey());
			p.put("value", e.getValue());
			props.add(p);
		}
		map.put("properties", props);
		return map;
	}

	/** 从保存的内容恢复 */
	@SuppressWarnings("unchecked")
	public static FlowRuntime restore(Flow flow, Map<String, Object> map) {
		FlowRuntime rt = new FlowRuntime(flow);
		if (map == null) {
			return rt;
		}
		Map<String, Object> vars = (Map<String, Object>) map.get("variables");
		if (vars != null) {
			rt.variables.putAll(vars);
		}
		// Any non-null saved current is turned into text; closed is true only for a saved
		// Boolean.TRUE.
		rt.current = map.get("current") == null ? null : String.valueOf(map.get("current"));
		rt.closed = Boolean.TRUE.equals(map.get("closed"));
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		// Wraps the saved list as a root map so Execution.restore can rebuild children against the
		// flow's block.
		root.put("children", map.get("executions"));
		rt.root.restore(root, flow.getBlock());
		List<Map<String, Object>> props = (List<Map<String, Object>>) map.get("properties");
		if (props != null) {
			for (Map<String, Object> p : props) {
				rt.properties.put(String.valueOf(p.get("key")), p.get("value"));
			}
		}
		return rt;
	}
}
