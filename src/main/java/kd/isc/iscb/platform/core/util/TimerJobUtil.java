/*
 * Schedules timer jobs per trigger: schedule cancels a trigger's pending jobs and plans up to
 * PLANNED_JOBS fire times from its cron expression, validated_time and expired_time. Each
 * TriggerJob, when run, reloads the trigger, tops up the plan after the latest planned time and
 * starts a DataCopyTask as the configured user. Planning runs under the TimerJobUtil class lock,
 * which schedule, unschedule and fire share. Factory rebuilds jobs from the engine's stored owner
 * id, title and plan time.
 */
package kd.isc.iscb.platform.core.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronExpression;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 定时启动：启动方案（isc_data_copy_trigger）调度计划（cron）的下次执行时间计划为作业引擎的作业（所属对象为启动方案），
 * 作业到时先计划其后的作业，再启动集成方案的一次执行；每个启动方案总保持 PLANNED_JOBS 个计划中的作业。
 */
public class TimerJobUtil {
	private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
	/**
	 * Job param key holding the fire time in epoch millis; getLastPlanTime and Factory read it
	 * back.
	 */
	private static final String PLAN_TIME = "planTime";
	private static final String TRIGGER_ID = "triggerId";
	/** 每个启动方案计划中的作业数 */
	private static final int PLANNED_JOBS = 3;

	/** 用户（bos_user）编码对应的 id，没有时为 null */
	public static Object getUserIdByNumber(String number) {
		// Empty numbers skip the query and yield null.
		if (StringUtil.isEmpty(number)) {
			return null;
		}
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id",
				new QFilter[] { new QFilter("number", "=", number) });
		return user == null ? null : user.get("id");
	}

	/** 按启动方案的调度计划重新计划作业：取消已计划的，计划当前时间之后的执行；返回计划的执行时间 */
	public static synchronized List<Date> schedule(DynamicObject trigger) {
		// Pending jobs are cancelled before planning, so the new plan starts from the current time
		// instead of after the old jobs.
		unschedule(D.l(trigger.getPkValue()));
		return plan(trigger, new Date());
	}

	/** 取消启动方案计划中（未到执行时间）的作业 */
	public static synchronized void unschedule(long triggerId) {
		for (JobInfo job : JobEngine.getCreatedJobsWithOwnerId(triggerId)) {
			JobEngine.cancel(job.getId());
		}
	}

	/** 调度计划在 after 与启用时间 start 之后、过期时间 end（可为空）之前的执行时间，最多 count 个（与 cron 编辑器所列的一致） */
	public static List<Date> getNextFireTimes(String cron, Date after, Date start, Date end, int count) {
		CronExpression expression;
		try {
			expression = new CronExpression(cron);
		} catch (ParseException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("调度计划（cron 表达式）%1$s 不正确：%2$s",
					"TimerJobUtil_0", "isc-iscb-platform-formplugin"), cron, e.getMessage()), e);
		}
		// Math.max keeps a zero or negative count from giving ArrayList a negative capacity; such
		// a count returns an empty list.
		List<Date> times = new ArrayList<Date>(Math.max(count, 0));
		// The search starts at the later of after and start.
		Date time = start != null && start.after(after) ? start : after;
		while (times.size() < count) {
			// getNextValidTimeAfter looks strictly after its argument; each found time becomes the
			// start of the next search.
			time = expression.getNextValidTimeAfter(time);
			// Stops when the expression has no more times or the next one is past end, so a time
			// equal to end is kept. Example: hourly cron, after 10:30, count 3, end 12:00 gives
			// 11:00 and 12:00.
			if (time == null || end != null && time.after(end)) {
				break;
			}
			times.add(time);
		}
		return times;
	}

	/** 计划 after 之后的执行，补足计划中的作业 */
	private static List<Date> plan(DynamicObject trigger, Date after) {
		long triggerId = D.l(trigger.getPkValue());
		String cron = D.s(trigger.get("schedule"));
		if (cron == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("启动方案“%s”没有调度计划（cron 表达式），无法定时启动。",
					"TimerJobUtil_1", "isc-iscb-platform-formplugin"), trigger.getString("name")));
		}
		// Only free slots are filled: with 1 job planned, 2 more times are requested; with 3 or
		// more, none.
		int planned = JobEngine.getCreatedJobsWithOwnerId(triggerId).size();
		List<Date> times = getNextFireTimes(cron, after, D.t(trigger.get("validated_time")),
				D.t(trigger.get("expired_time")), PLANNED_JOBS - planned);
		for (Date time : times) {
			// Each job is submitted to run at its own fire time, carrying the trigger id and name.
			JobEngine.submit(new TriggerJob(triggerId, trigger.getString("name"), time.getTime()), time.getTime());
		}
		return times;
	}

	/** 计划中最晚的执行时间，没有时为 time；不早于当前时间（停机期间错过的执行不补） */
	private static Date getLastPlanTime(long triggerId, long time) {
		// Example: planTime 09:00, now 09:05 and a job planned for 11:00 give 11:00, so the next
		// plan starts after it.
		time = Math.max(time, System.currentTimeMillis());
		for (JobInfo job : JobEngine.getCreatedJobsWithOwnerId(triggerId)) {
			time = Math.max(time, D.l(job.getParams().get(PLAN_TIME)));
		}
		return new Date(time);
	}

	/** 到时执行：计划其后的作业，以执行用户的身份启动集成方案的一次执行 */
	private static void fire(long triggerId, long planTime) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, ISC_DATA_COPY_TRIGGER);
		// Only enable "1" fires; a missing or disabled trigger stops without planning more, so its
		// chain of jobs ends here.
		if (trigger == null || !"1".equals(D.s(trigger.get("enable")))) {
			// 启动方案已删除或已禁用
			return;
		}
		synchronized (TimerJobUtil.class) {
			// The top-up happens before the run starts, so the schedule continues even if the run
			// below throws.
			plan(trigger, getLastPlanTime(triggerId, planTime));
		}
		RequestContext current = RequestContext.get();
		// The executing user is resolved from the exe_job_user number; an empty or unknown number
		// gives null here.
		Object userId = getUserIdByNumber(D.s(trigger.get("exe_job_user")));
		RequestContext ctx = ContextUtil.restoreAndGetContext(current, D.s(userId));
		try {
			DynamicObject execution = DataCopyTask.create(triggerId, new HashMap<String, Object>());
			DataCopyTask.start(execution);
		} finally {
			if (ctx != null) {
				// The original context is put back only when it was switched, including when
				// create or start throws.
				RequestContextCreator.restoreForMQ(current);
			}
		}
	}

	/**
	 * 启动方案一次定时执行的作业
	 */
	public static class TriggerJob extends AbstractJob {
		/**
		 * Fields mirror the params map; run uses them, and Factory rebuilds them from the stored
		 * params and owner id.
		 */
		private final long triggerId;
		private final long planTime;

		public TriggerJob(long triggerId, String name, long planTime) {
			// triggerId is passed as the job's owner, which is how getCreatedJobsWithOwnerId finds
			// a trigger's pending jobs.
			super(Factory.class, String.format(ResManager.loadKDString("定时启动：%s", "TimerJobUtil_2", "isc-iscb-platform-formplugin"), name),
					triggerId, params(triggerId, planTime));
			this.triggerId = triggerId;
			this.planTime = planTime;
		}

		/**
		 * Both values are stored in the job params so a job can be rebuilt from its stored record.
		 */
		private static Map<String, Object> params(long triggerId, long planTime) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put(TRIGGER_ID, triggerId);
			params.put(PLAN_TIME, planTime);
			return params;
		}

		@Override
		public void run(JobContext ctx) {
			fire(triggerId, planTime);
		}
	}

	/**
	 * 从作业记录重建定时执行的作业
	 */
	public static class Factory extends AbstractJob.BaseFactory {
		public Factory() {
			// The owner id stands for the trigger id and PLAN_TIME is read back from the params;
			// the stored title is passed in as the name.
			super(ISC_DATA_COPY_TRIGGER, info -> new TriggerJob(info.getOwnerId(), info.getTitle(), D.l(info.getParams().get(PLAN_TIME))));
		}
	}
}
