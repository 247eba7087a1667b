/*
 * Wraps a platform database connection behind java.sql.Connection and opens it lazily. Every
 * delegating method goes through cn(), which throws once the wrapper is closed and otherwise opens
 * the underlying connection on first use. close and abort mark the wrapper closed and drop the
 * underlying connection, and isClosed reports only that flag. A few methods answer without
 * opening: getAutoCommit before first use, and unwrap or isWrapperFor when the wrapper itself
 * matches.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import kd.bos.db.DB;

/**
 * 本平台（当前账套）数据库的 JDBC 连接：第一次使用时才打开，自动提交；关闭后不能再用
 */
public class SelfConnection implements Connection {
	/**
	 * Null until first use and again after close or abort; it is not reopened after close because
	 * closed stays set.
	 */
	private Connection cn;
	/**
	 * Set by close or abort and never cleared, so the wrapper is single-use.
	 */
	private boolean closed;

	/**
	 * Gate for all delegation: the closed check comes first, so calls after close fail with
	 * SQLException even though cn is null again.
	 */
	private Connection cn() throws SQLException {
		if (closed) {
			throw new SQLException("connection closed");
		}
		if (cn == null) {
			cn = DB.getConnection();
		}
		return cn;
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		// Answers without opening a connection: true while unopened and not closed, false once
		// closed; after opening, the real setting is read.
		return cn == null ? !closed : cn.getAutoCommit();
	}

	@Override
	public void close() throws SQLException {
		// The flag is set before the delegate is closed, so the wrapper stays closed even if that
		// close throws; finally clears the field either way.
		closed = true;
		if (cn != null) {
			try {
				cn.close();
			} finally {
				cn = null;
			}
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reflects only the wrapper flag; the underlying connection is not asked.
		return closed;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		// Works like close but aborts the delegate through the executor; an unopened wrapper just
		// becomes closed.
		closed = true;
		if (cn != null) {
			cn.abort(executor);
			cn = null;
		}
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// setClientInfo may only throw SQLClientInfoException, so any other SQLException,
		// including the closed-wrapper error from cn(), is wrapped with its message and cause.
		try {
			cn().setClientInfo(name, value);
		} catch (SQLClientInfoException e) {
			throw e;
		} catch (SQLException e) {
			throw new SQLClientInfoException(e.getMessage(), null, e);
		}
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		try {
			cn().setClientInfo(properties);
		} catch (SQLClientInfoException e) {
			throw e;
		} catch (SQLException e) {
			throw new SQLClientInfoException(e.getMessage(), null, e);
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// A match on the wrapper itself returns it without opening a connection; other interfaces
		// open the delegate and ask it.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return cn().unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Short-circuits on the wrapper's own type before opening the delegate.
		return iface.isInstance(this) || cn().isWrapperFor(iface);
	}

	/**
	 * This method and each following one without its own comment forward to the delegate, opening
	 * it on first use.
	 */
	@Override
	public Statement createStatement() throws SQLException {
		return cn().createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return cn().prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return cn().prepareCall(sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return cn().nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Changing auto-commit opens the connection, after which getAutoCommit reads the
		// delegate's setting instead of the default true.
		cn().setAutoCommit(autoCommit);
	}

	@Override
	public void commit() throws SQLException {
		// commit and rollback open a connection if none is open yet, then act on that fresh
		// connection.
		cn().commit();
	}

	@Override
	public void rollback() throws SQLException {
		cn().rollback();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return cn().getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		cn().setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return cn().isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		cn().setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return cn().getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		cn().setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return cn().getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return cn().getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		cn().clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return cn().createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return cn().prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return cn().prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return cn().getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		cn().setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		cn().setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return cn().getHoldability();
	}

	/**
	 * Savepoints come from the delegate and are passed back to it unchanged by rollback and
	 * releaseSavepoint.
	 */
	@Override
	public Savepoint setSavepoint() throws SQLException {
		return cn().setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return cn().setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		cn().rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		cn().releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return cn().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return cn().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return cn().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return cn().prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return cn().prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return cn().prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException {
		return cn().createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return cn().createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return cn().createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return cn().createSQLXML();
	}

	/**
	 * After close this throws from cn() instead of returning false.
	 */
	@Override
	public boolean isValid(int timeout) throws SQLException {
		return cn().isValid(timeout);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return cn().getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return cn().getClientInfo(name);
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return cn().createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return cn().createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		cn().setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return cn().getSchema();
	}

	/**
	 * The network timeout is set on the delegate, which is opened first if needed.
	 */
	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		cn().setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return cn().getNetworkTimeout();
	}
}
