/*
 * Reads and writes one platform entity for data integration through the platform ORM. query turns
 * the filter rows into a QFilter with FilterParser, loads all matching rows at once and serves
 * them through a reader that maps each row with toMap. save finds the target row by candidate
 * keys, then deletes, skips, inserts or updates it, binds attachment panels and runs any extra
 * platform operations.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 本平台实体的数据读写（数据集成的源与目标），经平台的 ORM：按过滤条件读取实体行（引用为其 id，或所需的下级属性，
 * 分录为行的列表）；按候选键找到实体行后新增、修改或删除，引用按 id 或编码找到，分录整体替换，其余操作按平台的操作执行
 */
class SelfDataAccess {
	private final String entity;
	private final MainEntityType type;

	SelfDataAccess(String entity) {
		if (!EntityMetadataCache.exists(entity)) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体 %s 不存在。", "SelfDataAccess_0",
					"isc-iscb-platform-formplugin"), entity));
		}
		this.entity = entity;
		this.type = EntityMetadataCache.getDataEntityType(entity);
	}

	// ------------------------------------------------------------------ 读取

	ObjectReader<Map<String, Object>> query(final Map<String, Object> requires, List<Map<String, Object>> filter,
			List<Map<String, String>> orderBy) {
		StringBuilder order = new StringBuilder();
		// Builds the order clause: [{sort_field a, sort_mode DESC}, {sort_field b}] gives "a
		// desc,b asc"; any mode other than desc sorts ascending.
		for (Map<String, String> o : orderBy == null ? new ArrayList<Map<String, String>>() : orderBy) {
			order.append(order.length() > 0 ? "," : "").append(o.get("sort_field")).append(' ')
					.append("desc".equalsIgnoreCase(o.get("sort_mode")) ? "desc" : "asc");
		}
		QFilter f = filter == null || filter.isEmpty() ? null : new FilterParser(filter).parse();
		final DynamicObject[] rows = BusinessDataServiceHelper.load(entity, null, f == null ? null : new QFilter[] { f },
				order.length() == 0 ? null : order.toString());
		return new ObjectReader<Map<String, Object>>() {
			private int next;

			@Override
			public Map<String, Object> read() {
				return next < rows.length ? toMap(rows[next++], requires) : null;
			}

			@Override
			public void close() {
				// Closing moves past the end, so later reads return null; the total count stays
				// the full row count.
				next = rows.length;
			}

			@Override
			public int getTotalCount() {
				return rows.length;
			}
		};
	}

	/**
	 * Copies only the names in requires. An entry collection becomes a list of item maps built
	 * with the nested requires map, or an empty one; a referenced object becomes a nested map when
	 * its requires value is a Map, else its primary key; a null reference falls back to the
	 * name_id field unless nested. Requires {customer: true} with a customer whose key is 7 gives
	 * customer 7.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(DynamicObject row, Map<String, Object> requires) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			String name = e.getKey();
			Object v = row.get(name);
			if (v instanceof DynamicObjectCollection) {
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				for (DynamicObject item : (DynamicObjectCollection) v) {
					items.add(toMap(item, e.getValue() instanceof Map ? (Map<String, Object>) e.getValue()
							: new LinkedHashMap<String, Object>()));
				}
				v = items;
			} else if (v instanceof DynamicObject) {
				v = e.getValue() instanceof Map ? toMap((DynamicObject) v, (Map<String, Object>) e.getValue())
						: ((DynamicObject) v).getPkValue();
			} else if (v == null && row.getDataEntityType() != null
					&& row.getDataEntityType().getProperties().get(name) instanceof BasedataProp) {
				v = e.getValue() instanceof Map ? null : row.get(name + "_id");
			}
			map.put(name, v);
		}
		return map;
	}

	/** 过滤条件转为 QFilter：且优先于或，括号分组 */
	private static class FilterParser {
		private final List<Object> tokens = new ArrayList<Object>();
		private int pos;

		FilterParser(List<Map<String, Object>> filter) {
			// Flattens the rows into tokens: a link word before every row but the first, one token
			// per bracket character, then the condition; row A with left bracket (, row B linked
			// OR with right bracket ), and row C linked AND give ( A or B ) and C.
			for (int i = 0; i < filter.size(); i++) {
				Map<String, Object> f = filter.get(i);
				if (i > 0) {
					tokens.add("OR".equalsIgnoreCase(D.s(f.get("filter_link"))) ? "or" : "and");
				}
				for (char c : text(f.get("filter_left_bracket")).toCharArray()) {
					tokens.add(String.valueOf(c));
				}
				tokens.add(condition(f));
				for (char c : text(f.get("filter_right_bracket")).toCharArray()) {
					tokens.add(String.valueOf(c));
				}
			}
		}

		/**
		 * Parsing must use up every token, so a stray closing bracket left over fails here.
		 */
		QFilter parse() {
			QFilter f = or();
			if (pos < tokens.size()) {
				throw bad();
			}
			return f;
		}

		/**
		 * or binds loosest, so A or B and C parses as A or (B and C).
		 */
		private QFilter or() {
			QFilter f = and();
			while ("or".equals(peek())) {
				pos++;
				f = f.or(and());
			}
			return f;
		}

		private QFilter and() {
			QFilter f = factor();
			while ("and".equals(peek())) {
				pos++;
				f = f.and(factor());
			}
			return f;
		}

		/**
		 * A factor is a bracketed expression or a single condition; any other token, such as a
		 * misplaced link word or a non-bracket character from a bracket field, fails with the same
		 * bracket error.
		 */
		private QFilter factor() {
			Object t = pos < tokens.size() ? tokens.get(pos++) : null;
			if ("(".equals(t)) {
				QFilter f = or();
				if (!")".equals(pos < tokens.size() ? tokens.get(pos++) : null)) {
					throw bad();
				}
				return f;
			} else if (t instanceof QFilter) {
				return (QFilter) t;
			}
			throw bad();
		}

		private Object peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private IscBizException bad() {
			return new IscBizException(ResManager.loadKDString("过滤条件的括号不匹配。", "SelfDataAccess_1",
					"isc-iscb-platform-formplugin"));
		}

		private static QFilter condition(Map<String, Object> f) {
			String column = D.s(f.get("filter_column"));
			// The operator defaults to = and is trimmed and uppercased; operators not named below
			// go to QFilter as that text, for example >=.
			String compare = D.s(f.get("filter_compare")) == null ? "=" : D.s(f.get("filter_compare")).trim().toUpperCase();
			Object value = f.get("filter_value");
			switch (compare) {
			case "IN":
			case "NOT IN":
				return new QFilter(column, compare.toLowerCase(), toList(value));
			case "IS_NULL":
				return new QFilter(column, "is null", null);
			case "IS_NOT_NULL":
				return new QFilter(column, "is not null", null);
			case "STARTS_WITH":
			case "ENDS_WITH":
			case "CONTAINS":
			case "NOT_STARTS_WITH":
			case "NOT_ENDS_WITH":
			case "NOT_CONTAINS":
				// Builds like patterns: STARTS_WITH x gives x%, ENDS_WITH x gives %x, CONTAINS x
				// gives %x%, and the NOT_ forms use not like.
				return new QFilter(column, compare.startsWith("NOT_") ? "not like" : "like",
						(compare.endsWith("STARTS_WITH") ? "" : "%") + D.s(value) + (compare.endsWith("ENDS_WITH") ? "" : "%"));
			default:
				return new QFilter(column, compare, value);
			}
		}

		/**
		 * A collection is copied; text is trimmed, outer square brackets are removed, it is split
		 * on commas, blanks are dropped and one quote is stripped from each end of a part, so
		 * ['a', "b"] gives strings a and b and null gives an empty list.
		 */
		private static List<Object> toList(Object value) {
			if (value instanceof Collection) {
				return new ArrayList<Object>((Collection<?>) value);
			}
			String s = D.s(value) == null ? "" : D.s(value).trim();
			if (s.startsWith("[") && s.endsWith("]")) {
				s = s.substring(1, s.length() - 1);
			}
			List<Object> list = new ArrayList<Object>();
			for (String p : s.split(",")) {
				if (!p.trim().isEmpty()) {
					list.add(p.trim().replaceAll("^['\"]|['\"]$", ""));
				}
			}
			return list;
		}
	}

	// ------------------------------------------------------------------ 写入

	Response save(Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions) {
		// Candidate keys come only from the $ entry of judgeFields; without them nothing is
		// written.
		List<String> keys = judgeFields == null ? null : judgeFields.get("$");
		if (keys == null || keys.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("目标实体 %s 没有候选键。", "SelfDataAccess_2",
					"isc-iscb-platform-formplugin"), entity));
		}
		// No actions means a plain save; the row is looked up first so every branch below knows
		// whether it exists.
		List<String> list = actions == null || actions.isEmpty() ? Arrays.asList(TableAction._SAVE.name()) : actions;
		DynamicObject row = find(keys, data);
		String first = list.get(0);
		// Only the first action decides a delete; a missing row is a NOP, not an error, with the
		// reason written into data under $reason.
		if (TableAction._DELETE.name().equals(first) || "delete".equalsIgnoreCase(first)) {
			if (row == null) {
				data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "SelfDataAccess_3",
						"isc-iscb-platform-formplugin"));
				return new Response(null, SaveDataType.NOP, null);
			}
			DeleteServiceHelper.delete(entity, new Object[] { row.getPkValue() });
			return new Response(D.s(row.getPkValue()), SaveDataType.DELETE, null);
		}
		// _UPDATE or _INSERT anywhere in the list makes the save update-only or insert-only; the
		// skipped case reports NOP and still returns the key of an existing row.
		if (row == null && list.contains(TableAction._UPDATE.name())) {
			data.put("$reason", ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "SelfDataAccess_4",
					"isc-iscb-platform-formplugin"));
			return new Response(null, SaveDataType.NOP, null);
		}
		if (row != null && list.contains(TableAction._INSERT.name())) {
			data.put("$reason", ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "SelfDataAccess_5",
					"isc-iscb-platform-formplugin"));
			return new Response(D.s(row.getPkValue()), SaveDataType.NOP, null);
		}
		SaveDataType saveType = row == null ? SaveDataType.INSERT : SaveDataType.UPDATE;
		if (row == null) {
			row = BusinessDataServiceHelper.newDynamicObject(entity);
		}
		// Panels are bound only after the save, using the saved row's key.
		setValues(row, type, data);
		SaveServiceHelper.save(new DynamicObject[] { row });
		for (String panel : AttachmentUtil.getAttachmentPanels(entity)) {
			if (data.containsKey(panel)) {
				AttachmentUtil.bind(entity, row.getPkValue(), panel, data.get(panel));
			}
		}
		// Actions that don't start with _ and aren't save run in list order as platform operations
		// on the saved row; the first failure throws after the save is already done.
		for (String action : list) {
			if (!action.startsWith("_") && !"save".equalsIgnoreCase(action)) {
				OperationResult result = OperationServiceHelper.executeOperate(action, entity, new DynamicObject[] { row },
						OperateOption.create());
				if (!result.isSuccess()) {
					throw new IscBizException(String.format(ResManager.loadKDString("实体 %1$s 执行操作 %2$s 失败。",
							"SelfDataAccess_6", "isc-iscb-platform-formplugin"), entity, action));
				}
			}
		}
		return new Response(D.s(row.getPkValue()), saveType, null);
	}

	/** 按候选键找到实体行；多于一行时报错 */
	private DynamicObject find(List<String> keys, Map<String, Object> data) {
		// Each key must have a value that is neither null nor an empty string; a reference key is
		// resolved to an id and matched on its name_id field.
		List<QFilter> filters = new ArrayList<QFilter>();
		for (String key : keys) {
			Object value = data.get(key);
			if (value == null || "".equals(value)) {
				throw new IscBizException(String.format(ResManager.loadKDString("候选键 %s 的值为空。", "SelfDataAccess_7",
						"isc-iscb-platform-formplugin"), key));
			}
			IDataEntityProperty p = property(type, key);
			if (p instanceof BasedataProp) {
				value = refId((BasedataProp) p, value);
				key = key + "_id";
			}
			filters.add(new QFilter(key, "=", value));
		}
		// Only ids are queried; more than one match is an error, none gives null, and a single
		// match is loaded in full.
		DynamicObjectCollection found = QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]));
		if (found.size() > 1) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体 %1$s 根据候选键 %2$s 查询到多条记录！",
					"SelfDataAccess_8", "isc-iscb-platform-formplugin"), entity, StringUtil.join(keys, ",")));
		}
		return found.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(found.get(0).get("id"), entity);
	}

	@SuppressWarnings("unchecked")
	private void setValues(DynamicObject row, DynamicObjectType rowType, Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			String name = e.getKey();
			// Skips $-prefixed names, id and, on the top-level row only, attachment panel names,
			// which save binds after the row is saved.
			if (name.startsWith("$") || "id".equals(name) || rowType == type && AttachmentUtil.getAttachmentPanels(entity).contains(name)) {
				continue;
			}
			IDataEntityProperty p = property(rowType, name);
			Object value = e.getValue();
			// Entries are replaced as a whole: they are cleared, then rebuilt from the Map items
			// of the list; non-map items are ignored, and a non-collection value leaves the
			// entries empty.
			if (p instanceof EntryProp) {
				DynamicObjectCollection items = row.getDynamicObjectCollection(name);
				items.clear();
				for (Iterator<?> it = (value instanceof Collection ? (Collection<?>) value : new ArrayList<Object>()).iterator(); it
						.hasNext();) {
					Object item = it.next();
					if (item instanceof Map) {
						setValues(items.addNew(), ((EntryProp) p).getItemType(), (Map<String, Object>) item);
					}
				}
			} else if (p instanceof BasedataProp) {
				// Both the object and its _id are set; an id of 0 from an empty value clears the
				// object and stores 0.
				long id = refId((BasedataProp) p, value);
				row.set(name, id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, ((BasedataProp) p).getBaseEntityId()));
				row.set(name + "_id", id);
			} else {
				row.set(name, convert(((DynamicProperty) p).getFieldType(), value));
			}
		}
	}

	private IDataEntityProperty property(DynamicObjectType rowType, String name) {
		IDataEntityProperty p = rowType.getProperties().get(name);
		if (p == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体 %1$s 没有属性 %2$s。", "SelfDataAccess_9",
					"isc-iscb-platform-formplugin"), entity, name));
		}
		return p;
	}

	/** 引用的值：id，或被引用实体的编码 */
	private static long refId(BasedataProp p, Object value) {
		// Resolution order: an object gives its key; a Map gives its id entry if present, else
		// number; null gives 0; text that passes D.isLong when trimmed and names an existing row
		// is an id; anything else is looked up as a number, so "1001" with no row of that id but
		// one numbered 1001 gives that row's id.
		if (value instanceof DynamicObject) {
			return D.l(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Map) {
			value = ((Map<?, ?>) value).containsKey("id") ? ((Map<?, ?>) value).get("id") : ((Map<?, ?>) value).get("number");
		}
		String s = D.s(value);
		if (s == null) {
			return 0L;
		}
		if (D.isLong(s.trim()) && QueryServiceHelper.exists(p.getBaseEntityId(), D.l(s))) {
			return D.l(s);
		}
		DynamicObject ref = QueryServiceHelper.queryOne(p.getBaseEntityId(), "id", new QFilter[] { new QFilter("number", "=", s) });
		if (ref == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("找不到编码为 %1$s 的 %2$s。", "SelfDataAccess_10",
					"isc-iscb-platform-formplugin"), s, p.getBaseEntityId()));
		}
		return D.l(ref.get("id"));
	}

	private static Object convert(String fieldType, Object value) {
		// Null stays null, and an empty string becomes null except for string and text fields,
		// where it is kept: "" into a decimal field gives null.
		if (value == null || "".equals(value) && !"string".equals(fieldType) && !"text".equals(fieldType)) {
			return null;
		}
		switch (fieldType == null ? "" : fieldType) {
		case "int":
			return D.i(value);
		case "long":
			return D.l(value);
		case "decimal":
			return D.n(value);
		case "boolean":
			return D.x(value);
		case "datetime":
			return D.t(value);
		default:
			// Unlisted field types keep strings as they are and pass other values through D.s.
			return value instanceof String ? value : D.s(value);
		}
	}

	private static String text(Object v) {
		String s = D.s(v);
		return s == null ? "" : s.trim();
	}
}
