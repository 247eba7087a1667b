package kd.isc.iscb.platform.core.connector;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 按连接配置打开连接；记录当前线程所执行的资源是否有方案许可
 */
public class ConnectionManager {
	/**
	 * Per-thread stack of license flags, one per nested resource run. Every push must be paired
	 * with a pop, or a later run on the same reused thread inherits the flag.
	 */
	private static final ThreadLocal<Deque<Boolean>> RES_LICENSES = new ThreadLocal<Deque<Boolean>>() {
		@Override
		protected Deque<Boolean> initialValue() {
			return new ArrayDeque<Boolean>();
		}
	};

	public static ConnectionWrapper getConnection(long linkId) {
		DynamicObject cfg = ConnectionConfig.getConfig(linkId);
		String type = cfg.getString("database_type");
		ConnectionFactory factory = DatabaseType.find(type);
		if (factory == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接类型 %1$s 没有可用的连接器，无法打开连接 %2$s。",
					"ConnectionManager_0", "isc-iscb-platform-formplugin"), type, cfg.getString("number")));
		}
		// A licensed resource on this thread lets any link open. Otherwise the link itself needs a
		// license.
		if (!isResLicensed() && !IscLicenseUtil.hasLicense(linkId)) {
			throw new IscBizException(String.format(ResManager.loadKDString("检查到连接“%s”没有集成管理模块的许可或者许可已失效，请及时购买或续期许可。",
					"ConnectionManager_2", "isc-iscb-platform-formplugin"), cfg.getString("name") + '(' + cfg.getString("number") + ')'));
		}
		return factory.create(cfg);
	}

	/** 数据库连接上表的索引：索引名到索引（列按序号）；不是数据库的连接没有索引 */
	public static Map<String, Index> GetIndexInfo(ConnectionWrapper cn, String table) {
		Map<String, Index> indices = new LinkedHashMap<String, Index>();
		// Non-JDBC connections and a null table give an empty map, not an error.
		if (!(cn instanceof JdbcConnectionWrapper) || table == null) {
			return indices;
		}
		try {
			Connection c = ((JdbcConnectionWrapper) cn).getConnection();
			Map<String, Map<Integer, Object[]>> columns = new LinkedHashMap<String, Map<Integer, Object[]>>();
			Map<String, Boolean> unique = new HashMap<String, Boolean>();
			// unique=false asks the driver for all indexes, not only unique ones.
			try (ResultSet rs = c.getMetaData().getIndexInfo(c.getCatalog(), c.getSchema(), table, false, false)) {
				while (rs.next()) {
					String name = rs.getString("INDEX_NAME");
					// Rows with no index name or no column, such as table statistics rows, are
					// skipped.
					if (name == null || rs.getString("COLUMN_NAME") == null) {
						continue;
					}
					if (!columns.containsKey(name)) {
						// The TreeMap keyed by ORDINAL_POSITION keeps columns in index order,
						// whatever order the driver returns them in.
						columns.put(name, new TreeMap<Integer, Object[]>());
					}
					columns.get(name).put(rs.getInt("ORDINAL_POSITION"),
							new Object[] { rs.getString("COLUMN_NAME"), !"D".equals(rs.getString("ASC_OR_DESC")) });
					// Every row of an index rewrites this flag. All rows of one index report the
					// same NON_UNIQUE value.
					unique.put(name, !rs.getBoolean("NON_UNIQUE"));
				}
			}
			for (Map.Entry<String, Map<Integer, Object[]>> e : columns.entrySet()) {
				Index index = new Index(e.getKey(), unique.get(e.getKey()));
				for (Object[] column : e.getValue().values()) {
					index.addColumn((String) column[0], (Boolean) column[1]);
				}
				indices.put(e.getKey(), index);
			}
			return indices;
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** 数据源要有系统连接 */
	public static void checkConnection(DynamicObject ds) {
		if (ds == null || ds.getDynamicObject("dblink") == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据源“%s”没有配置系统连接。", "ConnectionManager_1",
					"isc-iscb-platform-formplugin"), ds == null ? null : ds.getString("name") + '(' + ds.getString("number") + ')'));
		}
	}

	/** 之后打开的连接所服务的资源是否有方案许可 */
	public static void pushResLicense(boolean licensed) {
		// Once true, the flag stays true for nested pushes, so inner resources inherit an outer
		// license.
		RES_LICENSES.get().push(licensed || isResLicensed());
	}

	/** 当前线程所执行的资源（或执行它的资源）有方案许可 */
	public static boolean isResLicensed() {
		// peek on an empty stack gives null, which counts as not licensed.
		return Boolean.TRUE.equals(RES_LICENSES.get().peek());
	}

	public static void popResLicense() {
		// poll rather than pop, so an extra call on an empty stack returns null instead of
		// throwing.
		RES_LICENSES.get().poll();
	}

	/**
	 * 读取集成对象 entity 的数据：requires 为所需的属性（值为 1；分录的属性为下级 Map，读作 分录.属性），
	 * filters 为过滤条件分录的各行；orderBy 为排序的属性，可为空
	 */
	public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filters, String orderBy) {
		// Filter and sort columns are read as well, because filtering and sorting happen in memory
		// after the read.
		List<String> props = new ArrayList<String>();
		collectProps(props, "", requires);
		for (Map<String, Object> f : filters == null ? new ArrayList<Map<String, Object>>() : filters) {
			String column = (String) f.get("filter_column");
			if (column != null && !props.contains(column)) {
				props.add(column);
			}
		}
		if (orderBy != null && !props.contains(orderBy)) {
			props.add(orderBy);
		}
		RowFilter filter = new RowFilter(filters);
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The whole result is read into memory before filtering.
		for (Map<String, Object> row : cn.getFactory().query(cn, entity, props)) {
			if (filter.accept(row)) {
				rows.add(row);
			}
		}
		if (orderBy != null) {
			// Sorting is ascending only, with nulls first.
			rows.sort((a, b) -> compareValues(a.get(orderBy), b.get(orderBy)));
		}
		final Iterator<Map<String, Object>> it = rows.iterator();
		return new ObjectReader<Map<String, Object>>() {
			@Override
			public Map<String, Object> read() {
				return it.hasNext() ? it.next() : null;
			}

			@Override
			public void close() {
			}

			@Override
			public int getTotalCount() {
				return rows.size();
			}
		};
	}

	/** 按数据的类型比较：数值、日期，其它按文本；空值在前 */
	public static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			// Numbers are compared as BigDecimal built from their text, so Integer 1 equals Double
			// 1.0 and Long values keep full precision.
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		// Mixed types, such as a number against a string, compare as text, where "10" sorts before
		// "9".
		return a.toString().compareTo(b.toString());
	}

	@SuppressWarnings("unchecked")
	private static void collectProps(List<String> props, String prefix, Map<String, Object> requires) {
		if (requires == null) {
			return;
		}
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			// Map values recurse with a "key." prefix, e.g. {entry: {qty: 1}} adds "entry.qty". A
			// name is added only once.
			if (e.getValue() instanceof Map) {
				collectProps(props, prefix + e.getKey() + '.', (Map<String, Object>) e.getValue());
			} else if (!props.contains(prefix + e.getKey())) {
				props.add(prefix + e.getKey());
			}
		}
	}
}
