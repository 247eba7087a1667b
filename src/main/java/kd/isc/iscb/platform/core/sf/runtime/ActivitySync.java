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
 * 节点的开始、完成、失败记入流程日志；顶层每前进一步保存实例（轻量流程只在结束时保存）
 */
public class ActivitySync extends FlowRuntime.Listener {
	private final FlowRuntime runtime;
	private final boolean light;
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
		act.put("count", e.getAttribute("count"));
		act.remove("error");
		ProcessRuntime.log(runtime, e, "INFO", ResManager.loadKDString("开始执行。", "ActivitySync_0", "isc-iscb-platform-formplugin"));
	}

	@Override
	public void onComplete(Execution e, Transition next) {
		act(e).put("state", Execution.COMPLETE);
		if (next != null) {
			Map<String, Object> trans = map(key("trans", e));
			trans.put(next.getId(), D.i(trans.get(next.getId())) + 1);
		}
		ProcessRuntime.log(runtime, e, "INFO", ResManager.loadKDString("执行完成。", "ActivitySync_1", "isc-iscb-platform-formplugin"));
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
	public void onProgress(FlowRuntime rt) {
		if (!light && !rt.isClosed()) {
			ProcessRuntime.save(rt, ProcessState.Running, null);
		}
	}

	@Override
	public boolean isCancelled() {
		return ctx != null && ctx.isCancelled();
	}

	private Map<String, Object> act(Execution e) {
		Map<String, Object> acts = map(key("acts", e));
		@SuppressWarnings("unchecked")
		Map<String, Object> act = (Map<String, Object>) acts.get(e.getId());
		if (act == null) {
			act = new LinkedHashMap<String, Object>();
			acts.put(e.getId(), act);
		}
		return act;
	}

	/** 顶层的记在 acts/trans 下，块内的记在 acts.块id 下（嵌套的块为 acts.内层块id.外层块id） */
	private static String key(String prefix, Execution e) {
		StringBuilder sb = new StringBuilder(prefix);
		for (Execution p = e.getParent(); p != null && p.getParent() != null; p = p.getParent()) {
			sb.append('.').append(p.getId());
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> map(String key) {
		Object v = runtime.getProperty(key);
		if (!(v instanceof Map)) {
			v = new LinkedHashMap<String, Object>();
			runtime.setProperty(key, v);
		}
		return (Map<String, Object>) v;
	}
}
