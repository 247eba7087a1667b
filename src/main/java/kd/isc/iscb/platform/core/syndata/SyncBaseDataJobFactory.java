/*
 * Creates and restores the background job that runs MapDataUtil.syncBaseSchema for one base model.
 * The model id is the job's owner id and the rule id travels in the rule parameter, so restore can
 * rebuild the same job from stored job info.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.Collections;

import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

/**
 * 同步一个集成基础数据模型的作业，作业属于基础数据模型；参数 rule 是发起同步的值转换规则
 */
public class SyncBaseDataJobFactory implements JobFactory {

	public static Job createJob(final long baseSchemaId, final long ruleId, final String title) {
		// The third argument is the owner id that MapDataUtil.syncBaseData checks before
		// submitting.
		return new AbstractJob(SyncBaseDataJobFactory.class, title, baseSchemaId, Collections.<String, Object>singletonMap("rule", ruleId)) {
			@Override
			public void run(JobContext ctx) {
				MapDataUtil.syncBaseSchema(baseSchemaId, ruleId);
			}
		};
	}

	@Override
	public String getOwnerEntity() {
		return "isc_base_schema";
	}

	@Override
	public Job restore(JobInfo info) {
		return createJob(info.getOwnerId(), D.l(info.getParams().get("rule")), info.getTitle());
	}
}
