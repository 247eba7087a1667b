// Stand-in for the host platform's ORM engine (kd.bos): the entity definitions
// (entities/<id>.json, see kd.bos.entity.MainEntityType) mapped onto the one H2 database.
// A main table has the primary key fid; a field has the column "f" + key unless the definition
// names one; a reference holds the referenced id (BIGINT, 0 when empty; a reference to the host's
// object types, bos_objecttype, holds the entity id as text: see ObjectTypes); a boolean is CHAR(1)
// '1'/'0'; text is CLOB; a multi-type reference (ItemClassProp) refers to the entity its type field
// names; an entry has its own table (fentryid, fid = parent id, fseq); a field that a
// plug-in registered as dbIgnore is not saved. A row loaded with some properties only saves those, and a
// row so loaded that was deleted meanwhile stays deleted.
// Property paths in filters, selected fields and order-by go through references and entries:
// "dum_link.number", "flow.flow", "prop_entryentity.data_schema", "dum_link_id", "dum_link.id".
package kd.bos.orm;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MainEntityType.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;

public class ORM {
	/** References are loaded as objects this many levels deep; below, as objects holding their id. */
	private static final int MAX_DEPTH = 3;
	/** Rows loaded with some properties: the names of those properties. */
	private static final Map<DynamicObject, Set<String>> SELECTED = Collections.synchronizedMap(new WeakHashMap<DynamicObject, Set<String>>());

	// ---------------------------------------------------------------- schema

	/** Creates the tables of every entity definition and runs schema.sql (all "if not exists"). */
	public static void createTables(Connection cn) throws SQLException {
		try (Statement st = cn.createStatement()) {
			for (String entity : listEntities()) {
				MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
				if (type.getTable() == null) {
					continue;
				}
				createTable(st, type.getTable(), false, type);
				for (IDataEntityProperty p : type.getProperties()) {
					if (p instanceof EntryProp) {
						EntryType et = (EntryType) ((EntryProp) p).getItemType();
						createTable(st, et.getTable(), true, et);
					}
				}
			}
			if (ORM.class.getClassLoader().getResource("schema.sql") != null) {
				st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			}
		}
	}

	private static void createTable(Statement st, String table, boolean entry, DynamicObjectType type) throws SQLException {
		st.execute("CREATE TABLE IF NOT EXISTS " + table
				+ (entry ? " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)" : " (fid BIGINT PRIMARY KEY)"));
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof EntryProp)) {
				DynamicProperty dp = (DynamicProperty) p;
				st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + dp.getColumn() + " " + sqlType(dp));
			}
		}
	}

	private static String sqlType(DynamicProperty p) {
		switch (p.getFieldType()) {
		case "string":
			return "VARCHAR";
		case "text":
			return "CLOB";
		case "int":
			return "INT";
		case "long":
			return "BIGINT";
		case "decimal":
			return "DECIMAL(23,10)";
		case "boolean":
			return "CHAR(1)";
		case "datetime":
			return "TIMESTAMP";
		case ObjectTypes.ENTITY:
			return "VARCHAR";
		default:
			return "BIGINT DEFAULT 0";
		}
	}

	/** The entity ids of entities/*.json on the class path (class folders and jars). */
	public static Set<String> listEntities() {
		Set<String> names = new TreeSet<>();
		try {
			Enumeration<URL> dirs = ORM.class.getClassLoader().getResources("entities");
			while (dirs.hasMoreElements()) {
				URL url = dirs.nextElement();
				if ("file".equals(url.getProtocol())) {
					String[] files = new File(url.toURI()).list();
					for (String f : files == null ? new String[0] : files) {
						if (f.endsWith(".json")) {
							names.add(f.substring(0, f.length() - 5));
						}
					}
				} else if ("jar".equals(url.getProtocol())) {
					Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
					while (entries.hasMoreElements()) {
						String f = entries.nextElement().getName();
						if (f.startsWith("entities/") && f.endsWith(".json") && f.indexOf('/', 9) < 0) {
							names.add(f.substring(9, f.length() - 5));
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return names;
	}

	// ---------------------------------------------------------------- values

	/** A value as JDBC takes it: ids of objects, Timestamp for dates, text for the rest. */
	public static Object toJdbc(Object v) {
		if (v instanceof DynamicObject) {
			return toJdbc(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
			return new Timestamp(((Date) v).getTime());
		}
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date
				|| v instanceof byte[]) {
			return v;
		}
		return v.toString();
	}

	/** A value read by JDBC: text and bytes instead of large objects. */
	public static Object fromJdbc(Object v) {
		try {
			if (v instanceof Clob) {
				Reader in = ((Clob) v).getCharacterStream();
				StringBuilder s = new StringBuilder();
				char[] buf = new char[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					s.append(buf, 0, n);
				}
				in.close();
				return s.toString();
			}
			if (v instanceof Blob) {
				return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
			}
			return v;
		} catch (SQLException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object toColumn(DynamicProperty p, Object v) {
		v = toJdbc(v);
		if (p instanceof BasedataProp) {
			return ObjectTypes.ENTITY.equals(p.getFieldType()) ? (v == null || "".equals(v) ? null : v.toString()) : toLong(v);
		}
		if (v == null || ("".equals(v) && !isText(p))) {
			return null;
		}
		switch (p.getFieldType()) {
		case "boolean":
			return toBoolean(v) ? "1" : "0";
		case "int":
		case "long":
		case "decimal":
			return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v;
		case "datetime":
			return v instanceof Number ? new Timestamp(((Number) v).longValue()) : v;
		default:
			return v.toString();
		}
	}

	private static Object fromColumn(DynamicProperty p, Object v) {
		v = fromJdbc(v);
		switch (p.getFieldType()) {
		case "boolean":
			return v != null && toBoolean(v);
		case "int":
			return v == null ? null : ((Number) v).intValue();
		case "long":
			return v == null ? null : ((Number) v).longValue();
		case "decimal":
			return v == null || v instanceof BigDecimal ? v : new BigDecimal(v.toString());
		default:
			return v;
		}
	}

	private static boolean isText(DynamicProperty p) {
		return "string".equals(p.getFieldType()) || "text".equals(p.getFieldType());
	}

	private static boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	static long toLong(Object v) {
		v = toJdbc(v);
		if (v == null || "".equals(v.toString().trim())) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not an id: " + v);
		}
	}

	private static List<Object> toList(Object v) {
		if (v instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) v);
		}
		if (v != null && v.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(Array.get(v, i));
			}
			return list;
		}
		return Collections.singletonList(v);
	}

	private static void setParams(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}

	private static String marks(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(i == 0 ? "?" : ", ?");
		}
		return s.toString();
	}

	// ---------------------------------------------------------------- reading

	/** The ids of the rows that meet the filters, in the order asked, at most top (0: all). */
	public static List<Object> queryIds(MainEntityType type, QFilter[] filters, String orderBy, int top) {
		List<Object> ids = new ArrayList<>();
		if (ObjectTypes.ENTITY.equals(type.getName())) {
			return ObjectTypes.queryIds(filters, top);
		}
		if (type.getTable() == null) {
			return ids;
		}
		Query q = new Query(type);
		String where = q.where(filters);
		String order = q.orderBy(orderBy);
		Set<Object> seen = new LinkedHashSet<>();
		try (Connection cn = DB.getConnection();
				PreparedStatement ps = cn.prepareStatement("SELECT t0.fid FROM " + q.from + where + order)) {
			setParams(ps, q.params);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next() && (top <= 0 || seen.size() < top)) {
					seen.add(rs.getLong(1));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		ids.addAll(seen);
		return ids;
	}

	/** The rows of these ids, in their order (missing ones left out), with references and entries. */
	public static DynamicObject[] load(MainEntityType type, List<?> ids) {
		if (ObjectTypes.ENTITY.equals(type.getName())) {
			return ObjectTypes.load(ids);
		}
		if (type.getTable() == null || ids.isEmpty()) {
			return new DynamicObject[0];
		}
		try (Connection cn = DB.getConnection()) {
			List<DynamicObject> rows = new Loader(cn).load(type, ids, 0);
			return rows.toArray(new DynamicObject[rows.size()]);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Flat rows whose keys are the selected property paths as written ("id", "dum_link.number"). */
	public static DynamicObjectCollection query(MainEntityType type, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		List<String> keys = new ArrayList<>();
		for (String key : (selectFields == null ? "" : selectFields).split(",")) {
			if (!key.trim().isEmpty()) {
				keys.add(key.trim());
			}
		}
		if (keys.isEmpty()) {
			keys.add("id");
		}
		DynamicObjectType rowType = new DynamicObjectType(type.getName());
		for (String key : keys) {
			rowType.getProperties().add(new DynamicProperty(key, Object.class));
		}
		DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
		if (type.getTable() == null) {
			return result;
		}
		Query q = new Query(type);
		List<Column> columns = new ArrayList<>();
		StringBuilder select = new StringBuilder();
		for (String key : keys) {
			Column c = q.column(key);
			columns.add(c);
			select.append(select.length() == 0 ? "" : ", ").append(c.sql);
		}
		String where = q.where(filters);
		String order = q.orderBy(orderBy);
		try (Connection cn = DB.getConnection();
				PreparedStatement ps = cn.prepareStatement("SELECT " + select + " FROM " + q.from + where + order)) {
			setParams(ps, q.params);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next() && (top <= 0 || result.size() < top)) {
					DynamicObject row = result.addNew();
					for (int i = 0; i < keys.size(); i++) {
						row.set(keys.get(i), columns.get(i).read(rs.getObject(i + 1)));
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return result;
	}

	/** Reads rows with their references (as objects) and entries, once per object per call. */
	private static class Loader {
		private final Connection cn;
		private final Map<String, DynamicObject> loaded = new HashMap<>();

		Loader(Connection cn) {
			this.cn = cn;
		}

		List<DynamicObject> load(MainEntityType type, List<?> ids, int depth) throws SQLException {
			List<Object> keys = new ArrayList<>();
			for (Object id : ids) {
				keys.add(toLong(id));
			}
			Map<Long, DynamicObject> byId = new LinkedHashMap<>();
			List<Object[]> refs = new ArrayList<>();
			for (Map<String, Object> r : select(type.getTable(), "fid", keys, "")) {
				DynamicObject o = new DynamicObject(type);
				long id = ((Number) r.get("fid")).longValue();
				o.set("id", id);
				readFields(o, type, r, refs);
				byId.put(id, o);
				loaded.put(type.getName() + "#" + id, o);
			}
			for (IDataEntityProperty p : type.getProperties()) {
				if (!(p instanceof EntryProp) || byId.isEmpty()) {
					continue;
				}
				for (DynamicObject o : byId.values()) {
					o.getDynamicObjectCollection(p.getName());
				}
				EntryType et = (EntryType) ((EntryProp) p).getItemType();
				for (Map<String, Object> r : select(et.getTable(), "fid", new ArrayList<Object>(byId.keySet()), " ORDER BY fid, fseq")) {
					DynamicObject parent = byId.get(((Number) r.get("fid")).longValue());
					DynamicObject item = parent.getDynamicObjectCollection(p.getName()).addNew();
					item.set("id", ((Number) r.get("fentryid")).longValue());
					item.set("seq", r.get("fseq") == null ? 0 : ((Number) r.get("fseq")).intValue());
					readFields(item, et, r, refs);
				}
			}
			for (Object[] ref : refs) {
				DynamicObject o = (DynamicObject) ref[0];
				o.set((String) ref[1], reference((String) ref[2], (Long) ref[3], depth + 1));
			}
			List<DynamicObject> rows = new ArrayList<>();
			for (Object id : keys) {
				if (byId.containsKey(id)) {
					rows.add(byId.get(id));
				}
			}
			return rows;
		}

		private List<Map<String, Object>> select(String table, String key, List<Object> ids, String order)
				throws SQLException {
			List<Map<String, Object>> rows = new ArrayList<>();
			try (PreparedStatement ps = cn.prepareStatement(
					"SELECT * FROM " + table + " WHERE " + key + " IN (" + marks(ids.size()) + ")" + order)) {
				setParams(ps, ids);
				try (ResultSet rs = ps.executeQuery()) {
					int n = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						Map<String, Object> r = new HashMap<>();
						for (int i = 1; i <= n; i++) {
							r.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), fromJdbc(rs.getObject(i)));
						}
						rows.add(r);
					}
				}
			}
			return rows;
		}

		private void readFields(DynamicObject o, DynamicObjectType type, Map<String, Object> r, List<Object[]> refs) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof EntryProp) {
					continue;
				}
				DynamicProperty dp = (DynamicProperty) p;
				Object v = r.get(dp.getColumn().toLowerCase());
				if (ObjectTypes.ENTITY.equals(dp.getFieldType())) {
					o.set(dp.getName() + "_id", v);
					o.set(dp.getName(), v == null ? null : ObjectTypes.get((String) v));
				} else if (dp instanceof BasedataProp) {
					long id = toLong(v);
					o.set(dp.getName() + "_id", id);
					o.set(dp.getName(), null);
					// a multi-type reference: the entity is the value of the row's type field
					String entity = dp instanceof ItemClassProp
							? (String) r.get(((DynamicProperty) type.getProperties().get(((ItemClassProp) dp).getTypePropName())).getColumn().toLowerCase())
							: ((BasedataProp) dp).getBaseEntityId();
					if (id != 0 && entity != null) {
						refs.add(new Object[] { o, dp.getName(), entity, id });
					}
				} else {
					o.set(dp.getName(), fromColumn(dp, v));
				}
			}
		}

		private DynamicObject reference(String entity, long id, int depth) throws SQLException {
			String key = entity + "#" + id;
			if (loaded.containsKey(key)) {
				return loaded.get(key);
			}
			MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
			if (type.getTable() != null && depth <= MAX_DEPTH) {
				List<DynamicObject> rows = load(type, Collections.singletonList(id), depth);
				return rows.isEmpty() ? null : rows.get(0);
			}
			DynamicObject o = new DynamicObject(type);
			o.set("id", id);
			loaded.put(key, o);
			return o;
		}
	}

	// ---------------------------------------------------------------- writing

	/**
	 * Inserts or updates the rows (a row without id gets one) and rewrites the entries they hold.
	 * A datetime field createtime is set when empty; modifytime when empty, or always if touch; a reference
	 * creator when empty, to the current user.
	 */
	public static void save(DynamicObject[] rows, boolean touch) {
		if (rows == null || rows.length == 0) {
			return;
		}
		try (Connection cn = DB.getConnection()) {
			cn.setAutoCommit(false);
			try {
				for (DynamicObject row : rows) {
					saveRow(cn, row, touch);
				}
				cn.commit();
			} catch (SQLException | RuntimeException e) {
				cn.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The rows loaded with these properties ("a, b.c": a and b); none: the whole rows. */
	public static DynamicObject[] selected(DynamicObject[] rows, String selectProperties) {
		if (selectProperties != null && !selectProperties.trim().isEmpty()) {
			Set<String> names = new HashSet<>();
			for (String p : selectProperties.split(",")) {
				names.add(p.trim().split("\\.")[0]);
			}
			for (DynamicObject row : rows) {
				SELECTED.put(row, names);
			}
		}
		return rows;
	}

	public static MainEntityType typeOf(DynamicObject row) {
		DynamicObjectType t = row.getDataEntityType();
		if (!(t instanceof MainEntityType) && t != null) {
			t = EntityMetadataCache.getDataEntityType(t.getName());
		}
		if (t == null || ((MainEntityType) t).getTable() == null) {
			throw new IllegalStateException("no entity definition entities/" + (t == null ? "?" : t.getName()) + ".json");
		}
		return (MainEntityType) t;
	}

	private static void saveRow(Connection cn, DynamicObject row, boolean touch) throws SQLException {
		MainEntityType type = typeOf(row);
		long id = toLong(row.getPkValue());
		if (id == 0) {
			id = IDService.get().genLongId();
		}
		row.set("id", id);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stamp(type, row, "createtime", now, false);
		stamp(type, row, "modifytime", now, touch);
		if (type.getProperties().get("creator") instanceof BasedataProp && row.getValues().get("creator") == null
				&& toLong(row.getValues().get("creator_id")) == 0) {
			// a new row's creator is the user the request runs for, as the host fills it
			row.set("creator_id", kd.bos.context.RequestContext.get().getCurrUserId());
		}
		boolean exists;
		try (PreparedStatement ps = cn.prepareStatement("SELECT 1 FROM " + type.getTable() + " WHERE fid = ?")) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				exists = rs.next();
			}
		}
		Set<String> selected = SELECTED.get(row);
		if (!exists && selected != null) {
			return;
		}
		write(cn, type.getTable(), type, row, exists ? "fid" : null, id, 0, selected);
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof EntryProp) || !row.getValues().containsKey(p.getName()) || selected != null && !selected.contains(p.getName())) {
				continue;
			}
			EntryType et = (EntryType) ((EntryProp) p).getItemType();
			try (PreparedStatement ps = cn.prepareStatement("DELETE FROM " + et.getTable() + " WHERE fid = ?")) {
				ps.setLong(1, id);
				ps.executeUpdate();
			}
			DynamicObjectCollection items = row.getDynamicObjectCollection(p.getName());
			for (int i = 0; i < items.size(); i++) {
				DynamicObject item = items.get(i);
				long entryId = toLong(item.getPkValue());
				if (entryId == 0) {
					entryId = IDService.get().genLongId();
				}
				item.set("id", entryId);
				item.set("seq", i + 1);
				write(cn, et.getTable(), et, item, null, entryId, id, null);
			}
		}
	}

	private static void stamp(MainEntityType type, DynamicObject row, String field, Timestamp now, boolean always) {
		IDataEntityProperty p = type.getProperties().get(field);
		if (p instanceof DynamicProperty && "datetime".equals(((DynamicProperty) p).getFieldType())
				&& (always || row.getValues().get(field) == null)) {
			row.set(field, now);
		}
	}

	/** An UPDATE by the key column when given, else an INSERT (of an entry row when parent is not 0); only: the fields written. */
	private static void write(Connection cn, String table, DynamicObjectType type, DynamicObject row, String key, long id,
			long parent, Set<String> only) throws SQLException {
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp || ((DynamicProperty) p).isDbIgnore() || only != null && !only.contains(p.getName())) {
				continue;
			}
			DynamicProperty dp = (DynamicProperty) p;
			Object v = row.getValues().get(dp.getName());
			if (v == null && dp instanceof BasedataProp) {
				v = row.getValues().get(dp.getName() + "_id");
			}
			columns.add(dp.getColumn());
			values.add(toColumn(dp, v));
		}
		StringBuilder sql = new StringBuilder();
		if (key != null) {
			sql.append("UPDATE ").append(table).append(" SET ");
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
			}
			sql.append(" WHERE ").append(key).append(" = ?");
			values.add(id);
		} else {
			List<String> all = new ArrayList<>(parent == 0 ? Arrays.asList("fid") : Arrays.asList("fentryid", "fid", "fseq"));
			List<Object> head = new ArrayList<>(parent == 0 ? Arrays.<Object>asList(id)
					: Arrays.<Object>asList(id, parent, row.getValues().get("seq")));
			all.addAll(columns);
			head.addAll(values);
			values = head;
			sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", all)).append(") VALUES (")
					.append(marks(all.size())).append(')');
		}
		if (columns.isEmpty() && key != null) {
			return;
		}
		try (PreparedStatement ps = cn.prepareStatement(sql.toString())) {
			setParams(ps, values);
			ps.executeUpdate();
		}
	}

	/** Deletes the rows of these ids with their entries; the number of rows deleted. */
	public static int delete(MainEntityType type, Object[] pks) {
		if (type.getTable() == null || pks == null || pks.length == 0) {
			return 0;
		}
		List<Object> ids = new ArrayList<>();
		for (Object pk : pks) {
			ids.add(toLong(pk));
		}
		String in = " WHERE fid IN (" + marks(ids.size()) + ")";
		try (Connection cn = DB.getConnection()) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof EntryProp) {
					try (PreparedStatement ps = cn.prepareStatement(
							"DELETE FROM " + ((EntryType) ((EntryProp) p).getItemType()).getTable() + in)) {
						setParams(ps, ids);
						ps.executeUpdate();
					}
				}
			}
			try (PreparedStatement ps = cn.prepareStatement("DELETE FROM " + type.getTable() + in)) {
				setParams(ps, ids);
				return ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- SQL of property paths

	/** A column of a query, and the field it holds (null for ids). */
	private static class Column {
		final String sql;
		final DynamicProperty field;

		Column(String sql, DynamicProperty field) {
			this.sql = sql;
			this.field = field;
		}

		Object value(Object v) {
			return field == null || field instanceof BasedataProp ? toJdbc(v) : toColumn(field, v);
		}

		Object read(Object v) {
			return field == null || field instanceof BasedataProp ? fromJdbc(v) : fromColumn(field, v);
		}
	}

	/** The FROM of a query over an entity with the joins its paths need, and the WHERE parameters. */
	private static class Query {
		final StringBuilder from = new StringBuilder();
		final List<Object> params = new ArrayList<>();
		private final Map<String, String> joins = new HashMap<>();
		private final MainEntityType type;

		Query(MainEntityType type) {
			this.type = type;
			from.append(type.getTable()).append(" t0");
		}

		Column column(String path) {
			String[] parts = path.trim().split("\\.");
			DynamicObjectType cur = type;
			String alias = "t0";
			String prefix = "";
			for (int i = 0; i < parts.length; i++) {
				String name = parts[i];
				boolean last = i == parts.length - 1;
				boolean entry = cur instanceof EntryType;
				if (last && "id".equals(name)) {
					return new Column(alias + (entry ? ".fentryid" : ".fid"), null);
				}
				if (last && entry && "seq".equals(name)) {
					return new Column(alias + ".fseq", null);
				}
				IDataEntityProperty p = cur.getProperties().get(name);
				if (p == null && last && name.endsWith("_id")
						&& cur.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
					return new Column(alias + "." + ((DynamicProperty) cur.getProperties().get(name.substring(0, name.length() - 3))).getColumn(), null);
				}
				if (p == null) {
					throw new IllegalArgumentException("no property " + path + " in entity " + type.getName());
				}
				if (p instanceof EntryProp) {
					EntryType et = (EntryType) ((EntryProp) p).getItemType();
					alias = join(prefix + name, et.getTable(), "fid", alias + ".fid");
					cur = et;
					prefix += name + ".";
					if (last) {
						return new Column(alias + ".fentryid", null);
					}
					continue;
				}
				DynamicProperty dp = (DynamicProperty) p;
				String column = alias + "." + dp.getColumn();
				if (last) {
					return new Column(column, dp);
				}
				if (!(p instanceof BasedataProp)) {
					throw new IllegalArgumentException("no property " + path + " in entity " + type.getName());
				}
				if (i == parts.length - 2 && "id".equals(parts[i + 1])) {
					return new Column(column, null);
				}
				MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
				if (ref.getTable() == null) {
					throw new IllegalArgumentException("no entity definition entities/" + ref.getName() + ".json for " + path);
				}
				alias = join(prefix + name, ref.getTable(), "fid", column);
				cur = ref;
				prefix += name + ".";
			}
			throw new IllegalArgumentException("no property " + path + " in entity " + type.getName());
		}

		private String join(String path, String table, String key, String on) {
			String alias = joins.get(path);
			if (alias == null) {
				alias = "t" + (joins.size() + 1);
				joins.put(path, alias);
				from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
						.append(key).append(" = ").append(on);
			}
			return alias;
		}

		String where(QFilter[] filters) {
			StringBuilder s = new StringBuilder();
			if (filters != null) {
				for (QFilter f : filters) {
					if (f != null) {
						s.append(s.length() == 0 ? " WHERE " : " AND ").append(condition(f));
					}
				}
			}
			return s.toString();
		}

		private String condition(QFilter f) {
			String s = "(" + compare(f) + ")";
			for (QFilterNest nest : f.getNests(false)) {
				s = "(" + s + " " + nest.getOp() + " " + condition(nest.getFilter()) + ")";
			}
			return s;
		}

		private String compare(QFilter f) {
			Column c = column(f.getProperty());
			String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase();
			Object v = f.getValue();
			switch (cp) {
			case "in":
			case "not in":
				List<Object> values = toList(v);
				if (values.isEmpty()) {
					return "in".equals(cp) ? "1 = 0" : "1 = 1";
				}
				for (Object value : values) {
					params.add(c.value(value));
				}
				return c.sql + " " + cp.toUpperCase() + " (" + marks(values.size()) + ")";
			case "is null":
				return c.sql + " IS NULL";
			case "is not null":
				return c.sql + " IS NOT NULL";
			case "like":
			case "not like":
				params.add(c.value(v));
				return c.sql + " " + cp.toUpperCase() + " ?";
			case "ilike":
				params.add(c.value(v));
				return "LOWER(" + c.sql + ") LIKE LOWER(?)";
			case "=":
			case "<>":
			case "!=":
			case ">":
			case ">=":
			case "<":
			case "<=":
				if (v == null) {
					return "=".equals(cp) ? c.sql + " IS NULL" : "<>".equals(cp) || "!=".equals(cp) ? c.sql + " IS NOT NULL" : "1 = 0";
				}
				params.add(c.value(v));
				return c.sql + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
			default:
				throw new IllegalArgumentException("unknown filter operator " + f.getCP() + " on " + f.getProperty());
			}
		}

		String orderBy(String orderBy) {
			StringBuilder s = new StringBuilder();
			for (String item : (orderBy == null ? "" : orderBy).split(",")) {
				String[] words = item.trim().split("\\s+");
				if (!words[0].isEmpty()) {
					s.append(s.length() == 0 ? " ORDER BY " : ", ").append(column(words[0]).sql);
					if (words.length > 1 && ("asc".equalsIgnoreCase(words[1]) || "desc".equalsIgnoreCase(words[1]))) {
						s.append(' ').append(words[1].toUpperCase());
					}
				}
			}
			return s.toString();
		}
	}
}
