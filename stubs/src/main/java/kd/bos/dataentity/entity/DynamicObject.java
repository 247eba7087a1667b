// Stand-in for the host platform's data object (kd.bos): field values on a map.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private DynamicObject parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObject() {
		this(null);
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name) || (type != null && type.getProperties().containsKey(name));
	}

	/** A field's value; "ref.field" reads a field of the row a reference holds, as list rows have it. */
	public Object get(String name) {
		// A name that is neither set on the row nor a property of its type gives null here, where
		// the host platform's DynamicObject throws for a property its type does not have.
		Object v = values.get(name);
		int dot = name.indexOf('.');
		if (v == null && dot > 0 && !containsProperty(name)) {
			Object ref = get(name.substring(0, dot));
			String rest = name.substring(dot + 1);
			// a text read in a locale ("name.zh_CN") is the text: the texts here have one language
			return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : ref instanceof String && rest.matches("[a-z]{2}_[A-Z]{2}") ? ref : null;
		}
		if (v == null && type != null) {
			IDataEntityProperty p = type.getProperties().get(name);
			if (p instanceof EntryProp) {
				DynamicObjectCollection c = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
				values.put(name, c);
				return c;
			}
			if (p == null && name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
				// the pseudo-property <reference>_id: the id of the row the reference holds (set without it), 0 when empty
				Object ref = values.get(name.substring(0, name.length() - 3));
				return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : (Object) 0L;
			}
		}
		return v;
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	public void set(String name, Object value) {
		if ((value instanceof DynamicObject || value == null && values.get(name) instanceof DynamicObject) && type != null
				&& type.getProperties().get(name) instanceof kd.bos.entity.property.BasedataProp) {
			// setting a reference sets or clears its id with it
			values.put(name + "_id", value == null ? (Object) 0L : ((DynamicObject) value).getPkValue());
		}
		// Any name is stored here, even one the type lacks; the host platform throws when the
		// property is not in the type.
		values.put(name, value);
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || "".equals(v)) {
			return 0L;
		}
		return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObject getDynamicObject(IDataEntityProperty property) {
		return getDynamicObject(property.getName());
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		if (v == null) {
			DynamicObjectCollection c = new DynamicObjectCollection(null, this);
			values.put(name, c);
			return c;
		}
		return (DynamicObjectCollection) v;
	}

	public Object getPkValue() {
		// Reads the value stored under "id"; the host platform reads the property its type marks
		// as primary key.
		return values.get("id");
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
