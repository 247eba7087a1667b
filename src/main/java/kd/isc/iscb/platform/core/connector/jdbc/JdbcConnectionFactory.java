package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据库连接器：按连接配置的数据库类型、服务器、端口、数据库拼出 JDBC URL
 */
public class JdbcConnectionFactory implements ConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new JdbcConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		try {
			if (!((JdbcConnectionWrapper) cn).getConnection().isValid(10)) {
				throw new IscBizException(ResManager.loadKDString("数据库连接无效。", "JdbcConnectionFactory_0",
						"isc-iscb-platform-formplugin"));
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	@Override
	public boolean supportsRemoteDeploy() {
		return false;
	}

	/** 打开连接配置的数据库连接 */
	protected Connection open(DynamicObject cfg) throws SQLException {
		String password = D.s(cfg.get("newpwd"));
		if (ConnectionConfig.isEmptyPassword(password)) {
			password = D.s(cfg.get("password"));
		}
		return DriverManager.getConnection(getUrl(cfg), D.s(cfg.get("user")), password);
	}

	static String getUrl(DynamicObject cfg) {
		String type = D.s(cfg.get("database_type"));
		String host = D.s(cfg.get("server_ip")) + ':' + D.i(cfg.get("server_port"));
		String database = D.s(cfg.get("sql_database"));
		if ("pgsql".equals(type) || "PostgreSQL".equals(type)) {
			return "jdbc:postgresql://" + host + '/' + (database == null ? "" : database);
		} else if ("mysql".equals(type)) {
			String charset = D.s(cfg.get("charset"));
			return "jdbc:mysql://" + host + '/' + (database == null ? "" : database)
					+ (charset == null ? "" : "?characterEncoding=" + charset);
		}
		throw new IscBizException(String.format(ResManager.loadKDString("不支持的数据库类型：%s", "JdbcConnectionFactory_1",
				"isc-iscb-platform-formplugin"), type));
	}
}
