/*
 * Script function that calls a stored procedure through a CallableStatement: binds parameters by
 * position, executes, and returns either the first result set's rows as lowercase-keyed maps or
 * the update count, committing manual-commit connections afterwards.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * 脚本函数 execute_call([连接,] "{call 过程(?, ?)}"[, 参数[, 参数类型]])：调用存储过程；
 * 过程返回结果集时返回其各行（列名小写），否则返回影响的行数
 */
public class ExecuteCall implements NativeFunction {
	@Override
	public String name() {
		return "execute_call";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Connection[] cn = new Connection[1];
		Object[] rest = SqlRuntime.splitConnection(args, cn);
		String sql = (String) rest[0];
		List<?> params = SqlParams.params(rest, 1);
		List<Object> types = SqlParams.types(rest, 2);
		CallableStatement cs = null;
		try {
			cs = cn[0].prepareCall(sql);
			for (int i = 0; i < params.size(); i++) {
				// Types may be shorter than params; missing types count as null.
				Object type = i < types.size() ? types.get(i) : null;
				if (params.get(i) == null) {
					// A null needs a JDBC type; a missing or non-Integer type falls back to
					// VARCHAR.
					cs.setNull(i + 1, type instanceof Integer ? (Integer) type : Types.VARCHAR);
				} else {
					// JDBC indexes are 1-based, so list position i binds to parameter i + 1.
					cs.setObject(i + 1, params.get(i));
				}
			}
			Object result;
			// execute returns true when the first result is a result set; only that first result
			// is read.
			if (cs.execute()) {
				result = rows(cs.getResultSet());
			} else {
				// getUpdateCount gives -1 when the call produced no count.
				result = cs.getUpdateCount();
			}
			ExecuteUpdate.commit(cn[0], true);
			return result;
		} catch (SQLException e) {
			// The SQL text is added to the message to show which call failed.
			throw new IscBizException(e.getMessage() + " [SQL: " + sql + "]", e);
		} finally {
			// Closed in finally whether the call succeeded or not; the connection stays open.
			DbUtil.close(cs);
		}
	}

	private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
		try {
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				// Labels are lower-cased, so columns differing only in case overwrite each other
				// in the row map.
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} finally {
			// The result set is closed even if reading fails.
			DbUtil.close(rs);
		}
	}
}
