/*
 * Re-runs or terminates a service flow process instance, each action wrapped in a trace task.
 * resume loads the instance and refuses closed instances, as well as those that are created,
 * waiting, or running with a job still registered under the instance id. It then submits a new
 * execution job that carries the current state. terminate delegates to ProcessRuntime inside a
 * trace.
 */
package kd.isc.iscb.formplugin.sf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 流程实例的重新执行与撤销，归入实例的跟踪
 */
public class ProcessTraceUtil {

	/** 重新执行：提交作业，从失败（或中断）的节点继续；已结束、等待或执行中的实例不能重新执行 */
	public static void resume(final long procInstId) {
		final DynamicObject obj = load(procInstId);
		final ProcessState state = ProcessState.valueOf(obj.getString("state"));
		if (state.isClosed()) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例 %s 已经结束，不能重新执行。", "ProcessTraceUtil_0",
					"isc-iscb-platform-formplugin"), obj.getString("number")));
		}
		// 新建、等待或执行中（作业未结束）的实例已有作业在执行，重新执行会使它并行多次
		if (state == ProcessState.Created || state == ProcessState.Waiting
				|| state == ProcessState.Running && !JobEngine.getJobsWithOwnerId(procInstId).isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例 %s 正在等待或执行，只能重新执行失败、忽略或中断的流程！",
					"ProcessTraceUtil_2", "isc-iscb-platform-formplugin"), obj.getString("number")));
		}
		// Submission happens inside TraceStack.run with trace type REDO_SFP and the loaded
		// instance; whatever JobEngine.submit returns becomes the task's result.
		TraceStack.run(TraceType.REDO_SFP, obj, new TraceTask() {
			@Override
			public Object invoke() {
				Flow flow = ServiceFlowParser.getFlow(obj.getLong("flow_id"));
				// The job name is the instance number prefixed with [RX]. Light mode and the mutex
				// come from the parsed flow, and the state read above is passed on to the job.
				return JobEngine.submit(new ProcessExecuteJob(procInstId, "[RX] " + obj.getString("number"), state,
						ServiceFlowEngine.isLight(flow), ServiceFlowParser.getMutex(flow)));
			}
		});
	}

	/** 撤销：实例置为已撤销，取消它的作业 */
	public static void terminate(final long procInstId) {
		TraceStack.trace(Caller.Front, new TraceTask() {
			@Override
			public void run() {
				ProcessRuntime.terminate(procInstId);
			}
		});
	}

	private static DynamicObject load(long procInstId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "id,number,state,flow");
		// A missing instance raises IscBizException naming the id, so callers never receive null.
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例(%s)不存在。", "ProcessTraceUtil_1",
					"isc-iscb-platform-formplugin"), procInstId));
		}
		return obj;
	}
}
