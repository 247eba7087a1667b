// Stand-in for the host platform's entity metadata (kd.bos): read from entities/<id>.json
// in src/main/resources: its table, fields (type or referenced entity), entries and controls.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
	private final String table;
	private final String displayName;
	private final Map<String, String> controls = new LinkedHashMap<>();
	/** List controls of the form: control key -> the bill entity whose rows they show. */
	private final Map<String, String> listForms = new LinkedHashMap<>();

	public MainEntityType(String name, JSONObject def) {
		super(name);
		this.table = def.getString("table");
		this.displayName = def.getString("name") == null ? name : def.getString("name");
		addFields(this, def.getJSONObject("fields"));
		JSONObject entries = def.getJSONObject("entries");
		if (entries != null) {
			for (String key : entries.keySet()) {
				JSONObject e = entries.getJSONObject(key);
				EntryType type = new EntryType(key, e.getString("table"));
				addFields(type, e.getJSONObject("fields"));
				getProperties().add(new EntryProp(key, type));
			}
		}
		JSONObject c = def.getJSONObject("controls");
		if (c != null) {
			for (String key : c.keySet()) {
				// a control is "Type", or {"type": "BillList", "billFormId": "entity"} for a list of an entity's rows
				JSONObject o = c.get(key) instanceof JSONObject ? c.getJSONObject(key) : null;
				controls.put(key, o == null ? c.getString(key) : o.getString("type"));
				if (o != null && o.getString("billFormId") != null) {
					listForms.put(key, o.getString("billFormId"));
				}
			}
		}
	}

	private MainEntityType(MainEntityType other) {
		super(other.getName());
		this.table = other.table;
		this.displayName = other.displayName;
		controls.putAll(other.controls);
		listForms.putAll(other.listForms);
		getProperties().addAll(other.getProperties());
	}

	/** A copy with a property list of its own, on which a plug-in may register properties (getEntityType). */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new MainEntityType(this);
	}

	public void registerSimpleProperty(DynamicProperty property) {
		getProperties().add(property);
	}

	private static void addFields(DynamicObjectType type, JSONObject fields) {
		if (fields == null) {
			return;
		}
		for (String key : fields.keySet()) {
			// a field is "type", or {"type": "type", "column": "fcolumn", "default": value}: its column when not
			// "f" + key, the value a new form's data starts with (and "items" for a combo)
			Object spec = fields.get(key);
			JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : null;
			String t = o == null ? fields.getString(key) : o.getString("type");
			Class<?> c = valueClass(t);
			JSONObject items = o == null ? null : o.getJSONObject("items");
			DynamicProperty p = c == null ? new BasedataProp(key, t) : items != null ? comboProp(key, items) : new DynamicProperty(key, c);
			p.setFieldType(t);
			if (o != null) {
				p.setColumn(o.getString("column"));
				p.setDefaultValue(o.get("default"));
			}
			type.getProperties().add(p);
		}
	}

	/** A combo field: {"type": "string", "items": {"value": "caption", ...}}. */
	private static ComboProp comboProp(String key, JSONObject items) {
		ComboProp p = new ComboProp(key);
		for (String value : items.keySet()) {
			p.getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
		}
		return p;
	}

	private static Class<?> valueClass(String type) {
		switch (type) {
		case "string":
		case "text":
			return String.class;
		case "int":
			return Integer.class;
		case "long":
			return Long.class;
		case "decimal":
			return BigDecimal.class;
		case "boolean":
			return Boolean.class;
		case "datetime":
			return Date.class;
		default:
			return null;
		}
	}

	public String getTable() {
		return table;
	}

	public String getControlType(String key) {
		return controls.get(key);
	}

	public Map<String, String> getListForms() {
		return listForms;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(displayName);
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) getProperties().get(name);
	}

	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			all.put(p.getName(), p);
		}
		return all;
	}

	/** The item type of an entry, with its own table. */
	public static class EntryType extends DynamicObjectType {
		private final String table;

		public EntryType(String name, String table) {
			super(name);
			this.table = table;
		}

		public String getTable() {
			return table;
		}
	}
}
