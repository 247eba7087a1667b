/*
 * Script function that reads a whole query result into a list of row maps, estimating each row's
 * byte size and failing once the running total reaches the cap from getResultSetMaxSize.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * 脚本函数 query_list([连接,] sql[, 参数[, 参数类型]])：查询，返回各行（列名小写的 Map）的列表。
 * 不指定连接时用默认连接；结果的总字节数不能超过系统参数 ISC_QUERY_MAX_SIZE
 */
public class QueryList implements NativeFunction {
	/** 查询结果默认的字节数上限：10M */
	private static final int DEFAULT_MAX_SIZE = 10 * 1024 * 1024;

	@Override
	public String name() {
		return "query_list";
	}

	public static int getResultSetMaxSize() {
		// Integer.getInteger reads a JVM system property; a missing or non-numeric value gives
		// null.
		Integer size = Integer.getInteger("ISC_QUERY_MAX_SIZE");
		// Null, zero and negative settings fall back to 10485760 bytes;
		// -DISC_QUERY_MAX_SIZE=1048576 sets a 1 MiB cap.
		return size == null || size <= 0 ? DEFAULT_MAX_SIZE : size;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Connection[] cn = new Connection[1];
		Object[] rest = SqlRuntime.splitConnection(args, cn);
		String sql = (String) rest[0];
		int maxSize = getResultSetMaxSize();
		// The running total is a long so summing many rows cannot overflow int.
		long size = 0;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn[0], sql, SqlParams.params(rest, 1), SqlParams.types(rest, 2));
		try {
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				Map<String, Object> map = row.toMap();
				// DbUtil.getObjectSize sums key and value estimates, so column names count toward
				// the cap too.
				size += DbUtil.getObjectSize(map);
				// The check is >=, so a total that reaches the cap exactly fails, and the row that
				// crosses it is not added.
				if (size >= maxSize) {
					throw new IscBizException(String.format(ResManager.loadKDString("查询结果的总字节数超过了允许的最大值%s个字节，请增加过滤条件或调整JVM系统参数 ISC_QUERY_MAX_SIZE。",
							"QueryList_0", "isc-iscb-platform-formplugin"), maxSize));
				}
				rows.add(map);
			}
		} finally {
			// The reader, and with it the statement, is closed even when the cap throws; the
			// connection is left open.
			DbUtil.close(reader);
		}
		return rows;
	}
}
