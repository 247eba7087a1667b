// Stand-in for the host platform's transactions (kd.bos): a new JDBC connection on the one
// H2 database; the flag is auto-commit (writers ask for false and close with commit).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
	public static Connection getConnection(String routeKey, boolean autoCommit) {
		Connection cn = DB.getConnection();
		try {
			cn.setAutoCommit(autoCommit);
			return cn;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Connection __getConnection(String routeKey, boolean autoCommit) {
		return getConnection(routeKey, autoCommit);
	}
}
