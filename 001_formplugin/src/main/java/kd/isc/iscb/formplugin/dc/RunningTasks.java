/*
 * Script system variable listing running background jobs, earliest start first, through the job
 * query shared with ScheduledTasks.
 */
package kd.isc.iscb.formplugin.dc;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.script.core.SysVariable;

/**
 * 脚本测试工具的系统变量 RunningTasks：运行中的后台作业，最早开始的在前
 */
public class RunningTasks implements SysVariable {
	@Override
	public String name() {
		return RunningTasks.class.getSimpleName();
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// fid breaks ties between jobs that started at the same time, so the order is stable.
		return ScheduledTasks.queryJobs("select fid, fname, ftype, fjob_owner, fprogress, fstart_time from t_isc_job_inst where fstate = ? order by fstart_time, fid",
				JobEngine.RUNNING);
	}
}
