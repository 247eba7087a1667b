/*
 * Counts failed rows (fstate 'F') in the connection event log created within a number of days back
 * from now. It counts either across all connections or per connection, to find the connection with
 * the most failures.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 连接事件触发日志中失败的条数（近 1 天或近 7 天）
 */
public class EventFailTotalUtil {

	/**
	 * 所有连接近 days 天失败的事件触发日志条数
	 */
	public static long getAllEventFailLogTotal(Connection cn, Integer days) {
		String sql = "select count(*) from t_isc_con_evt_log where fstate = 'F' and fcreated_time >= ?";
		// Runs on the caller's connection and does not close it; the cutoff is bound as a
		// TIMESTAMP parameter.
		return DbUtil.executeCount(cn, sql, Collections.singletonList(since(D.i(days))), Collections.singletonList(Types.TIMESTAMP));
	}

	/**
	 * 近 dateType 天失败最多的连接：dblink（连接 id）与 dbname（连接名称）；没有失败时为空
	 */
	public static Map<String, String> getMaxFailedDblink(String dateType) {
		Map<String, String> map = new HashMap<String, String>(2);
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The left join keeps log rows whose link no longer exists, with a null name; ties on
			// the count go to the smaller fdblink, so the chosen row is stable.
			String sql = "select l.fdblink, d.fname, count(*) as num from t_isc_con_evt_log l "
					+ "left join t_isc_database_link d on d.fid = l.fdblink "
					+ "where l.fstate = 'F' and l.fcreated_time >= ? group by l.fdblink, d.fname order by num desc, l.fdblink";
			List<DataRow> rows = DbUtil.executeList(cn, sql, Collections.singletonList(since(D.i(dateType))),
					Collections.singletonList(Types.TIMESTAMP));
			if (!rows.isEmpty()) {
				map.put("dblink", D.s(rows.get(0).get("fdblink")));
				map.put("dbname", D.s(rows.get(0).get("fname")));
			}
			return map;
		} finally {
			DbUtil.close(cn);
		}
	}

	private static Timestamp since(int days) {
		// 24L makes the product long: 30 days is 2,592,000,000 ms, which would overflow int.
		return new Timestamp(System.currentTimeMillis() - days * 24L * 3600 * 1000);
	}
}
