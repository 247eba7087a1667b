/*
 * Script function that runs one statement many times as a JDBC batch. After the optional
 * connection, argument 1 holds the parameter groups and argument 2 the shared types; counts come
 * back as a list after committing.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * 脚本函数 execute_batch([连接,] sql, 各组参数[, 参数类型])：同一语句按每组参数执行一次，返回各组影响的行数
 */
public class ExecuteBatch implements NativeFunction {
	@Override
	public String name() {
		return "execute_batch";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Connection[] cn = new Connection[1];
		// splitConnection puts the connection into cn[0] and returns the remaining arguments, SQL
		// first.
		Object[] rest = SqlRuntime.splitConnection(args, cn);
		List<List<?>> batch = new ArrayList<List<?>>();
		for (Object params : SqlParams.params(rest, 1)) {
			// Each group is normalised to a list, so a single value counts as a one-parameter
			// group.
			batch.add(SqlParams.list(params));
		}
		// One types list applies to every group.
		int[] counts = DbUtil.executeBatch(cn[0], (String) rest[0], batch, SqlParams.types(rest, 2));
		// Commits whenever the connection is in manual-commit mode; auto-commit connections are
		// left alone.
		ExecuteUpdate.commit(cn[0], true);
		List<Integer> result = new ArrayList<Integer>(counts.length);
		// Boxing the int[] counts gives a list the script can use.
		for (int n : counts) {
			result.add(n);
		}
		return result;
	}
}
