/*
 * Listens to flow runtime events and mirrors each execution's progress into runtime properties and
 * the process log. Every node callback goes through act, which finds or creates the node's entry
 * in an acts map stored as a runtime property. The entry is keyed by a path that tells top-level
 * nodes from nodes inside blocks, and onComplete also counts transitions in a matching trans map.
 * onProgress saves the instance after each step unless the flow is light or the runtime is closed.
 * isCancelled defers to the job context when there is one.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 活动状态的同步：执行中把各节点的状态记到实例的属性 acts（节点 id → state、title、count、error），
 * 走过的连线记到 trans（连线 id → 次数），块内的记在 acts.块id、trans.块id 下，供流程图监控着色；
 * 节点的开始、完成、失败、等待记入流程日志；顶层每前进一步保存实例（轻量流程只在结束时保存），
 * 节点设置了 save_state_on_success 时它一成功就保存
 */
public class ActivitySync extends FlowRuntime.Listener {
	/** 等待后再执行的节点的状态 */
	public static final String WAITING = "waiting";
	private final FlowRuntime runtime;
	/**
	 * True for light flows; it suppresses the per-step save in onProgress.
	 */
	private final boolean light;
	/**
	 * May be null, in which case cancellation is never reported.
	 */
	private final JobContext ctx;

	ActivitySync(FlowRuntime runtime, boolean light, JobContext ctx) {
		this.runtime = runtime;
		this.light = light;
		this.ctx = ctx;
	}

	/** 执行记录的状态属性（state：running、complete、failed、ignored） */
	public static String getState(Execution e, String key) {
		return D.s(e.getAttribute(key));
	}

	@Override
	public void onStart(Execution e) {
		Map<String, Object> act = act(e);
		act.put("state", Execution.RUNNING);
		act.put("title", e.getDefine().getTitle());
		// count is copied from the execution attribute at each start.
		act.put("count", e.getAttribute("count"));
		// An error left by an earlier failure is cleared when the node runs again.
		act.remove("error");
		ProcessRuntime.log(runtime, e, "INFO", ResManager.loadKDString("开始执行。", "ActivitySync_0", "isc-iscb-platform-formplugin"));
	}

	@Override
	public void onComplete(Execution e, Transition next) {
		act(e).put("state", Execution.COMPLETE);
		if (next != null) {
			Map<String, Object> trans = map(runtime, key("trans", e));
			// The counter for the transition taken is incremented each time the node completes
			// through it, in the trans map for the node's level.
			trans.put(next.getId(), D.i(trans.get(next.getId())) + 1);
		}
		ProcessRuntime.log(runtime, e, "INFO", ResManager.loadKDString("执行完成。", "ActivitySync_1", "isc-iscb-platform-formplugin"));
		// The flag is read from the node's raw configuration.
		if (D.x(e.getDefine().getDefine().get("save_state_on_success"))) {
			// 节点成功即保存实例的上下文（轻量流程、块内的节点平时不保存）
			ProcessRuntime.save(runtime, ProcessState.Running, null);
		}
	}

	@Override
	public void onError(Execution e, Throwable error) {
		Map<String, Object> act = act(e);
		act.put("state", Execution.FAILED);
		act.put("error", StringUtil.getCascadeMessage(error));
		ProcessRuntime.log(runtime, e, "ERROR", String.format(ResManager.loadKDString("执行失败：%s", "ActivitySync_2",
				"isc-iscb-platform-formplugin"), StringUtil.getCascadeMessage(error)));
	}

	@Override
	public void onWait(Execution e, FlowRuntime.Waiting w) {
		// The wait message is logged at INFO level, not as an error.
		act(e).put("state", WAITING);
		ProcessRuntime.log(runtime, e, "INFO", w.getMessage());
	}

	@Override
	public void onProgress(FlowRuntime rt) {
		// No save happens once the runtime reports that it is closed.
		if (!light && !rt.isClosed()) {
			ProcessRuntime.save(rt, ProcessState.Running, null);
		}
	}

	@Override
	public boolean isCancelled() {
		return ctx != null && ctx.isCancelled();
	}

	/** 节点在 acts 中的状态记录（子流程节点记下子流程实例 subProcInstId） */
	public static Map<String, Object> act(Execution e) {
		// Uses the execution's own runtime rather than an instance field, so other classes such as
		// SubFlowParser can call it statically.
		Map<String, Object> acts = map(e.getRuntime(), key("acts", e));
		@SuppressWarnings("unchecked")
		Map<String, Object> act = (Map<String, Object>) acts.get(e.getId());
		// The entry is created on first access, so callers can write to it without checks.
		if (act == null) {
			act = new LinkedHashMap<String, Object>();
			acts.put(e.getId(), act);
		}
		return act;
	}

	/** 顶层的记在 acts/trans 下，块内的记在 acts.块id 下（嵌套的块为 acts.内层块id.外层块id） */
	private static String key(String prefix, Execution e) {
		StringBuilder sb = new StringBuilder(prefix);
		// The loop stops before the root execution, so top-level nodes get plain acts or trans.
		// Example: for a node inside block B inside block A, the parents are B, A and root, giving
		// acts.B.A.
		for (Execution p = e.getParent(); p != null && p.getParent() != null; p = p.getParent()) {
			sb.append('.').append(p.getId());
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(FlowRuntime runtime, String key) {
		Object v = runtime.getProperty(key);
		// Any non-Map value already under the key is replaced by a new empty map, which is stored
		// back into the runtime.
		if (!(v instanceof Map)) {
			v = new LinkedHashMap<String, Object>();
			runtime.setProperty(key, v);
		}
		return (Map<String, Object>) v;
	}
}
