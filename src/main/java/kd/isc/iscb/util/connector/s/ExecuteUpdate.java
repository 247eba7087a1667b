/*
 * Script function that runs one insert, update or delete with optional parameters and types,
 * returning the affected row count; the commit flag decides whether a manual-commit connection is
 * committed right after.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.sql.SQLException;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * 脚本函数 execute_update([连接,] sql[, 参数[, 参数类型]])：执行增删改，返回影响的行数。
 * commit 为 true 时，在手动提交的连接上执行后立即提交
 */
public class ExecuteUpdate implements NativeFunction {
	/**
	 * Fixed at construction, so one instance always commits or never does.
	 */
	private final boolean commit;

	public ExecuteUpdate(boolean commit) {
		this.commit = commit;
	}

	@Override
	public String name() {
		return "execute_update";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Connection[] cn = new Connection[1];
		Object[] rest = SqlRuntime.splitConnection(args, cn);
		int count = DbUtil.executeUpdate(cn[0], (String) rest[0], SqlParams.params(rest, 1), SqlParams.types(rest, 2));
		// The commit follows the update; a failed update throws first, so nothing is committed for
		// it.
		commit(cn[0], commit);
		return count;
	}

	static void commit(Connection cn, boolean commit) {
		try {
			// Auto-commit connections already commit each statement, so only manual-commit ones
			// are committed, and only when asked.
			if (commit && !cn.getAutoCommit()) {
				cn.commit();
			}
		} catch (SQLException e) {
			// Also used by ExecuteBatch and ExecuteCall, which always pass true.
			throw new IscBizException(e.getMessage(), e);
		}
	}
}
