/*
 * Creates data-copy execution records and runs them as background jobs. create loads the trigger,
 * resolves its schema through the DataCopySchema cache, fills a queued record with parameters, the
 * real source and target systems and any filter items, then saves it. start submits a job to
 * JobEngine whose run hands all work to DataCopyExecutor. As a JobFactory the class rebuilds jobs
 * from stored JobInfo and marks running records failed when their job is interrupted; the full
 * flag travels in the job's params map so a restored job keeps it.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 数据集成的执行：启动方案（isc_data_copy_trigger）的一次执行记为执行记录（isc_data_copy_execution），
 * 作为作业引擎的作业（所属对象为执行记录）在后台运行：经源系统的连接按方案的过滤条件读取源数据，按字段映射
 * （固定值、值转换规则、聚合函数、脚本）转换为目标数据，按候选键写入目标系统，每行的结果记入执行日志
 * （isc_data_copy_exec_log），计数、耗时与状态写回执行记录（见 DataCopyExecutor）。
 * <pre>
 * 执行状态：C 排队中  R 执行中  S 成功  P 部分成功  F 失败  T 已终止
 * 日志状态：S 成功  F 失败  I 忽略
 * </pre>
 */
public class DataCopyTask implements JobFactory {
	static final String EXECUTION = "isc_data_copy_execution";
	static final String TRIGGER = "isc_data_copy_trigger";
	private static final String PARAMS = "params_entryentity";
	private static final String FULL = "full";
	/** 手工按候选键执行（EventTriggerParamFormPlugin）或事件带来的过滤条件 */
	static final String FILTER_ITEMS = "$filter_items";
	/**
	 * Shared by every execution created in this JVM; the modulo 1000 applied in
	 * generateExecutionNumber makes the suffix cycle, so a counter value of 1001 yields suffix 1.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	/** 按启动方案新建并保存一条执行记录（排队中）；params 为参数值（参数名 → 值），可带过滤条件 $filter_items */
	public static DynamicObject create(long triggerId, Map<String, Object> params) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, TRIGGER);
		if (trigger == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("启动方案（%s）不存在。", "DataCopyTask_0",
					"isc-iscb-platform-formplugin"), triggerId));
		}
		DynamicObject dataCopy = getDataCopy(trigger);
		DynamicObject execution = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
		execution.set("number", generateExecutionNumber(trigger));
		execution.set("name", trigger.get("name"));
		execution.set("data_copy_trigger", trigger);
		execution.set("data_copy_schama", dataCopy);
		execution.set("state", "C");
		execution.set("status", "C");
		execution.set("enable", "1");
		createParams(trigger, execution, params);
		execution.set("real_source_system", getRealSourceSystem(trigger));
		execution.set("real_target_system", getRealTargetSystem(trigger));
		execution.set("callback_info", get(trigger, "callback_info"));
		execution.set("job_mutex", get(trigger, "job_mutex"));
		// 创建人为启动执行的用户（重试时可以其身份执行）
		execution.set("creator", D.l(RequestContext.get().getUserId()));
		// The filter items are wrapped in a one-entry map under the same FILTER_ITEMS key before
		// being serialised to JSON, so the stored tag keeps the key name.
		Object items = params == null ? null : params.get(FILTER_ITEMS);
		if (items != null) {
			execution.set("source_data_tag", Json.toString(Collections.singletonMap(FILTER_ITEMS, items)));
		}
		SaveServiceHelper.save(new DynamicObject[] { execution });
		return execution;
	}

	/** 执行编号：启动方案编码加时间与序号；调试启动时记为调试执行 */
	public static String generateExecutionNumber(DynamicObject trigger) {
		// Because the time part only has second precision, two numbers from the same trigger in
		// the same second differ only by the counter suffix.
		String number = trigger.getString("number") + '-' + D.format(new Date(), "yyyyMMddHHmmss") + '-'
				+ (SEQ.incrementAndGet() % 1000);
		DataCopyDebugger.register(number);
		return number;
	}

	/**
	 * 执行记录的参数分录：启动方案的参数（没有时为集成方案的参数字段），值取 params 中同名的值，没有时取启动方案上的值
	 */
	public static DynamicObjectCollection createParams(DynamicObject trigger, DynamicObject execution, Map<String, Object> params) {
		DynamicObjectCollection rows = execution.getDynamicObjectCollection(PARAMS);
		// Clearing first lets this method be called again on an existing execution without
		// appending duplicate parameter rows.
		rows.clear();
		DynamicObjectCollection defined = trigger.containsProperty(PARAMS) ? trigger.getDynamicObjectCollection(PARAMS) : null;
		if (defined == null || defined.isEmpty()) {
			// The schema's param_entries are used only when the trigger has no parameter entry or
			// it is empty.
			defined = getDataCopy(trigger).getDynamicObjectCollection("param_entries");
		}
		for (DynamicObject p : defined) {
			String name = p.getString("params_name");
			DynamicObject row = rows.addNew();
			row.set("params_name", name);
			row.set("params_label", p.get("params_label"));
			row.set("params_data_type", p.get("params_data_type"));
			// containsKey is checked instead of a non-null value, so an explicit null in params
			// overrides the trigger's stored value.
			Object value = params != null && params.containsKey(name) ? params.get(name) : get(p, "params_value");
			row.set("params_value", D.s(value));
		}
		return rows;
	}

	/** 实际的源系统：启动方案另指定的源系统，否则为集成方案的源系统 */
	public static long getRealSourceSystem(DynamicObject trigger) {
		// A zero id means the trigger sets no override, so the schema's own system is used.
		long id = D.l(get(trigger, "new_source_system_id"));
		return id != 0L ? id : getDataCopy(trigger).getLong("data_source_id");
	}

	/** 实际的目标系统：启动方案另指定的目标系统，否则为集成方案的目标系统 */
	public static long getRealTargetSystem(DynamicObject trigger) {
		long id = D.l(get(trigger, "new_target_system_id"));
		return id != 0L ? id : getDataCopy(trigger).getLong("data_target_id");
	}

	/** 启动前刷新启动方案所用的集成方案：下次取用时重新加载 */
	public static void refreshTriggerInfo(DynamicObject trigger) {
		if (trigger != null) {
			DataCopySchema.remove(D.l(get(trigger, "data_copy_id")));
		}
	}

	/** 启动执行 */
	public static void start(DynamicObject execution) {
		start(execution, true);
	}

	/**
	 * 在后台启动执行。full 为 false 时是重试：只重新执行上次执行失败的源数据行（没有记下失败行时全部重新执行）
	 */
	public static void start(DynamicObject execution, boolean full) {
		// The record's primary key becomes the job's owner id, which restore and interrupted later
		// use to reload it.
		JobEngine.submit(createJob(D.l(execution.getPkValue()), execution.getString("number"), full));
	}

	private static Job createJob(final long executionId, final String number, final boolean full) {
		String title = String.format(ResManager.loadKDString("数据集成执行：%s", "DataCopyTask_1", "isc-iscb-platform-formplugin"), number);
		// The full flag is stored in the job params under FULL because only the JobInfo survives
		// for restore to rebuild the job from.
		return new AbstractJob(DataCopyTask.class, title, executionId, Collections.<String, Object>singletonMap(FULL, full)) {
			@Override
			public void run(JobContext ctx) {
				new DataCopyExecutor(executionId, full, ctx).run();
			}
		};
	}

	@Override
	public String getOwnerEntity() {
		return EXECUTION;
	}

	@Override
	public Job restore(JobInfo info) {
		// Only the number field is loaded, since the job title is all that needs it; a deleted
		// record yields a null number in the title.
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(info.getOwnerId(), EXECUTION, "number");
		// Anything other than an explicit Boolean.FALSE, including a missing key, restores the job
		// as a full run.
		return createJob(info.getOwnerId(), execution == null ? null : execution.getString("number"),
				!Boolean.FALSE.equals(info.getParams().get(FULL)));
	}

	/** 作业被服务重启中断：执行中的执行记录以作业的错误结束为失败，可以重试 */
	@Override
	public void interrupted(JobInfo info, String error) {
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(info.getOwnerId(), EXECUTION);
		// Only records in state R are changed; queued or already finished records keep their
		// state.
		if (execution != null && "R".equals(execution.getString("state"))) {
			execution.set("state", "F");
			execution.set("end_time", new Timestamp(System.currentTimeMillis()));
			execution.set("error_tag", error);
			SaveServiceHelper.save(new DynamicObject[] { execution });
		}
	}

	static DynamicObject getDataCopy(DynamicObject trigger) {
		long id = D.l(get(trigger, "data_copy_id"));
		// A zero id stops creation with an error naming the trigger.
		if (id == 0L) {
			throw new IscBizException(String.format(ResManager.loadKDString("启动方案“%s”没有集成方案。", "DataCopyTask_2",
					"isc-iscb-platform-formplugin"), trigger.getString("name")));
		}
		// The schema comes from the cache, which refreshTriggerInfo clears so the next call
		// reloads it.
		return DataCopySchema.get(id);
	}

	/** 实体有该属性时取其值 */
	static Object get(DynamicObject obj, String name) {
		if (obj.containsProperty(name)) {
			return obj.get(name);
		}
		// Fallback for names ending in "_id": for "data_copy_id" it looks for property "data_copy"
		// and returns the referenced object's primary key, otherwise the raw value stored under
		// the full name; p > 0 rejects the bare "_id", and the length check rejects "_id"
		// occurring mid-name.
		int p = name.lastIndexOf("_id");
		if (p > 0 && p == name.length() - 3 && obj.containsProperty(name.substring(0, p))) {
			Object ref = obj.get(name.substring(0, p));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : obj.getValues().get(name);
		}
		return null;
	}
}
