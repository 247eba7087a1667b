/*
 * Runs as a job that its Factory rebuilds from the stored key parameter. run opens an ISCB
 * connection and collects, per flow, the longest fcontext_tag above the limit. It then deletes row
 * fid 1 and inserts it again with the JSON and the current time, reporting 80 and then 100 percent
 * progress.
 */
package kd.isc.iscb.platform.core.check;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 服务流程大日志检查：找出流程实例的上下文（运行日志与变量）超过上限（默认 20M 字节，系统参数 ISC_SF_BIGLOG_SIZE）的服务流程，
 * 结果（服务流程 id 到其最大的上下文长度）以 JSON 记入 t_isc_check_log 的第 1 行，覆盖上次的结果
 */
public class CheckSFBigLogsJob extends AbstractJob {
	private static final int MAX_SIZE = 20000000;

	/** 同一检查（key）同时只有一个 */
	public CheckSFBigLogsJob(String title, String key) {
		super(Factory.class, title, ownerOf(key), Collections.<String, Object>singletonMap("key", key));
	}

	@Override
	public void run(JobContext ctx) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "select r.fflow, max(length(p.fcontext_tag)) flength from t_isc_sf_proc_inst p"
					+ " inner join t_isc_service_flow_r r on p.freleased_flow = r.fid"
					+ " group by r.fflow having max(length(p.fcontext_tag)) > ? order by r.fflow";
			// Only flows over the limit come back; ordering by fflow and storing into a
			// LinkedHashMap keeps the JSON keys in flow order.
			for (DataRow row : DbUtil.executeList(cn, sql, Collections.singletonList(getMaxSize()), Collections.singletonList(Types.BIGINT))) {
				result.put(D.s(row.get("fflow")), D.l(row.get("flength")));
			}
			ctx.setProgress(80);
			// Delete followed by insert leaves at most one row with fid 1; both statements use the
			// same connection.
			DbUtil.executeUpdate(cn, "delete from t_isc_check_log where fid = 1", Collections.emptyList(), Collections.emptyList());
			DbUtil.executeUpdate(cn, "insert into t_isc_check_log (fid, fcontent, fcreatedate) values (1, ?, ?)",
					Arrays.asList(Json.toString(result), new Timestamp(System.currentTimeMillis())),
					Arrays.asList(Types.CLOB, Types.TIMESTAMP));
		} finally {
			DbUtil.close(cn, true);
		}
		// Reached only when the query and both updates succeed, since an exception leaves run
		// before this line.
		ctx.setProgress(100);
	}

	/** 上下文长度的上限（字节） */
	static long getMaxSize() {
		// Any value that D.l turns into zero or less falls back to MAX_SIZE, e.g.
		// ISC_SF_BIGLOG_SIZE=-1 gives 20000000.
		long size = D.l(System.getProperty("ISC_SF_BIGLOG_SIZE"));
		return size > 0 ? size : MAX_SIZE;
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			// Rebuilds the job from its saved title and the key parameter that the constructor
			// stored.
			super(null, info -> new CheckSFBigLogsJob(info.getTitle(), D.s(info.getParams().get("key"))));
		}
	}
}
