package kd.isc.iscb.platform.core.api;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * API 调用统计：每次调用计入该 API 的统计（t_isc_api_invoke_stat：调用次数、失败次数、最后调用时间，首页关注卡片的 API 页），
 * 并计入所在小时的运行统计（t_iscb_runtime_stat 的 API 调用总数与失败数，首页成功率卡片）
 */
public class ApiInvokeStat {
	public static synchronized void record(String type, String number, String name, boolean failed, Timestamp time) {
		int f = failed ? 1 : 0;
		Connection cn = TX.getConnection("ISCB", false);
		boolean ok = false;
		try {
			if (DbUtil.executeUpdate(cn, "UPDATE t_isc_api_invoke_stat SET fapi_name = ?, fapi_state = '1', finvoke_count = finvoke_count + 1, "
					+ "ffailed_count = ffailed_count + ?, flast_invoke_time = ?, fupdate_time = ? WHERE fapi_type = ? AND fapi_number = ?",
					Arrays.<Object>asList(name, f, time, time, type, number), null) == 0) {
				DbUtil.executeUpdate(cn, "INSERT INTO t_isc_api_invoke_stat (fid, fapi_type, fapi_number, fapi_name, fapi_state, finvoke_count, "
						+ "ffailed_count, flast_invoke_time, fupdate_time) VALUES (?, ?, ?, ?, '1', 1, ?, ?, ?)",
						Arrays.<Object>asList(IDService.get().genLongId(), type, number, name, f, time, time), null);
			}
			Timestamp hour = Timestamp.valueOf(D.format(time, "yyyy-MM-dd HH:00:00"));
			if (DbUtil.executeUpdate(cn, "UPDATE t_iscb_runtime_stat SET fapi_total_count = fapi_total_count + 1, fapi_failed_count = fapi_failed_count + ? "
					+ "WHERE fcreated_time = ?", Arrays.<Object>asList(f, hour), null) == 0) {
				DbUtil.executeUpdate(cn, "INSERT INTO t_iscb_runtime_stat (fid, fcreated_time, fapi_total_count, fapi_failed_count) VALUES (?, ?, 1, ?)",
						Arrays.<Object>asList(IDService.get().genLongId(), hour, f), null);
			}
			ok = true;
		} finally {
			DbUtil.close(cn, ok);
		}
	}
}
