/*
 * Creates process instances of released service flows and drives their execution. createAndStart
 * either runs a light flow at once in the calling thread or hands any other flow to the job
 * engine. create and invoke serve sub-flow nodes: create makes an instance without running it, and
 * invoke then executes it synchronously and returns its output variables. Every path starts from
 * the parsed Flow of a released id, read through ServiceFlowParser's cache.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;

/**
 * 服务流程引擎：按已发布的流程新建实例并执行。一般的流程提交作业在后台执行；
 * 轻量流程（定义的 is_light）在调用者的线程里执行完，只在结束时保存
 */
public class ServiceFlowEngine implements Const {

	/**
	 * 新建流程实例并启动：args 依次赋给输入变量（事件触发的流程为事件数据），vars 为要覆盖的流程变量，
	 * opEnv 的 #DEBUG（NODE_LINE、COMMAND_LINE）为调试方式；返回流程实例的 id
	 */
	public static long createAndStart(long releasedId, Object[] args, Map<String, Object> vars, Map<String, Object> opEnv) {
		// The parsed model supplies the light, mutex, number and title attributes used below.
		Flow flow = ServiceFlowParser.getFlow(releasedId);
		boolean light = isLight(flow);
		// A light flow is created as Created because it is executed right here; every other flow
		// is created as Waiting for the job submitted next.
		long id = ProcessRuntime.create(releasedId, args, vars, opEnv, light ? ProcessState.Created : ProcessState.Waiting);
		// Job title; for example, number SF01 with title Sync gives "[SF] SF01 - Sync".
		String title = "[SF] " + flow.getAttribute("number") + " - " + flow.getTitle();
		if (!light) {
			// The mutex key is null for non-mutex flows; for mutex flows it is shared by all
			// releases of one definition.
			JobEngine.submit(new ProcessExecuteJob(id, title, ProcessState.Waiting, false, ServiceFlowParser.getMutex(flow)));
		} else if (ProcessRuntime.execute(id, true, null) == ProcessState.Waiting) {
			// A light run that stops to wait is handed to a later job, so it resumes in the
			// background instead of blocking the caller.
			ProcessExecuteJob.submitLater(id, title, true, ServiceFlowParser.getMutex(flow));
		}
		return id;
	}

	/** 子流程节点调用的流程：新建服务流程最新发布的版本的实例，由 invoke 执行；流程的启动方式须为子流程。返回流程实例的 id */
	public static long create(String flowNumber, Object[] args, Map<String, Object> vars) {
		// Throws if the number has no definition or no release.
		long releasedId = findReleasedFlowId(flowNumber);
		// Only flows whose start mode is SUB_FLOW may be called this way. The check runs before
		// the instance is created, so a rejected call leaves no instance behind.
		if (ServiceFlowParser.getStarter(ServiceFlowParser.getFlow(releasedId)).getType() != FlowStarter.Type.SUB_FLOW) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程 %s 的启动方式不是子流程，不能由子流程节点调用。", "ServiceFlowEngine_2",
					"isc-iscb-platform-formplugin"), flowNumber));
		}
		// No opEnv is passed, so a sub-flow instance carries no debug settings; it stays Created
		// until invoke runs it.
		return ProcessRuntime.create(releasedId, args, vars, null, ProcessState.Created);
	}

	/**
	 * 在当前线程执行流程实例（create 新建的，或等待中的）直到结束，返回输出变量；流程失败时抛出其错误，
	 * 要等待时抛出 FlowRuntime.Waiting（不另行安排再执行：由调用者再次 invoke）
	 */
	public static Map<String, Object> invoke(long procInstId) {
		// Runs in the calling thread. The runtime is loaded afterwards, so the process object
		// reflects this run's outcome, including its number and error text.
		ProcessState state = ProcessRuntime.execute(procInstId, true, null);
		FlowRuntime rt = ProcessRuntime.loadRuntime(procInstId);
		DynamicObject obj = ProcessRuntime.getProcessObj(rt);
		if (state == ProcessState.Waiting) {
			// Throws FlowRuntime.Waiting instead of a business error, so the caller can tell a
			// pause from a failure and invoke again later.
			throw new FlowRuntime.Waiting(String.format(ResManager.loadKDString("子流程 %s 在等待，等待后再执行。", "ServiceFlowEngine_3",
					"isc-iscb-platform-formplugin"), obj.getString("number")), null);
		}
		// Any state other than Waiting or Complete is reported with the instance's stored error
		// text.
		if (state != ProcessState.Complete) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程 %1$s 执行失败：%2$s", "ServiceFlowEngine_0",
					"isc-iscb-platform-formplugin"), obj.getString("number"), obj.getString("error")));
		}
		Map<String, Object> outputs = new LinkedHashMap<String, Object>();
		// Only variables flagged as output are returned, in the iteration order of the flow's
		// variable map, which the LinkedHashMap keeps.
		for (Variable v : rt.getFlow().getVariables().values()) {
			if (v.isOutput()) {
				outputs.put(v.getName(), rt.get(v.getName()));
			}
		}
		return outputs;
	}

	/** 轻量流程：在调用者的线程里执行 */
	public static boolean isLight(Flow flow) {
		// Reads the light attribute that ServiceFlowParser.parse copies from the define.
		return D.x(flow.getAttribute("light"));
	}

	private static long findReleasedFlowId(String flowNumber) {
		// A missing definition is treated like an unreleased one, with releasedId 0.
		DynamicObject def = QueryServiceHelper.queryOne("isc_service_flow", "id", new QFilter[] { new QFilter("number", "=", flowNumber) });
		long releasedId = def == null ? 0L : ServiceFlowParser.findReleasedFlowId(def.getLong("id"));
		// Zero covers both cases: an unknown number, and a definition that was never released.
		if (releasedId == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程 %s 不存在或未发布。", "ServiceFlowEngine_1",
					"isc-iscb-platform-formplugin"), flowNumber));
		}
		return releasedId;
	}
}
