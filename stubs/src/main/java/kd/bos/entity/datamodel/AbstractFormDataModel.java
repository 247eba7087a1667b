// Stand-in for the host platform's form data model (kd.bos): one DynamicObject of the form's
// entity type; setValue converts the value to the field's type and tells the listener before and
// after a change.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
	/** Who hears of a changed value: the view, which hands it to the plug-ins. */
	public interface ChangeListener {
		void propertyChanged(PropertyChangedArgs args);

		/** Before the value changes: a listener that throws keeps the old value. */
		default void beforePropertyChanged(PropertyChangedArgs args) {
		}
	}

	private MainEntityType type;
	private DynamicObject dataEntity;
	private ChangeListener listener;
	private boolean initializing;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private String currentEntry;

	protected AbstractFormDataModel(MainEntityType type) {
		this.type = type;
		this.dataEntity = new DynamicObject(type);
		for (IDataEntityProperty p : type == null ? new java.util.ArrayList<IDataEntityProperty>() : type.getProperties()) {
			// the fields' defaults of the form's metadata
			if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
				dataEntity.set(p.getName(), convert(p, String.valueOf(((DynamicProperty) p).getDefaultValue())));
			}
		}
	}

	public void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	public void setDataEntity(DynamicObject dataEntity) {
		if (dataEntity != null && dataEntity.getDataEntityType() != type && dataEntity.getDataEntityType() != null
				&& dataEntity.getDataEntityType().getName().equals(type.getName())) {
			// a row of the form's entity held in the type a plug-in gave the model (getEntityType)
			DynamicObject row = new DynamicObject(type);
			row.getValues().putAll(dataEntity.getValues());
			dataEntity = row;
		}
		this.dataEntity = dataEntity;
	}

	/** The type a plug-in gave the model (getEntityType): a copy of the form's with properties of its own. */
	public void setDataEntityType(MainEntityType type) {
		this.type = type;
		setDataEntity(dataEntity);
	}

	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
		currentEntry = entryKey;
	}

	/** The entry whose row the user clicked last (or whose toolbar the user used), which entry operations act on. */
	public String getCurrentEntryKey() {
		return currentEntry;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * includeEntry is ignored in this stub: the one object, entry rows and all, comes back either
	 * way.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public Object getValue(String key) {
		// a field of an entry: of the entry's current row
		String entry = entryOf(key);
		return entry != null ? getValue(key, getEntryCurrentRowIndex(entry)) : dataEntity.get(key);
	}

	@Override
	public Object getValue(String key, int row) {
		DynamicObject r = rowOf(key, row);
		return r == null ? null : r.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOf(key);
		if (entry != null) {
			// a field of an entry: in the entry's current row
			setValue(key, value, getEntryCurrentRowIndex(entry));
			return;
		}
		change(dataEntity, key, value, 0);
	}

	private String entryOf(String key) {
		for (IDataEntityProperty p : type == null || type.getProperties().containsKey(key) ? new java.util.ArrayList<IDataEntityProperty>() : type.getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().containsKey(key)) {
				return p.getName();
			}
		}
		return null;
	}

	@Override
	public void setValue(String key, Object value, int row) {
		DynamicObject r = rowOf(key, row);
		if (r == null) {
			throw new IllegalArgumentException("no row " + row + " holds field " + key);
		}
		change(r, key, value, row);
	}

	private void change(DynamicObject target, String key, Object value, int row) {
		IDataEntityProperty p = propertyOf(target.getDataEntityType(), key);
		// a multi-type reference (ItemClassProp) refers to a row of the entity its type field names
		Object newValue = p instanceof ItemClassProp && value != null && !(value instanceof DynamicObject) && !"".equals(value)
				&& !"0".equals(value.toString())
						? BusinessDataServiceHelper.loadSingle(value, target.getString(((ItemClassProp) p).getTypePropName()))
						: convert(p, value);
		Object old = target.get(key);
		if (!initializing && !Objects.equals(old, newValue) && listener != null) {
			listener.beforePropertyChanged(new PropertyChangedArgs(p == null ? new DynamicProperty(key, Object.class) : p,
					new ChangeData[] { new ChangeData(target, row, old, newValue) }));
		}
		target.set(key, newValue);
		if (p instanceof BasedataProp) {
			// the host's pseudo-property <field>_id: the id of the referenced row, 0 when empty
			target.set(key + "_id", newValue == null ? 0L : ((DynamicObject) newValue).getPkValue());
		}
		if (!initializing && !Objects.equals(old, newValue)) {
			if (listener != null) {
				listener.propertyChanged(new PropertyChangedArgs(p == null ? new DynamicProperty(key, Object.class) : p,
						new ChangeData[] { new ChangeData(target, row, old, newValue) }));
			}
		}
	}

	private static IDataEntityProperty propertyOf(DynamicObjectType t, String key) {
		return t == null ? null : t.getProperties().get(key);
	}

	private static Object convert(IDataEntityProperty p, Object value) {
		if (p instanceof BasedataProp) {
			if (value == null || value instanceof DynamicObject) {
				return value;
			}
			if ("".equals(value) || "0".equals(value.toString())) {
				return null;
			}
			return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) p).getBaseEntityId());
		}
		if (value instanceof Number && p instanceof DynamicProperty && ((DynamicProperty) p).getPropertyType() == String.class) {
			// a number set into a text field is its text
			return value.toString();
		}
		if (!(p instanceof DynamicProperty) || !(value instanceof String)) {
			return value;
		}
		String s = (String) value;
		Class<?> c = ((DynamicProperty) p).getPropertyType();
		if (c == String.class || c == Object.class) {
			return s;
		}
		if (s.isEmpty()) {
			return c == Boolean.class ? Boolean.FALSE : null;
		}
		if (c == Boolean.class) {
			return Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
		} else if (c == Integer.class) {
			return Integer.valueOf(s);
		} else if (c == Long.class) {
			return Long.valueOf(s);
		} else if (c == BigDecimal.class) {
			return new BigDecimal(s);
		} else {
			return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
		}
	}

	private DynamicObject rowOf(String key, int row) {
		DynamicObjectCollection rows = null;
		if (type != null) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().containsKey(key)) {
					rows = dataEntity.getDynamicObjectCollection(p.getName());
				}
			}
		}
		if (rows == null) {
			for (Object v : dataEntity.getValues().values()) {
				if (v instanceof DynamicObjectCollection && row < ((DynamicObjectCollection) v).size()
						&& (rows == null || ((DynamicObjectCollection) v).get(row).getValues().containsKey(key))) {
					rows = (DynamicObjectCollection) v;
				}
			}
		}
		return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row < 0 || row >= rows.size() ? null : rows.get(row);
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		return row == null ? 0 : row;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
	}

	/**
	 * Does nothing in this stub, so no changed state is kept; the host's model records whether its
	 * data changed.
	 */
	@Override
	public void setDataChanged(boolean changed) {
	}

	/**
	 * Does nothing in this stub: there is no page cache, and the model lives only in this object.
	 */
	@Override
	public void updateCache() {
	}

	/**
	 * Does nothing in this stub, like updateCache: the rows are not written to any cache.
	 */
	@Override
	public void updateEntryCache(DynamicObjectCollection rows) {
	}

	/** Rows added at the end of an entry, with the values of the fields of the batch. */
	public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		for (Object[] row : values.getRows()) {
			DynamicObject added = rows.addNew();
			added.set("seq", rows.size());
			for (int i = 0; i < values.getFields().size() && i < row.length; i++) {
				added.set(values.getFields().get(i), row[i]);
			}
		}
	}

	public void beginInit() {
		initializing = true;
	}

	public void endInit() {
		initializing = false;
	}
}
