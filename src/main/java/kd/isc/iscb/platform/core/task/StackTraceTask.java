/*
 * Background task that captures a running job's stack on this node and writes it to the job
 * instance's fremark_tag column.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 取运行中作业线程的当前堆栈，写入作业记录的 remark_tag
 */
public class StackTraceTask extends Task {
	private final long jobId;

	public StackTraceTask(long jobId) {
		this.jobId = jobId;
	}

	@Override
	public String getId() {
		// One id per job, so TaskManager keeps at most one queued or running capture for the same
		// job.
		return "stack_trace_" + jobId;
	}

	@Override
	public void run() {
		String stack = JobEngine.getStackTrace(jobId);
		// A null stack means the job isn't running here, so a notice is written instead and
		// replaces the old remark.
		if (stack == null) {
			stack = ResManager.loadKDString("作业当前不在本节点运行，无法获取堆栈。", "StackTraceTask_0",
					"isc-iscb-platform-formplugin", new Object[0]);
		}
		Connection cn = TX.getConnection("ISCB", true);
		try {
			DbUtil.executeUpdate(cn, "update t_isc_job_inst set fremark_tag=? where fid=?",
					Arrays.<Object>asList(stack, jobId), Arrays.asList(Types.VARCHAR, Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
	}
}
