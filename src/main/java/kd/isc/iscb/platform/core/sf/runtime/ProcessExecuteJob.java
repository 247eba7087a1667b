package kd.isc.iscb.platform.core.sf.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

/**
 * 执行流程实例的作业：作业属于流程实例；state 为提交时实例的状态；互斥的流程（mutex 不为空）在本节点同一时刻只执行一个实例
 */
public class ProcessExecuteJob extends AbstractJob {
	private static final Map<String, Object> LOCKS = new ConcurrentHashMap<String, Object>();

	private final long procInstId;
	private final boolean light;
	private final Object mutex;

	public ProcessExecuteJob(long procInstId, String title, ProcessState state, boolean light, Object mutex) {
		super(Factory.class, title, procInstId, params(state, light, mutex));
		this.procInstId = procInstId;
		this.light = light;
		this.mutex = mutex;
	}

	private static Map<String, Object> params(ProcessState state, boolean light, Object mutex) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("state", state == null ? null : state.name());
		params.put("light", light);
		params.put("mutex", mutex);
		return params;
	}

	@Override
	public void run(JobContext ctx) {
		if (mutex == null) {
			ProcessRuntime.execute(procInstId, light, ctx);
			return;
		}
		Object lock = LOCKS.computeIfAbsent(String.valueOf(mutex), k -> new Object());
		synchronized (lock) {
			ProcessRuntime.execute(procInstId, light, ctx);
		}
	}

	/** 从作业记录重建 */
	public static class Factory implements JobFactory {
		@Override
		public String getOwnerEntity() {
			return "isc_sf_proc_inst";
		}

		@Override
		public Job restore(JobInfo info) {
			Map<String, Object> p = info.getParams();
			String state = D.s(p.get("state"));
			return new ProcessExecuteJob(info.getOwnerId(), info.getTitle(), state == null ? null : ProcessState.valueOf(state),
					D.x(p.get("light")), p.get("mutex"));
		}
	}
}
