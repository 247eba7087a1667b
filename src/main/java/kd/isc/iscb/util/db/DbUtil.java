/*
 * JDBC helpers that prepare a statement, bind parameters by position and run it as a row list,
 * single row, scalar, count, update or batch, wrapping SQLException in IscBizException with the
 * SQL appended. Query rows stream through RowReader, which builds lowercase-keyed DataRows and
 * closes its statement and result set at end of data or on close. Clob and Blob values are read
 * into String and byte[] so rows stay usable after closing. The close helpers ignore failures from
 * close itself; the connection ones commit or roll back first.
 */
package kd.isc.iscb.util.db;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * JDBC 工具：带参数执行 SQL，结果行为 DataRow（列名小写）。
 * 参数 params 与类型 types 一一对应，types 是 java.sql.Types 的值，只在参数为 null 时使用。
 */
public class DbUtil {

	/**
	 * All rows are read into memory, and the reader is closed even if reading fails.
	 */
	public static List<DataRow> executeList(Connection cn, String sql, List<?> params, List<?> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types);
		try {
			return toList(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * 第一行，没有数据时返回 null
	 */
	public static DataRow executeRow(Connection cn, String sql, List<?> params, List<?> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types);
		try {
			// Only the first row is read; closing the reader drops the rest.
			return reader.read();
		} finally {
			reader.close();
		}
	}

	public static DataRow executeRow(Connection cn, String sql) {
		return executeRow(cn, sql, Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * 第一行第一列，没有数据时返回 null
	 */
	public static Object executeScalar(Connection cn, String sql, List<?> params, List<?> types) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(cn, sql, params, types);
			rs = ps.executeQuery();
			// The first column passes through value, so a Clob comes back as a String.
			return rs.next() ? value(rs.getObject(1)) : null;
		} catch (SQLException e) {
			throw error(sql, e);
		} finally {
			// The result set closes before its statement.
			close(rs);
			close(ps);
		}
	}

	public static Object executeScalar(Connection cn, String sql) {
		return executeScalar(cn, sql, Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * select count(*) 的结果
	 */
	public static long executeCount(Connection cn, String sql, List<?> params, List<?> types) {
		Object count = executeScalar(cn, sql, params, types);
		if (count == null) {
			return 0L;
		}
		// Drivers differ in count type: Numbers are used directly, anything else is parsed from
		// its trimmed text, such as " 42 " to 42.
		return count instanceof Number ? ((Number) count).longValue() : Long.parseLong(count.toString().trim());
	}

	/**
	 * 返回影响的行数
	 */
	public static int executeUpdate(Connection cn, String sql, List<?> params, List<?> types) {
		PreparedStatement ps = null;
		try {
			ps = prepare(cn, sql, params, types);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw error(sql, e);
		} finally {
			close(ps);
		}
	}

	/**
	 * 同一 SQL 按每组参数执行一次
	 */
	public static int[] executeBatch(Connection cn, String sql, List<? extends List<?>> batch, List<?> types) {
		PreparedStatement ps = null;
		try {
			// Prepared once; each group is bound and added, and every group shares the same types
			// list.
			ps = cn.prepareStatement(sql);
			for (List<?> params : batch) {
				setParams(ps, params, types);
				ps.addBatch();
			}
			// One count per group, in batch order.
			return ps.executeBatch();
		} catch (SQLException e) {
			throw error(sql, e);
		} finally {
			close(ps);
		}
	}

	/**
	 * 逐行读取，读取器关闭时关闭语句（连接由调用者关闭）
	 */
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> params, List<?> types) {
		PreparedStatement ps = null;
		try {
			ps = prepare(cn, sql, params, types);
			// The reader takes ownership of the statement and result set; closing it closes both.
			return new RowReader(sql, ps, ps.executeQuery());
		} catch (SQLException e) {
			// On failure no reader exists to close the statement, so it is closed here.
			close(ps);
			throw error(sql, e);
		}
	}

	public static <T> List<T> toList(ObjectReader<T> reader) {
		List<T> list = new ArrayList<>();
		// A null read marks the end of the rows.
		for (T o = reader.read(); o != null; o = reader.read()) {
			list.add(o);
		}
		return list;
	}

	/**
	 * 对象的大致字节数：文本按 UTF-8 计，集合累加其元素
	 */
	public static long getObjectSize(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof byte[]) {
			return ((byte[]) value).length;
		}
		// Numbers, booleans and dates count a flat 8 bytes.
		if (value instanceof Number || value instanceof Boolean || value instanceof Date) {
			return 8L;
		}
		if (value instanceof Collection) {
			long size = 0L;
			for (Object o : (Collection<?>) value) {
				size += getObjectSize(o);
			}
			return size;
		}
		if (value instanceof Map) {
			long size = 0L;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				size += getObjectSize(e.getKey()) + getObjectSize(e.getValue());
			}
			return size;
		}
		// Other values count as their UTF-8 text: "abc" is 3 bytes, "中文" is 6.
		return value.toString().getBytes(StandardCharsets.UTF_8).length;
	}

	public static void close(Connection cn) {
		// The one-argument form rolls back uncommitted work.
		close(cn, false);
	}

	/**
	 * 关闭连接；非自动提交的连接按 commit 提交或回滚
	 */
	public static void close(Connection cn, boolean commit) {
		if (cn == null) {
			return;
		}
		try {
			// Closed connections are skipped, and auto-commit ones have nothing pending.
			if (!cn.isClosed() && !cn.getAutoCommit()) {
				if (commit) {
					cn.commit();
				} else {
					cn.rollback();
				}
			}
		} catch (SQLException e) {
			// A failed commit or rollback is thrown with "commit" in place of SQL, after the
			// finally block closes the connection.
			throw error("commit", e);
		} finally {
			try {
				// Runs after commit or rollback, even when they failed.
				cn.close();
			} catch (SQLException e) {
				// 关闭失败不影响结果
			}
		}
	}

	public static void close(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				// 关闭失败不影响结果
			}
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// 关闭失败不影响结果
			}
		}
	}

	public static void close(ObjectReader<?> reader) {
		if (reader != null) {
			reader.close();
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<?> params, List<?> types) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		try {
			// If binding fails the statement is closed before rethrowing, so callers only receive
			// a fully bound one.
			setParams(ps, params, types);
			return ps;
		} catch (SQLException e) {
			close(ps);
			throw e;
		}
	}

	private static void setParams(PreparedStatement ps, List<?> params, List<?> types) throws SQLException {
		// A null params list binds nothing; list position i maps to JDBC index i + 1.
		for (int i = 0; params != null && i < params.size(); i++) {
			Object value = params.get(i);
			if (value == null) {
				Object type = types != null && i < types.size() ? types.get(i) : null;
				// The type is used only for null values; missing or non-Integer types default to
				// VARCHAR.
				ps.setNull(i + 1, type instanceof Integer ? (Integer) type : Types.VARCHAR);
			} else if (value instanceof Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)
					&& !(value instanceof java.sql.Time)) {
				// A plain java.util.Date is sent as a Timestamp with the same millis, keeping the
				// time of day; JDBC date and time types pass through as they are.
				ps.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
			} else if (value instanceof Character || value instanceof Enum) {
				// Enums bind as their name(), characters as one-character strings.
				ps.setString(i + 1, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
			} else {
				ps.setObject(i + 1, value);
			}
		}
	}

	private static Object value(Object value) throws SQLException {
		if (value instanceof Clob) {
			try (Reader in = ((Clob) value).getCharacterStream()) {
				StringBuilder s = new StringBuilder();
				char[] buf = new char[4096];
				// Reads up to 4096 chars at a time until read returns no more characters.
				for (int n; (n = in.read(buf)) > 0;) {
					s.append(buf, 0, n);
				}
				return s.toString();
			} catch (IOException e) {
				throw new SQLException(e);
			}
		}
		if (value instanceof Blob) {
			// Blob positions start at 1; the length is cast to int and the whole blob is read into
			// one array.
			return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
		}
		return value;
	}

	private static RuntimeException error(String sql, SQLException e) {
		return new IscBizException(e.getMessage() + " [SQL: " + sql + "]", e);
	}

	private static class RowReader implements ObjectReader<DataRow> {
		private final String sql;
		private final Statement st;
		private final ResultSet rs;
		private String[] columns;

		RowReader(String sql, Statement st, ResultSet rs) {
			this.sql = sql;
			this.st = st;
			this.rs = rs;
		}

		@Override
		public DataRow read() {
			try {
				// At end of data the reader closes itself, and later reads see the closed result
				// set and return null.
				if (rs.isClosed() || !rs.next()) {
					close();
					return null;
				}
				if (columns == null) {
					// Column labels are read once, on the first row, and reused for every later
					// row.
					ResultSetMetaData md = rs.getMetaData();
					columns = new String[md.getColumnCount()];
					for (int i = 0; i < columns.length; i++) {
						columns[i] = md.getColumnLabel(i + 1);
					}
				}
				DataRow row = new DataRow();
				for (int i = 0; i < columns.length; i++) {
					row.put(columns[i], value(rs.getObject(i + 1)));
				}
				return row;
			} catch (SQLException e) {
				// Any read failure also closes the statement and result set.
				close();
				throw error(sql, e);
			}
		}

		@Override
		public void close() {
			DbUtil.close(rs);
			DbUtil.close(st);
		}

		@Override
		public int getTotalCount() {
			// -1 means the total is not known in advance.
			return -1;
		}
	}
}
