/*
 * Keeps a process instance's flow state in its entity record and drives it through a run. create
 * builds a FlowRuntime from the released flow, fills its variables and saves a new record in the
 * state the caller gives. execute loads that record, marks it Running, runs the flow with an
 * ActivitySync listener and stores the outcome through finish, which also adds the elapsed time.
 * save writes with a guard that leaves Terminated records untouched, so terminate, which writes
 * Terminated directly and cancels the instance's jobs, wins over a run still in flight. Most steps
 * also append a row to the process log entity.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 流程实例（isc_sf_proc_inst）的运行：新建、执行、保存与撤销。实例的 context_tag 保存运行状态
 * （变量、执行记录、下一个节点、acts/trans 等属性），执行日志记在 isc_sf_proc_log
 */
public class ProcessRuntime implements Const {
	private static final String ENTITY = "isc_sf_proc_inst";
	private static final String TABLE = "t_isc_sf_proc_inst";

	/** 新建流程实例：变量取初值，启动参数赋给输入变量，vars 中的流程变量覆盖之；opEnv 的 #DEBUG 为调试方式 */
	public static long create(long releasedId, Object[] args, Map<String, Object> vars, Map<String, Object> opEnv, ProcessState state) {
		Flow flow = ServiceFlowParser.getFlow(releasedId);
		FlowRuntime rt = new FlowRuntime(flow);
		FlowStarter starter = ServiceFlowParser.getStarter(flow);
		// Start arguments are assigned first so that entries of vars, applied after them, override
		// them.
		starter.assign(rt, args);
		if (vars != null) {
			for (Map.Entry<String, Object> e : vars.entrySet()) {
				Variable v = flow.getVariables().get(e.getKey());
				// Keys that name no flow variable are ignored; matched values are converted to the
				// variable's type.
				if (v != null) {
					rt.set(v.getName(), ServiceFlowParser.convert(e.getValue(), v));
				}
			}
		}
		String debug = opEnv == null ? null : D.s(opEnv.get("#DEBUG"));
		if (debug != null && !debug.isEmpty()) {
			rt.setProperty("#DEBUG", debug);
		}
		long id = IDService.get().genLongId();
		// The id is set before toMap so the saved context carries the instance id.
		rt.setId(id);
		DynamicObject released = BusinessDataServiceHelper.loadSingle(releasedId, "isc_service_flow_r", "number,name,version");
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		obj.set("id", id);
		// Example: released number SF01 and id 1001 give SF01-1001.
		obj.set("number", released.getString("number") + '-' + id);
		obj.set("state", state.name());
		obj.set("flow", released);
		obj.set("context", digest(rt));
		obj.set("context_tag", Json.toString(rt.toMap()));
		obj.set("creator", D.l(RequestContext.get().getUserId()));
		obj.set("created_time", now);
		obj.set("modified_time", now);
		obj.set("server_instance", Instance.getInstanceId());
		// Accumulated run time starts at zero; finish adds each run's milliseconds to it.
		obj.set("exec_time", 0L);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return id;
	}

	/** 摘要：输入变量的值 */
	private static String digest(FlowRuntime rt) {
		StringBuilder sb = new StringBuilder();
		for (Variable v : rt.getFlow().getInputVariables()) {
			// Example: inputs a=1 and b=2 give "a=1; b=2", which is then passed to StringUtil.trim
			// with a limit of 200.
			sb.append(sb.length() > 0 ? "; " : "").append(v.getName()).append('=').append(Json.toString(rt.get(v.getName())));
		}
		return StringUtil.trim(sb.toString(), 200);
	}

	/** 流程实例的运行状态，变量按其类型还原 */
	@SuppressWarnings("unchecked")
	public static FlowRuntime loadRuntime(long procInstId) {
		DynamicObject obj = load(procInstId);
		Flow flow = ServiceFlowParser.getFlow(obj.getLong("flow_id"));
		FlowRuntime rt = FlowRuntime.restore(flow, (Map<String, Object>) Json.toObject(obj.getString("context_tag")));
		for (Variable v : flow.getVariables().values()) {
			// 保存的 JSON 里日期是毫秒数：按变量的类型还原
			rt.set(v.getName(), ServiceFlowParser.convert(rt.get(v.getName()), v));
		}
		rt.setId(procInstId);
		// A closed record marks the runtime closed as well.
		if (ProcessState.valueOf(obj.getString("state")).isClosed()) {
			rt.setClosed(true);
		}
		return rt;
	}

	/** 运行状态所属的流程实例 */
	public static DynamicObject getProcessObj(FlowRuntime runtime) {
		return load(D.l(runtime.getId()));
	}

	private static DynamicObject load(long procInstId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, ENTITY);
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例(%s)不存在。", "ProcessRuntime_0",
					"isc-iscb-platform-formplugin"), procInstId));
		}
		return obj;
	}

	/**
	 * 执行流程实例：从保存的状态继续（新建的从开始节点，失败的重试失败的节点，等待的再执行等待的节点），直到结束、失败、
	 * 要等待或被取消，返回实例的状态（等待时为 Waiting，由调用者安排再执行）。已结束（完成、撤销）的实例不再执行；
	 * ctx 为空时（轻量流程）在当前线程执行
	 */
	public static ProcessState execute(long procInstId, boolean light, JobContext ctx) {
		DynamicObject obj = load(procInstId);
		ProcessState state = ProcessState.valueOf(obj.getString("state"));
		// Complete and Terminated instances return at once with their stored state, without
		// running or logging.
		if (state.isClosed()) {
			return state;
		}
		FlowRuntime rt = loadRuntime(procInstId);
		// Marking Running also clears any error left by an earlier failure, since the error column
		// is written as null.
		save(rt, ProcessState.Running, null);
		// Any other open state (Failed, Running, Ignored, Interrupted) counts as a re-run and is
		// logged as such.
		boolean redo = state != ProcessState.Created && state != ProcessState.Waiting;
		log(rt, null, "INFO", redo ? ResManager.loadKDString("重新执行流程。", "ProcessRuntime_1", "isc-iscb-platform-formplugin")
				: ResManager.loadKDString("开始执行流程。", "ProcessRuntime_2", "isc-iscb-platform-formplugin"));
		rt.setListener(new ActivitySync(rt, light, ctx));
		long start = System.currentTimeMillis();
		try {
			rt.run();
		} catch (FlowRuntime.Waiting w) {
			finish(rt, ProcessState.Waiting, null, System.currentTimeMillis() - start);
			return ProcessState.Waiting;
		} catch (Throwable e) {
			String error = StringUtil.getCascadeMessage(e);
			finish(rt, ProcessState.Failed, error, System.currentTimeMillis() - start);
			log(rt, null, "ERROR", String.format(ResManager.loadKDString("流程执行失败：%s", "ProcessRuntime_3", "isc-iscb-platform-formplugin"), error));
			return ProcessState.Failed;
		}
		// run returning with the runtime closed means Complete; returning without closing it is
		// stored as Interrupted.
		if (rt.isClosed()) {
			finish(rt, ProcessState.Complete, null, System.currentTimeMillis() - start);
			log(rt, null, "INFO", ResManager.loadKDString("流程执行完成。", "ProcessRuntime_4", "isc-iscb-platform-formplugin"));
			return ProcessState.Complete;
		}
		finish(rt, ProcessState.Interrupted, null, System.currentTimeMillis() - start);
		return ProcessState.Interrupted;
	}

	/** 撤销流程实例：状态为已撤销，取消它正在运行、等待或计划的作业 */
	public static void terminate(long procInstId) {
		DynamicObject obj = load(procInstId);
		// Complete and Terminated instances cannot be terminated; every other state, Running
		// included, can.
		if (ProcessState.valueOf(obj.getString("state")).isClosed()) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例 %s 已经结束，不能撤销。", "ProcessRuntime_5",
					"isc-iscb-platform-formplugin"), obj.getString("number")));
		}
		// No state guard here, so this overwrites any state; later save calls then skip the record
		// because of their fstate<>Terminated condition.
		update("update " + TABLE + " set fstate=?, fmodified_time=? where fid=?",
				Arrays.<Object>asList(ProcessState.Terminated.name(), now(), procInstId),
				Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
		// Every job owned by the instance is cancelled, whatever its state.
		for (JobInfo job : JobEngine.getAllJobsWithOwnerId(procInstId)) {
			JobEngine.cancel(job.getId());
		}
		// A bare runtime of the flow is enough for log, which reads only the id and the flow
		// title.
		FlowRuntime rt = new FlowRuntime(ServiceFlowParser.getFlow(obj.getLong("flow_id")));
		rt.setId(procInstId);
		log(rt, null, "INFO", ResManager.loadKDString("流程已撤销。", "ProcessRuntime_6", "isc-iscb-platform-formplugin"));
	}

	/** 保存运行状态与实例状态；已撤销的实例不再改动 */
	static void save(FlowRuntime rt, ProcessState state, String error) {
		// The fstate<>Terminated condition makes this a no-op for terminated instances, so a run
		// that ends after terminate leaves them terminated.
		update("update " + TABLE + " set fstate=?, fcontext_tag=?, ferror=?, fmodified_time=? where fid=? and fstate<>?",
				Arrays.<Object>asList(state.name(), Json.toString(rt.toMap()), error, now(), D.l(rt.getId()),
						ProcessState.Terminated.name()),
				Arrays.asList(Types.VARCHAR, Types.CLOB, Types.CLOB, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
	}

	private static void finish(FlowRuntime rt, ProcessState state, String error, long millis) {
		save(rt, state, error);
		// Runs even when save matched no row, so a terminated instance still gets its elapsed time
		// added; coalesce treats a null total as 0.
		update("update " + TABLE + " set fexec_time=coalesce(fexec_time,0)+? where fid=?", Arrays.<Object>asList(millis, D.l(rt.getId())),
				Arrays.asList(Types.BIGINT, Types.BIGINT));
	}

	/** 流程日志：节点为空时是流程本身的日志 */
	static void log(FlowRuntime rt, Execution e, String level, String message) {
		// Each call saves one log row at once.
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
		log.set("proc_inst", D.l(rt.getId()));
		log.set("node", e == null ? null : e.getId());
		log.set("title", e == null ? rt.getFlow().getTitle() : e.getDefine().getTitle());
		log.set("level", level);
		log.set("message", message);
		log.set("created_time", now());
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	private static void update(String sql, List<Object> values, List<Integer> types) {
		// The connection is closed in finally whether the update succeeds or throws.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn);
		}
	}
}
