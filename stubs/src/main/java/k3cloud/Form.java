// Part of the K3Cloud ERP stand-in (k3cloud.K3CloudServer): a form (business object) of the ERP as its setup
// defines it: the head with its primary key and fields, the entries (rows with their own key) and sub-heads
// (one row); each field has a key, a name, the property name its bill shows it under (View), a type, and the
// form it looks up (base data), its combo items or enum, whether it must be input. Every form that is not a
// system form also has the document status, creator, creation and modification dates, which Save does not set.
package k3cloud;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Form {
	static final String HEAD = "FBillHead";
	static final String[] STATUS = { "A", "创建", "B", "审核中", "C", "已审核", "D", "重新审核", "Z", "暂存" };
	final String id;
	final String name;
	final int modelType;
	final int devType;
	final String numberPrefix;
	final Part head;
	final List<Part> entries = new ArrayList<Part>();
	final List<Part> subheads = new ArrayList<Part>();
	/** the field of the bill number (FBillNo) or base data code (FNumber), or null */
	final Field number;

	/** A form of the setup: {id, name, modelType, devType, pk, table, number, numberPrefix, fields, entries, subheads}. */
	Form(JSONObject def, boolean system) {
		id = def.getString("id");
		name = def.getString("name") == null ? id : def.getString("name");
		modelType = def.getIntValue("modelType") == 0 ? 100 : def.getIntValue("modelType");
		devType = def.getIntValue("devType");
		numberPrefix = def.getString("numberPrefix") == null ? id + '-' : def.getString("numberPrefix");
		head = new Part(HEAD, name, "BillHead", def.getString("pk") == null ? "FID" : def.getString("pk"),
				def.getString("table") == null ? "T_" + id.toUpperCase(Locale.ROOT) : def.getString("table"), "HeadEntity",
				def.getJSONArray("fields"));
		if (!system) {
			head.add(Field.system("FDocumentStatus", "单据状态", "Combo", null));
			head.add(Field.system("FCreatorId", "创建人", "BaseData", "SEC_User"));
			head.add(Field.system("FCreateDate", "创建日期", "DateTime", null));
			head.add(Field.system("FModifyDate", "修改日期", "DateTime", null));
		}
		for (Object e : list(def.getJSONArray("entries"))) {
			entries.add(part((JSONObject) e, "EntryEntity", "FEntryID"));
		}
		for (Object e : list(def.getJSONArray("subheads"))) {
			subheads.add(part((JSONObject) e, "SubHeadEntity", "FEntryID"));
		}
		String no = def.getString("number");
		Field f = head.field(no != null ? no : "FBillNo");
		number = f != null ? f : no == null ? head.field("FNumber") : null;
	}

	private static List<Object> list(JSONArray a) {
		return a == null ? new ArrayList<Object>() : a;
	}

	private static Part part(JSONObject e, String type, String pk) {
		String key = e.getString("key");
		return new Part(key, e.getString("name") == null ? key : e.getString("name"),
				e.getString("property") == null ? Field.property(key) : e.getString("property"),
				e.getString("pk") == null ? pk : e.getString("pk"), e.getString("table"), type, e.getJSONArray("fields"));
	}

	/** The entry or sub-head of that key (any case), or null. */
	Part part(String key) {
		for (Part p : entries) {
			if (p.key.equalsIgnoreCase(key)) {
				return p;
			}
		}
		for (Part p : subheads) {
			if (p.key.equalsIgnoreCase(key)) {
				return p;
			}
		}
		return null;
	}

	List<Part> parts() {
		List<Part> all = new ArrayList<Part>();
		all.add(head);
		all.addAll(entries);
		all.addAll(subheads);
		return all;
	}

	/** The head, an entry or a sub-head: its key, name, property name, key field, table and fields. */
	static class Part {
		final String key;
		final String name;
		final String property;
		final String pk;
		final String table;
		final String type;
		final List<Field> fields = new ArrayList<Field>();

		Part(String key, String name, String property, String pk, String table, String type, JSONArray fields) {
			this.key = key;
			this.name = name;
			this.property = property;
			this.pk = pk;
			this.table = table == null ? "T_" + key.toUpperCase(Locale.ROOT) : table;
			this.type = type;
			for (Object f : list(fields)) {
				add(new Field((JSONObject) f));
			}
		}

		void add(Field f) {
			fields.add(f);
		}

		Field field(String key) {
			for (Field f : fields) {
				if (f.key.equalsIgnoreCase(key)) {
					return f;
				}
			}
			return null;
		}

		boolean isEntry() {
			return "EntryEntity".equals(type);
		}
	}

	/** A field: key, name, property, type, looked-up form, combo items or enum, control field, must input. */
	static class Field {
		final String key;
		final String name;
		final String property;
		final String type;
		final String lookup;
		final Map<String, String> items = new LinkedHashMap<String, String>();
		final String enumId;
		final String control;
		final boolean required;
		final boolean system;

		Field(JSONObject def) {
			key = def.getString("key");
			name = def.getString("name") == null ? key : def.getString("name");
			property = def.getString("property") == null ? property(key) : def.getString("property");
			type = type(def.getString("type") == null ? "Text" : def.getString("type"));
			lookup = def.getString("lookup");
			JSONObject items = def.getJSONObject("items");
			if (items != null) {
				for (String k : items.keySet()) {
					this.items.put(k, items.getString(k));
				}
			}
			enumId = def.getString("enum");
			control = def.getString("control");
			required = def.getBooleanValue("required");
			system = false;
		}

		private Field(String key, String name, String type, String lookup) {
			this.key = key;
			this.name = name;
			this.property = property(key);
			this.type = type;
			this.lookup = lookup;
			this.enumId = null;
			this.control = null;
			this.required = false;
			this.system = true;
			if ("FDocumentStatus".equals(key)) {
				for (int i = 0; i < STATUS.length; i += 2) {
					items.put(STATUS[i], STATUS[i + 1]);
				}
			}
		}

		static Field system(String key, String name, String type, String lookup) {
			return new Field(key, name, type, lookup);
		}

		/** FBillNo shows as BillNo, FCustId as CustId */
		static String property(String key) {
			return key.length() > 1 && key.charAt(0) == 'F' && Character.isUpperCase(key.charAt(1)) ? key.substring(1) : key;
		}

		private static String type(String t) {
			String s = t.endsWith("Field") ? t.substring(0, t.length() - 5) : t;
			for (String known : new String[] { "Text", "MultiLangText", "Integer", "Decimal", "Date", "DateTime", "CheckBox", "Combo", "BaseData",
					"BillType", "Unit", "Lot", "ItemClass" }) {
				if (known.equalsIgnoreCase(s)) {
					return known;
				}
			}
			throw new IllegalArgumentException("unknown field type: " + t);
		}

		boolean isRef() {
			return "BaseData".equals(type) || "BillType".equals(type) || "Unit".equals(type) || "Lot".equals(type) || "ItemClass".equals(type);
		}

		boolean isMultiLang() {
			return "MultiLangText".equals(type);
		}

		/** The value as the ERP keeps it (a base data value is resolved by the server); a wrong value is refused. */
		Object store(Object v, String lang) {
			if (v == null || "".equals(v)) {
				return null;
			}
			switch (type) {
			case "MultiLangText":
				return multiLang(v, lang);
			case "Integer":
				return number(v).longValue();
			case "Decimal":
				return number(v);
			case "CheckBox":
				return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
			case "Date":
				return day(time(v));
			case "DateTime":
				return time(v);
			default:
				if (v instanceof Map || v instanceof List) {
					throw new ErpException(String.format("字段“%s”的值“%s”格式不正确。", name, v));
				}
				return v.toString();
			}
		}

		private Map<String, String> multiLang(Object v, String lang) {
			Map<String, String> texts = new LinkedHashMap<String, String>();
			if (v instanceof List) {
				for (Object o : (List<?>) v) {
					Map<?, ?> m = (Map<?, ?>) o;
					texts.put(lang(Integer.parseInt(String.valueOf(m.get("Key")))), m.get("Value") == null ? null : m.get("Value").toString());
				}
			} else if (v instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					texts.put(e.getKey().toString(), e.getValue() == null ? null : e.getValue().toString());
				}
			} else {
				texts.put(lang, v.toString());
			}
			return texts;
		}

		private BigDecimal number(Object v) {
			try {
				return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
			} catch (NumberFormatException e) {
				throw new ErpException(String.format("字段“%s”的值“%s”不是数值。", name, v));
			}
		}

		private Timestamp time(Object v) {
			Timestamp t = toTime(v);
			if (t == null) {
				throw new ErpException(String.format("字段“%s”的值“%s”不是日期。", name, v));
			}
			return t;
		}

		/** The value a query gives: a text in the language, a date as the ERP writes it, a base data's id. */
		Object queryValue(Object v, String lang) {
			if (v instanceof Map) {
				return text(v, lang);
			}
			if (v instanceof Timestamp) {
				return format((Timestamp) v);
			}
			return v;
		}
	}

	static String lang(int lcid) {
		return lcid == 1033 ? "en_US" : lcid == 3076 ? "zh_TW" : "zh_CN";
	}

	static int lcid(String lang) {
		return "en_US".equals(lang) ? 1033 : "zh_TW".equals(lang) ? 3076 : 2052;
	}

	/** A multi-language value in the language, else in Simplified Chinese, else any. */
	static String text(Object v, String lang) {
		if (!(v instanceof Map)) {
			return v == null ? null : v.toString();
		}
		Map<?, ?> texts = (Map<?, ?>) v;
		Object t = texts.get(lang);
		if (t == null) {
			t = texts.get("zh_CN");
		}
		if (t == null && !texts.isEmpty()) {
			t = texts.values().iterator().next();
		}
		return t == null ? null : t.toString();
	}

	/** [{Key: 2052, Value: text}, ...] */
	static List<Map<String, Object>> langList(Object v) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				list.add(langItem(lcid(e.getKey().toString()), e.getValue()));
			}
		}
		return list;
	}

	static Map<String, Object> langItem(int lcid, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Key", lcid);
		m.put("Value", value);
		return m;
	}

	static String format(Timestamp t) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(t);
	}

	/** A date written as the ERP or its callers write it, or milliseconds; null when it is none. */
	static Timestamp toTime(Object v) {
		if (v instanceof Date) {
			return new Timestamp(((Date) v).getTime());
		}
		if (v instanceof Number) {
			return new Timestamp(((Number) v).longValue());
		}
		String s = v.toString().trim();
		for (String f : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
				"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd" }) {
			SimpleDateFormat df = new SimpleDateFormat(f);
			df.setLenient(false);
			try {
				if (s.length() == f.replace("'", "").length()) {
					return new Timestamp(df.parse(s).getTime());
				}
			} catch (ParseException e) {
				continue;
			}
		}
		return null;
	}

	static Timestamp day(Timestamp t) {
		Calendar c = Calendar.getInstance();
		c.setTime(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/** The form's metadata as QueryBusinessInfo gives it. */
	Map<String, Object> metadata(K3CloudServer server) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Id", id);
		m.put("Name", one(langItem(2052, name)));
		m.put("ModelTypeId", modelType);
		m.put("PkFieldName", head.pk);
		m.put("PkFieldType", "int");
		m.put("NumberFieldKey", number == null ? null : number.key);
		List<Object> entrys = new ArrayList<Object>();
		for (Part p : parts()) {
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("Id", p.key);
			e.put("Key", p.key);
			e.put("Name", one(langItem(2052, p.name)));
			e.put("EntityType", p.type);
			e.put("PropertyName", p.property);
			e.put("TableName", p.table);
			e.put("EntryPkFieldName", p.pk);
			List<Object> fields = new ArrayList<Object>();
			for (Field f : p.fields) {
				Map<String, Object> fm = new LinkedHashMap<String, Object>();
				fm.put("Key", f.key);
				fm.put("Name", one(langItem(2052, f.name)));
				fm.put("PropertyName", f.property);
				fm.put("ElementType", f.type + "Field");
				fm.put("MustInput", f.required ? 1 : 0);
				String lookup = f.lookup;
				if ("ItemClass".equals(f.type)) {
					Field c = p.field(f.control);
					lookup = c == null || c.items.isEmpty() ? null : c.items.keySet().iterator().next();
					fm.put("ControlFieldKey", f.control);
				}
				Map<String, Object> lo = null;
				if (lookup != null) {
					lo = new LinkedHashMap<String, Object>();
					lo.put("FormId", lookup);
				}
				fm.put("LookUpObject", lo);
				List<Object> ext = new ArrayList<Object>();
				int seq = 0;
				for (Map.Entry<String, String> item : f.items.entrySet()) {
					Map<String, Object> x = new LinkedHashMap<String, Object>();
					x.put("Value", item.getKey());
					x.put("Caption", item.getValue());
					x.put("Seq", ++seq);
					ext.add(x);
				}
				fm.put("Extends", ext.isEmpty() ? null : ext);
				fm.put("EnumObjectId", f.enumId);
				fields.add(fm);
			}
			e.put("Fields", fields);
			entrys.add(e);
		}
		m.put("Entrys", entrys);
		return m;
	}

	private static List<Object> one(Object one) {
		List<Object> l = new ArrayList<Object>();
		l.add(one);
		return l;
	}
}
