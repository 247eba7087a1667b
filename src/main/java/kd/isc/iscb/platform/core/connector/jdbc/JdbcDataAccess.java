package kd.isc.iscb.platform.core.connector.jdbc;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据库表的数据读写（数据集成的源与目标）：带过滤条件与排序的 SELECT；按候选键新增、修改或删除一行。
 * 值按列的类型转换后绑定
 */
class JdbcDataAccess {
	/** 同一连接上各表的列信息只读一次 */
	private static final Map<Connection, Map<String, JdbcDataAccess>> CACHE = java.util.Collections
			.synchronizedMap(new java.util.WeakHashMap<Connection, Map<String, JdbcDataAccess>>());
	private final java.lang.ref.WeakReference<Connection> cn;
	private final String table;
	private final String quote;
	private final Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
	private final List<String> primaryKeys = new ArrayList<String>();

	static JdbcDataAccess of(Connection cn, String table) {
		Map<String, JdbcDataAccess> tables = CACHE.get(cn);
		if (tables == null) {
			tables = new java.util.HashMap<String, JdbcDataAccess>();
			CACHE.put(cn, tables);
		}
		JdbcDataAccess access = tables.get(table);
		if (access == null) {
			access = new JdbcDataAccess(cn, table);
			tables.put(table, access);
		}
		return access;
	}

	private JdbcDataAccess(Connection cn, String table) {
		this.cn = new java.lang.ref.WeakReference<Connection>(cn);
		this.table = table;
		try {
			DatabaseMetaData md = cn.getMetaData();
			quote = md.getIdentifierQuoteString().trim();
			try (ResultSet rs = md.getColumns(cn.getCatalog(), cn.getSchema(), JdbcConnectionFactory.namePattern(md, table), "%")) {
				while (rs.next()) {
					columns.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
				}
			}
			try (ResultSet rs = md.getPrimaryKeys(cn.getCatalog(), cn.getSchema(), table)) {
				while (rs.next()) {
					primaryKeys.add(rs.getString("COLUMN_NAME"));
				}
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
		if (columns.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("表 %s 不存在。", "JdbcDataAccess_0",
					"isc-iscb-platform-formplugin"), table));
		}
	}

	// ------------------------------------------------------------------ 读取

	ObjectReader<Map<String, Object>> query(Map<String, Object> requires, List<Map<String, Object>> filter,
			List<Map<String, String>> orderBy) {
		List<String> selected = new ArrayList<String>();
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			if (e.getValue() instanceof Map) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据表 %1$s 没有分录，不能读取属性 %2$s 的下级属性。",
						"JdbcDataAccess_1", "isc-iscb-platform-formplugin"), table, e.getKey()));
			}
			selected.add(column(e.getKey()));
		}
		if (selected.isEmpty()) {
			selected.addAll(columns.keySet());
		}
		StringBuilder sql = new StringBuilder("select ");
		for (int i = 0; i < selected.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(q(selected.get(i)));
		}
		sql.append(" from ").append(q(table));
		List<Object> params = new ArrayList<Object>();
		where(sql, filter, params);
		for (int i = 0; orderBy != null && i < orderBy.size(); i++) {
			String mode = D.s(orderBy.get(i).get("sort_mode"));
			sql.append(i == 0 ? " order by " : ", ").append(q(column(orderBy.get(i).get("sort_field"))))
					.append("desc".equalsIgnoreCase(mode) ? " desc" : " asc");
		}
		try {
			PreparedStatement ps = cn.get().prepareStatement(sql.toString());
			try {
				bind(ps, params);
				return new RowReader(ps, ps.executeQuery());
			} catch (SQLException e) {
				DbUtil.close(ps);
				throw e;
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage() + " [SQL: " + sql + "]", e);
		}
	}

	private void where(StringBuilder sql, List<Map<String, Object>> filter, List<Object> params) {
		for (int i = 0; filter != null && i < filter.size(); i++) {
			Map<String, Object> f = filter.get(i);
			sql.append(i == 0 ? " where " : "OR".equalsIgnoreCase(D.s(f.get("filter_link"))) ? " or " : " and ");
			sql.append(text(f.get("filter_left_bracket")));
			String column = column(D.s(f.get("filter_column")));
			String compare = D.s(f.get("filter_compare")) == null ? "=" : D.s(f.get("filter_compare")).trim();
			Object value = f.get("filter_value");
			sql.append(q(column)).append(' ');
			switch (compare.toUpperCase()) {
			case "IN":
			case "NOT IN":
				List<Object> values = toList(value);
				if (values.isEmpty()) {
					if ("IN".equalsIgnoreCase(compare)) {
						sql.append("is null and 1 = 0");
					} else {
						sql.insert(sql.lastIndexOf(q(column)), '(').append("is not null or 1 = 1)");
					}
					break;
				}
				sql.append(compare.toLowerCase()).append(" (");
				for (int k = 0; k < values.size(); k++) {
					sql.append(k > 0 ? ", ?" : "?");
					params.add(convert(column, values.get(k)));
				}
				sql.append(')');
				break;
			case "IS_NULL":
				sql.append("is null");
				break;
			case "IS_NOT_NULL":
				sql.append("is not null");
				break;
			case "STARTS_WITH":
			case "ENDS_WITH":
			case "CONTAINS":
			case "NOT_STARTS_WITH":
			case "NOT_ENDS_WITH":
			case "NOT_CONTAINS":
				String c = compare.toUpperCase();
				sql.append(c.startsWith("NOT_") ? "not like ?" : "like ?");
				params.add((c.endsWith("STARTS_WITH") ? "" : "%") + D.s(value) + (c.endsWith("ENDS_WITH") ? "" : "%"));
				break;
			case "=":
			case "<>":
			case "!=":
			case ">":
			case ">=":
			case "<":
			case "<=":
				sql.append("!=".equals(compare) ? "<>" : compare).append(" ?");
				params.add(convert(column, value));
				break;
			default:
				throw new IscBizException(String.format(ResManager.loadKDString("不支持的比较方式：%s", "JdbcDataAccess_2",
						"isc-iscb-platform-formplugin"), compare));
			}
			sql.append(text(f.get("filter_right_bracket")));
		}
	}

	/** in 的值：列表，或 [a,b]、a,b 形式的文本 */
	private static List<Object> toList(Object value) {
		List<Object> list = new ArrayList<Object>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (D.s(value) != null) {
			String s = D.s(value).trim();
			if (s.startsWith("[") && s.endsWith("]") || s.startsWith("(") && s.endsWith(")")) {
				s = s.substring(1, s.length() - 1);
			}
			for (String part : s.split(",")) {
				String p = part.trim();
				if (p.length() > 1 && (p.startsWith("'") && p.endsWith("'") || p.startsWith("\"") && p.endsWith("\""))) {
					p = p.substring(1, p.length() - 1);
				}
				if (!p.isEmpty()) {
					list.add(p);
				}
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ 写入

	Response save(Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions) {
		List<String> keys = judgeFields == null ? null : judgeFields.get("$");
		if (keys == null || keys.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("目标表 %s 没有候选键。", "JdbcDataAccess_3",
					"isc-iscb-platform-formplugin"), table));
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if (e.getKey().startsWith("$")) {
				continue;
			}
			if (e.getValue() instanceof Collection || e.getValue() instanceof Map) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据表 %1$s 没有分录，不能写入 %2$s。",
						"JdbcDataAccess_4", "isc-iscb-platform-formplugin"), table, e.getKey()));
			}
			values.put(column(e.getKey()), e.getValue());
		}
		String action = actions == null || actions.isEmpty() ? TableAction._SAVE.name() : actions.get(0);
		String id = find(keys, values);
		if (TableAction._DELETE.name().equals(action) || "delete".equalsIgnoreCase(action)) {
			if (id == null) {
				data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "JdbcDataAccess_5",
						"isc-iscb-platform-formplugin"));
				return new Response(null, SaveDataType.NOP, null);
			}
			execute("delete from " + q(table) + keyWhere(keys), keyValues(keys, values));
			return new Response(id, SaveDataType.DELETE, null);
		}
		if (!TableAction._SAVE.name().equals(action) && !TableAction._INSERT.name().equals(action)
				&& !TableAction._UPDATE.name().equals(action) && !"save".equalsIgnoreCase(action)) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据表 %1$s 不支持操作 %2$s。", "JdbcDataAccess_6",
					"isc-iscb-platform-formplugin"), table, action));
		}
		if (id == null) {
			if (actions != null && actions.contains(TableAction._UPDATE.name())) {
				data.put("$reason", ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "JdbcDataAccess_7",
						"isc-iscb-platform-formplugin"));
				return new Response(null, SaveDataType.NOP, null);
			}
			StringBuilder sql = new StringBuilder("insert into ").append(q(table)).append(" (");
			List<Object> params = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : values.entrySet()) {
				sql.append(params.isEmpty() ? "" : ", ").append(q(e.getKey()));
				params.add(convert(e.getKey(), e.getValue()));
			}
			sql.append(") values (").append(marks(params.size())).append(')');
			execute(sql.toString(), params);
			return new Response(find(keys, values), SaveDataType.INSERT, null);
		}
		if (actions != null && actions.contains(TableAction._INSERT.name())) {
			data.put("$reason", ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "JdbcDataAccess_8",
					"isc-iscb-platform-formplugin"));
			return new Response(id, SaveDataType.NOP, null);
		}
		StringBuilder sql = new StringBuilder("update ").append(q(table)).append(" set ");
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (!keys.contains(e.getKey())) {
				sql.append(params.isEmpty() ? "" : ", ").append(q(e.getKey())).append(" = ?");
				params.add(convert(e.getKey(), e.getValue()));
			}
		}
		if (!params.isEmpty()) {
			params.addAll(keyValues(keys, values));
			execute(sql.append(keyWhere(keys)).toString(), params);
		}
		return new Response(id, SaveDataType.UPDATE, null);
	}

	/** 按候选键找到的行的主键值（没有主键时为候选键值），找不到时为 null，多于一行时报错 */
	private String find(List<String> keys, Map<String, Object> values) {
		List<String> idColumns = primaryKeys.isEmpty() ? keys : primaryKeys;
		StringBuilder sql = new StringBuilder("select ");
		for (int i = 0; i < idColumns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(q(column(idColumns.get(i))));
		}
		sql.append(" from ").append(q(table)).append(keyWhere(keys));
		try (PreparedStatement ps = cn.get().prepareStatement(sql.toString())) {
			bind(ps, keyValues(keys, values));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				List<Object> id = new ArrayList<Object>();
				for (int i = 1; i <= idColumns.size(); i++) {
					id.add(rs.getObject(i));
				}
				if (rs.next()) {
					throw new IscBizException(String.format(ResManager.loadKDString("表 %1$s 根据候选键 %2$s 查询到多条记录！",
							"JdbcDataAccess_9", "isc-iscb-platform-formplugin"), table, StringUtil.join(keys, ",")));
				}
				return StringUtil.join(id, ",");
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage() + " [SQL: " + sql + "]", e);
		}
	}

	private String keyWhere(List<String> keys) {
		StringBuilder sb = new StringBuilder(" where ");
		for (int i = 0; i < keys.size(); i++) {
			sb.append(i > 0 ? " and " : "").append(q(column(keys.get(i)))).append(" = ?");
		}
		return sb.toString();
	}

	private List<Object> keyValues(List<String> keys, Map<String, Object> values) {
		List<Object> params = new ArrayList<Object>();
		for (String key : keys) {
			String c = column(key);
			if (values.get(c) == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("候选键 %s 的值为空。", "JdbcDataAccess_10",
						"isc-iscb-platform-formplugin"), key));
			}
			params.add(convert(c, values.get(c)));
		}
		return params;
	}

	private void execute(String sql, List<Object> params) {
		try (PreparedStatement ps = cn.get().prepareStatement(sql)) {
			bind(ps, params);
			ps.executeUpdate();
			if (!cn.get().getAutoCommit()) {
				cn.get().commit();
			}
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage() + " [SQL: " + sql + "]", e);
		}
	}

	// ------------------------------------------------------------------ 列与值

	/** 表的列名（不区分大小写） */
	private String column(String name) {
		if (columns.containsKey(name)) {
			return name;
		}
		for (String c : columns.keySet()) {
			if (c.equalsIgnoreCase(name)) {
				return c;
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("表 %1$s 没有列 %2$s。", "JdbcDataAccess_11",
				"isc-iscb-platform-formplugin"), table, name));
	}

	/** 值按列的类型转换 */
	private Object convert(String column, Object value) {
		if (value == null || "".equals(value) && columns.get(column) != Types.VARCHAR && columns.get(column) != Types.CHAR) {
			return null;
		}
		switch (columns.get(column)) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return D.i(value);
		case Types.BIGINT:
			return D.l(value);
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return value instanceof Boolean ? BigDecimal.valueOf((Boolean) value ? 1 : 0) : D.n(value);
		case Types.BIT:
		case Types.BOOLEAN:
			return D.x(value);
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return D.t(value);
		default:
			return value instanceof String ? value : D.s(value);
		}
	}

	private String q(String name) {
		return quote + name + quote;
	}

	private static String text(Object v) {
		String s = D.s(v);
		return s == null ? "" : s.trim();
	}

	private static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i > 0 ? ", ?" : "?");
		}
		return sb.toString();
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			if (v == null) {
				ps.setNull(i + 1, Types.NULL);
			} else {
				ps.setObject(i + 1, v);
			}
		}
	}

	/** 逐行读取查询结果，读完或关闭时关闭语句 */
	private static class RowReader implements ObjectReader<Map<String, Object>> {
		private final PreparedStatement ps;
		private final ResultSet rs;

		RowReader(PreparedStatement ps, ResultSet rs) {
			this.ps = ps;
			this.rs = rs;
		}

		@Override
		public Map<String, Object> read() {
			try {
				if (rs.isClosed() || !rs.next()) {
					close();
					return null;
				}
				ResultSetMetaData md = rs.getMetaData();
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = rs.getObject(i);
					row.put(md.getColumnLabel(i), v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v);
				}
				return row;
			} catch (SQLException e) {
				close();
				throw new IscBizException(e.getMessage(), e);
			}
		}

		@Override
		public void close() {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}

		@Override
		public int getTotalCount() {
			return -1;
		}
	}
}
