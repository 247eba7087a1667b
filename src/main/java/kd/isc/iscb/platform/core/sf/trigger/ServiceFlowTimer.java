/*
 * Chains timed starts of a service flow as jobs owned by the flow definition. schedule computes
 * the next cron fire time of the released flow's timer starter and submits one job for it. That
 * job, when it runs while the definition is enabled, starts the latest released version and calls
 * schedule again. cancel removes pending timer jobs, and restore rebuilds the anonymous job from
 * the owner id and title.
 */
package kd.isc.iscb.platform.core.sf.trigger;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.quartz.CronExpression;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 定时启动的服务流程：启用时按定时启动节点的 cron 表达式计划下一次启动的作业（作业属于服务流程），
 * 作业启动最新发布的版本后计划再下一次；禁用时取消计划的作业
 */
public class ServiceFlowTimer implements JobFactory {

	/** 计划下一次启动；不是定时启动的流程时什么也不做 */
	public static void schedule(long defId) {
		// Cancelling first keeps at most one pending timer job per flow, and also clears the
		// schedule when the flow is no longer timer-started.
		cancel(defId);
		long releasedId = ServiceFlowParser.findReleasedFlowId(defId);
		FlowStarter starter = ServiceFlowParser.getStarter(ServiceFlowParser.getFlow(releasedId));
		if (starter.getType() != FlowStarter.Type.TIMER) {
			return;
		}
		String cron = D.s(starter.getNode().get("cron"));
		Date next;
		try {
			// A null cron is replaced by an empty string before parsing; a parse failure raises
			// IscBizException naming the expression.
			next = new CronExpression(cron == null ? "" : cron).getNextValidTimeAfter(new Date());
		} catch (ParseException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("定时启动节点的 cron 表达式“%1$s”不正确：%2$s",
					"ServiceFlowTimer_0", "isc-iscb-platform-formplugin"), cron, e.getMessage()), e);
		}
		// A null next time means the expression has no future fire time, so nothing is scheduled.
		if (next != null) {
			JobEngine.submit(createJob(defId, "[TIMER] " + starter.getNode().get("title")), next.getTime());
		}
	}

	/** 取消计划的启动 */
	public static void cancel(long defId) {
		for (JobInfo job : JobEngine.getCreatedJobsWithOwnerId(defId)) {
			// Only jobs of this type are cancelled; other jobs owned by the same definition stay.
			if (ServiceFlowTimer.class.getName().equals(job.getType())) {
				JobEngine.cancel(job.getId());
			}
		}
	}

	private static Job createJob(final long defId, final String title) {
		return new AbstractJob(ServiceFlowTimer.class, title, defId, Collections.<String, Object>emptyMap()) {
			@Override
			public void run(JobContext ctx) {
				DynamicObject def = BusinessDataServiceHelper.loadSingle(defId, "isc_service_flow", "enable");
				// A disabled or deleted definition returns without rescheduling, which ends the
				// chain.
				if (def == null || !D.x(def.get("enable"))) {
					return;
				}
				try {
					ServiceFlowEngine.createAndStart(ServiceFlowParser.findReleasedFlowId(defId), new Object[0],
							new HashMap<String, Object>(), null);
				} finally {
					// Rescheduling in finally keeps the chain going even when starting the flow
					// throws.
					schedule(defId);
				}
			}
		};
	}

	@Override
	public String getOwnerEntity() {
		return "isc_service_flow";
	}

	@Override
	public Job restore(JobInfo info) {
		return createJob(info.getOwnerId(), info.getTitle());
	}
}
