// Stand-in for the host platform's entity metadata (kd.bos): read from entities/<id>.json
// in src/main/resources: its table, fields (type or referenced entity), entries and controls, the types
// of its operations whose type is not their key ("operations") and its operation service plug-ins ("opPlugins").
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
import kd.bos.entity.property.ItemClassProp;

public class MainEntityType extends DynamicObjectType {
	private final String table;
	private final String displayName;
	private final Map<String, String> controls = new LinkedHashMap<>();
	/** List controls of the form: control key -> the bill entity whose rows they show. */
	private final Map<String, String> listForms = new LinkedHashMap<>();
	/** The types of the form's operations whose type is not their key ("operations": {key: type}). */
	private final Map<String, String> operations = new LinkedHashMap<>();
	/** The classes of the operation service plug-ins of the entity ("opPlugins"). */
	private final java.util.List<String> opPlugins = new java.util.ArrayList<>();
	/** The definitions of the controls given as objects: control key -> definition. */
	private final Map<String, JSONObject> controlDefs = new LinkedHashMap<>();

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
		if (def.getJSONObject("operations") != null) {
			for (String key : def.getJSONObject("operations").keySet()) {
				operations.put(key, def.getJSONObject("operations").getString(key));
			}
		}
		if (def.getJSONArray("opPlugins") != null) {
			opPlugins.addAll(def.getJSONArray("opPlugins").toJavaList(String.class));
		}
		JSONObject c = def.getJSONObject("controls");
		if (c != null) {
			for (String key : c.keySet()) {
				// a control is "Type", or {"type": "BillList", "billFormId": "entity"} for a list of an entity's rows
				JSONObject o = c.get(key) instanceof JSONObject ? c.getJSONObject(key) : null;
				controls.put(key, o == null ? c.getString(key) : o.getString("type"));
				if (o != null) {
					controlDefs.put(key, o);
				}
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
		opPlugins.addAll(other.opPlugins);
		operations.putAll(other.operations);
		controlDefs.putAll(other.controlDefs);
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
			// {"type": "ref", "typeField": "res_category"}: a reference to the entity the type field names
			DynamicProperty p = o != null && o.getString("typeField") != null ? new ItemClassProp(key, o.getString("typeField"))
					: c == null ? new BasedataProp(key, t) : items != null ? comboProp(key, items) : new DynamicProperty(key, c);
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

	/** The primary key: id, a long (the host's object types have their entity id as key, text). */
	public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
		return "bos_objecttype".equals(getName()) ? new kd.bos.entity.property.VarcharProp("id") : new kd.bos.entity.property.LongProp("id");
	}

	public String getControlType(String key) {
		return controls.get(key);
	}

	/** The keys of the form's controls of a type. */
	public java.util.List<String> getControlKeys(String controlType) {
		java.util.List<String> keys = new java.util.ArrayList<>();
		for (Map.Entry<String, String> c : controls.entrySet()) {
			if (controlType.equals(c.getValue())) {
				keys.add(c.getKey());
			}
		}
		return keys;
	}

	/** The definition of a control given as an object, such as a list's filter panel; else null. */
	public JSONObject getControlDef(String key) {
		return controlDefs.get(key);
	}

	public Map<String, String> getListForms() {
		return listForms;
	}

	/** The type of an operation of the form: the one its definition names, else its key (newentry, deleteentry, ...). */
	public String getOperationType(String operateKey) {
		return operations.getOrDefault(operateKey, operateKey);
	}

	/** The classes of the entity's operation service plug-ins. */
	public java.util.List<String> getOpPlugins() {
		return opPlugins;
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
