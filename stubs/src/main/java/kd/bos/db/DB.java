// Stand-in for the host platform's database access (kd.bos): plain JDBC on ONE H2 database.
// The URL is the system property isc.db.url (default: a file database under target/ so that
// separate runs see the same data); the compatibility mode is MSSQLServer unless the URL names
// one; the database stays open between connections (DB_CLOSE_DELAY=-1) unless the URL says otherwise. The first connection creates the tables of the entity definitions and of schema.sql.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;

public class DB {
	public static final String DEFAULT_URL = "jdbc:h2:file:./target/iscdb";
	private static volatile boolean ready;

	public static String getUrl() {
		String url = System.getProperty("isc.db.url", DEFAULT_URL);
		// kept open between connections, not closed (and compacted) each time the last one closes
		url = url.toUpperCase().contains(";DB_CLOSE_DELAY=") ? url : url + ";DB_CLOSE_DELAY=-1";
		return url.toUpperCase().contains(";MODE=") ? url : url + ";MODE=MSSQLServer";
	}

	/** A new auto-commit connection; the caller closes it. */
	public static Connection getConnection() {
		try {
			Connection cn = DriverManager.getConnection(getUrl());
			if (!ready) {
				synchronized (DB.class) {
					if (!ready) {
						ORM.createTables(cn);
						ready = true;
					}
				}
			}
			return cn;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static void execute(DBRoute route, String sql, Object[] params) {
		try (Connection cn = getConnection(); PreparedStatement ps = cn.prepareStatement(sql)) {
			setParams(ps, params);
			ps.execute();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		try (Connection cn = getConnection(); PreparedStatement ps = cn.prepareStatement(sql)) {
			for (Object[] row : params) {
				setParams(ps, row);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		try (Connection cn = getConnection(); PreparedStatement ps = cn.prepareStatement(sql)) {
			setParams(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				String[] fields = new String[md.getColumnCount()];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = md.getColumnLabel(i + 1).toLowerCase();
				}
				List<Map<String, Object>> rows = new ArrayList<>();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 0; i < fields.length; i++) {
						row.put(fields[i], ORM.fromJdbc(rs.getObject(i + 1)));
					}
					rows.add(row);
				}
				return new DataSet(fields, rows);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, ORM.toJdbc(params[i]));
		}
	}
}
