/*
 * Runs one process instance as a job and keeps waiting instances alive by chaining jobs. The
 * constructor keeps the instance id, light flag and mutex as fields for run and also as job
 * params, which Factory reads back to rebuild the job from its stored record. run hands the work
 * to ProcessRuntime.execute, holding a per-node lock when a mutex is set. When the instance comes
 * back Waiting, run submits a fresh job for later; any other outcome ends the chain.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

/**
 * 执行流程实例的作业：作业属于流程实例；state 为提交时实例的状态；互斥的流程（mutex 不为空）在本节点同一时刻只执行一个实例；
 * 实例要等待时提交下一次执行的作业
 */
public class ProcessExecuteJob extends AbstractJob {
	/**
	 * One lock object per mutex text, created on first use and kept, so every job on this node
	 * with the same mutex synchronizes on the same object.
	 */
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
		// The state is stored by name so restore can turn it back with valueOf; a null state stays
		// null.
		params.put("state", state == null ? null : state.name());
		params.put("light", light);
		params.put("mutex", mutex);
		return params;
	}

	@Override
	public void run(JobContext ctx) {
		ProcessState state;
		if (mutex == null) {
			state = ProcessRuntime.execute(procInstId, light, ctx);
		} else {
			// Keyed by String.valueOf, so mutex values that print the same text share one lock.
			Object lock = LOCKS.computeIfAbsent(String.valueOf(mutex), k -> new Object());
			synchronized (lock) {
				state = ProcessRuntime.execute(procInstId, light, ctx);
			}
		}
		// Only Waiting leads to a new job; Failed, Interrupted and Complete instances are not
		// resubmitted here.
		if (state == ProcessState.Waiting) {
			submitLater(procInstId, getTitle(), light, mutex);
		}
	}

	/** 等待的实例：计划在设置 isc.sf.wait.seconds（默认 60）秒后再执行 */
	public static long submitLater(long procInstId, String title, boolean light, Object mutex) {
		// Example: with the property unset, the new job is due 60 × 1000 = 60000 ms after now.
		return JobEngine.submit(new ProcessExecuteJob(procInstId, title, ProcessState.Waiting, light, mutex),
				System.currentTimeMillis() + Long.getLong("isc.sf.wait.seconds", 60L) * 1000L);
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
