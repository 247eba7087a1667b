/*
 * Script system variable listing jobs still in the created state, earliest planned time first; its
 * queryJobs helper also serves RunningTasks.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.core.SysVariable;

/**
 * 脚本测试工具的系统变量 ScheduledTasks：计划中（尚未到执行时间）的后台作业，最早执行的在前
 */
public class ScheduledTasks implements SysVariable {
	@Override
	public String name() {
		return ScheduledTasks.class.getSimpleName();
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return queryJobs("select fid, fname, ftype, fjob_owner, fplan_time, fcreate_time from t_isc_job_inst where fstate = ? order by fplan_time, fid",
				JobEngine.CREATED);
	}

	/**
	 * Runs the given SQL with a single VARCHAR parameter bound to the job state and turns each
	 * result row into a map.
	 */
	static List<Map<String, Object>> queryJobs(String sql, String state) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<Map<String, Object>> jobs = new ArrayList<>();
			for (DataRow row : DbUtil.executeList(cn, sql, Collections.singletonList(state), Collections.singletonList(Types.VARCHAR))) {
				jobs.add(row.toMap());
			}
			return jobs;
		} finally {
			// The connection is closed in finally, whether the query succeeds or throws.
			DbUtil.close(cn);
		}
	}
}
