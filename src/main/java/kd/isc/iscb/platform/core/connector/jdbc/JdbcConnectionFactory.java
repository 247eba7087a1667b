/*
 * Connects the platform to MySQL and PostgreSQL databases over JDBC. create returns a
 * JdbcConnectionWrapper, which calls open the first time its connection is needed; open picks the
 * password and builds the URL with getUrl. Listing and describing objects read DatabaseMetaData
 * for the connection's current catalog and schema. Data-integration reads and writes are delegated
 * to JdbcDataAccess on the same connection. Most SQLExceptions are rethrown as IscBizException,
 * keeping the message and cause.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 数据库连接器：按连接配置的数据库类型、服务器、端口、数据库拼出 JDBC URL；表与视图是其集成对象
 */
public class JdbcConnectionFactory implements ConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new JdbcConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		try {
			// isValid waits up to 10 seconds; a false result and an SQL error both end as
			// IscBizException, so test returns normally only for a live connection.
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

	/** 当前库（schema）的表与视图 */
	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		// TreeMap returns the table and view names sorted.
		Map<String, MetaType> list = new TreeMap<String, MetaType>();
		try {
			Connection c = ((JdbcConnectionWrapper) cn).getConnection();
			// The pattern % matches every name, limited to TABLE and VIEW in the connection's
			// current catalog and schema.
			try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), "%", new String[] { "TABLE", "VIEW" })) {
				while (rs.next()) {
					list.put(rs.getString("TABLE_NAME"), "VIEW".equals(rs.getString("TABLE_TYPE")) ? MetaType.VIEW : MetaType.TABLE);
				}
			}
			return list;
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** 表或视图的列：类型、主键、非空、外键引用的表 */
	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		try {
			Connection c = ((JdbcConnectionWrapper) cn).getConnection();
			DatabaseMetaData md = c.getMetaData();
			Map<String, Object> meta = new HashMap<String, Object>();
			// The escaped pattern matches only this exact name, so A_B does not also match AXB;
			// the first row found gives the type and the title.
			try (ResultSet rs = md.getTables(c.getCatalog(), c.getSchema(), namePattern(md, name), new String[] { "TABLE", "VIEW" })) {
				if (!rs.next()) {
					throw new IscBizException(String.format(ResManager.loadKDString("表 %s 不存在。", "JdbcConnectionFactory_2",
							"isc-iscb-platform-formplugin"), name));
				}
				meta.put("type", "VIEW".equals(rs.getString("TABLE_TYPE")) ? MetaType.VIEW.name() : MetaType.TABLE.name());
				// The title is never null: it falls back to the table name when the remarks are
				// absent.
				meta.put("title", D.s(rs.getString("REMARKS")) == null ? name : rs.getString("REMARKS"));
			}
			meta.put("full_name", name);
			meta.put("name", name);
			meta.put("table_name", name);
			Set<String> keys = new HashSet<String>();
			// getPrimaryKeys and getImportedKeys take the plain table name rather than a pattern,
			// so no escaping is applied here.
			try (ResultSet rs = md.getPrimaryKeys(c.getCatalog(), c.getSchema(), name)) {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME"));
				}
			}
			Map<String, String> refs = new HashMap<String, String>();
			// Maps each foreign-key column to the table it references; a column in two foreign
			// keys keeps the last one read.
			try (ResultSet rs = md.getImportedKeys(c.getCatalog(), c.getSchema(), name)) {
				while (rs.next()) {
					refs.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"));
				}
			}
			List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
			try (ResultSet rs = md.getColumns(c.getCatalog(), c.getSchema(), namePattern(md, name), "%")) {
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME");
					Map<String, Object> prop = new HashMap<String, Object>();
					prop.put("name", column);
					prop.put("label", D.s(rs.getString("REMARKS")) == null ? column : rs.getString("REMARKS"));
					// A foreign-key column reports REF instead of its SQL type, and data_schema
					// names the referenced table; for other columns data_schema is null.
					prop.put("data_type", refs.containsKey(column) ? "REF" : dataType(rs.getInt("DATA_TYPE")));
					prop.put("data_schema", refs.get(column));
					prop.put("is_primary_key", keys.contains(column));
					// Only columnNoNulls counts as required; columnNullableUnknown is treated as
					// optional.
					prop.put("required", rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
					props.add(prop);
				}
			}
			meta.put("props", props);
			// The whole description is returned as a one-element list.
			return Collections.singletonList(meta);
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** 元数据查询按模式匹配表名：转义名称中的 _ 与 %，只匹配该名称本身 */
	static String namePattern(DatabaseMetaData md, String name) throws SQLException {
		String esc = md.getSearchStringEscape();
		// The escape string is doubled first, so the escapes added afterwards are not doubled
		// again; e.g. with escape \ the name A_B%C becomes A\_B\%C.
		return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
	}

	/** 表或视图的数据：所列的列 */
	@Override
	public List<Map<String, Object>> query(ConnectionWrapper cn, String fullName, List<String> props) {
		try {
			Connection c = ((JdbcConnectionWrapper) cn).getConnection();
			// JDBC drivers return a single space when they do not support quoting; trim turns that
			// into an empty string, so names are left unquoted.
			String q = c.getMetaData().getIdentifierQuoteString().trim();
			StringBuilder sql = new StringBuilder("select ");
			for (int i = 0; i < props.size(); i++) {
				// Names are placed between quote strings as given and are not bound as parameters.
				sql.append(i > 0 ? ", " : "").append(q).append(props.get(i)).append(q);
			}
			// fullName is quoted as one identifier, so a dotted form is not split into schema and
			// table.
			sql.append(" from ").append(q).append(fullName).append(q);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql.toString())) {
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 0; i < props.size(); i++) {
						// Result columns follow the order of props, so column index i + 1 maps
						// back to props.get(i); each row is keyed by the requested names.
						row.put(props.get(i), rs.getObject(i + 1));
					}
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** 数据集成读取表的数据 */
	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		// JdbcDataAccess.of caches the column information per connection and table, so repeated
		// reads reuse it.
		return JdbcDataAccess.of(((JdbcConnectionWrapper) cn).getConnection(), entity).query(requires, filter, orderBy);
	}

	/** 数据集成按候选键写入表的一行 */
	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		// The row is matched by the candidate keys listed under the judgeFields key $, and the
		// first action chooses whether to delete, insert or update.
		return JdbcDataAccess.of(((JdbcConnectionWrapper) cn).getConnection(), entity).save(data, judgeFields, actions);
	}

	@Override
	public boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
		// Decided from the type alone: any TABLE or VIEW counts as having metadata, without
		// querying the database.
		return MetaType.TABLE.name().equals(type) || MetaType.VIEW.name().equals(type);
	}

	/** 列的 JDBC 类型到集成对象的数据类型 */
	static String dataType(int sqlType) {
		// Unlisted types such as CHAR, VARCHAR or CLOB fall through to STRING; e.g. Types.BIGINT
		// gives INTEGER and Types.REAL gives DECIMAL.
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return "INTEGER";
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return "DECIMAL";
		case Types.BIT:
		case Types.BOOLEAN:
			return "BOOLEAN";
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "DATETIME";
		default:
			return "STRING";
		}
	}

	/** 打开连接配置的数据库连接 */
	protected Connection open(DynamicObject cfg) throws SQLException {
		String password = D.s(cfg.get("newpwd"));
		// newpwd is tried first; when ConnectionConfig.isEmptyPassword judges it empty, the
		// password field is used instead.
		if (ConnectionConfig.isEmptyPassword(password)) {
			password = D.s(cfg.get("password"));
		}
		return DriverManager.getConnection(getUrl(cfg), D.s(cfg.get("user")), password);
	}

	static String getUrl(DynamicObject cfg) {
		String type = D.s(cfg.get("database_type"));
		// The port is passed through D.i, e.g. server_ip db1 and server_port 5432 give db1:5432.
		String host = D.s(cfg.get("server_ip")) + ':' + D.i(cfg.get("server_port"));
		String database = D.s(cfg.get("sql_database"));
		if ("pgsql".equals(type) || "PostgreSQL".equals(type)) {
			return "jdbc:postgresql://" + host + '/' + (database == null ? "" : database);
		} else if ("mysql".equals(type)) {
			String charset = D.s(cfg.get("charset"));
			return "jdbc:mysql://" + host + '/' + (database == null ? "" : database)
					+ (charset == null ? "" : "?characterEncoding=" + charset);
		}
		// Any other type, including null, is rejected before a connection is attempted.
		throw new IscBizException(String.format(ResManager.loadKDString("不支持的数据库类型：%s", "JdbcConnectionFactory_1",
				"isc-iscb-platform-formplugin"), type));
	}
}
