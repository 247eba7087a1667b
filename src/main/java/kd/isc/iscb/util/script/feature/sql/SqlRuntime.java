/*
 * Picks the database connection for the script's SQL functions. A thread-local default is set and
 * cleared by the caller. getConnection maps a script argument to a JDBC connection and falls back
 * to that default when the argument is null. splitConnection decides whether the first function
 * argument is the connection or already the SQL text.
 */
package kd.isc.iscb.util.script.feature.sql;

import java.sql.Connection;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 脚本中 SQL 函数的运行时：当前线程的默认数据库连接（脚本测试工具中为 $this，本平台的数据库），
 * 以及把脚本传入的连接（系统连接、数据源资源或 JDBC 连接）转为 JDBC 连接
 */
public class SqlRuntime {
	/**
	 * Per-thread default; setCurrent(null) removes the entry rather than storing null.
	 */
	private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<Connection>();

	public static void setCurrent(Connection cn) {
		if (cn == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(cn);
		}
	}

	public static Connection getCurrent() {
		return CURRENT.get();
	}

	/** 没有指定连接时用当前线程的默认连接；没有默认连接时报错（未输入测试密码的脚本没有连接） */
	public static Connection getConnection(Object cn) {
		if (cn == null) {
			Connection current = getCurrent();
			if (current == null) {
				throw new IscBizException(ResManager.loadKDString("没有可用的数据库连接。", "SqlRuntime_0", "isc-iscb-platform-formplugin"));
			}
			return current;
		} else if (cn instanceof Connection) {
			return (Connection) cn;
		} else if (cn instanceof JdbcConnectionWrapper) {
			return ((JdbcConnectionWrapper) cn).getConnection();
		} else if (cn instanceof DataSourceResource) {
			// Recurses on what the resource returns, so that value passes through the same type
			// checks, and a null there falls back to the thread default.
			return getConnection(((DataSourceResource) cn).getConnection());
		}
		// Used only for the error text: a ConnectionWrapper that is not a JdbcConnectionWrapper is
		// named by its configured number, anything else by String.valueOf.
		String name = cn instanceof ConnectionWrapper ? ((ConnectionWrapper) cn).getConfig().getString("number") : String.valueOf(cn);
		throw new IscBizException(String.format(ResManager.loadKDString("%s 不是数据库连接。", "SqlRuntime_1", "isc-iscb-platform-formplugin"), name));
	}

	/** 脚本函数的参数：第一个参数是 SQL 文本时用默认连接，否则第一个参数是连接，返回去掉连接后的参数 */
	public static Object[] splitConnection(Object[] args, Connection[] cn) {
		// cn is an out-parameter with at least one slot. For example, ("select 1") keeps all the
		// arguments with the default connection, while (conn, "select ?", 5) yields ["select ?",
		// 5].
		if (args.length > 0 && args[0] instanceof String) {
			cn[0] = getConnection(null);
			return args;
		}
		// A null first argument is not a String, so it passes here and getConnection(null) picks
		// the default, yet args[0] is still dropped.
		if (args.length == 0) {
			throw new IscBizException(ResManager.loadKDString("缺少 SQL 语句。", "SqlRuntime_2", "isc-iscb-platform-formplugin"));
		}
		cn[0] = getConnection(args[0]);
		Object[] rest = new Object[args.length - 1];
		System.arraycopy(args, 1, rest, 0, rest.length);
		return rest;
	}
}
