/*
 * Holds one JDBC connection per configuration. The connection is opened through the factory's open
 * on the first getConnection and reused after that. close releases it through DbUtil and clears
 * the field, so a later getConnection opens a fresh one.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据库连接：第一次使用时打开 JDBC 连接
 */
public class JdbcConnectionWrapper extends ConnectionWrapper {
	private Connection connection;

	public JdbcConnectionWrapper(JdbcConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	public Connection getConnection() {
		if (connection == null) {
			try {
				// If open fails, the field stays null, so the next call tries to open again.
				connection = ((JdbcConnectionFactory) getFactory()).open(getConfig());
			} catch (SQLException e) {
				throw new IscBizException(e.getMessage(), e);
			}
		}
		return connection;
	}

	@Override
	public void close() {
		if (connection != null) {
			DbUtil.close(connection);
			connection = null;
		}
	}
}
