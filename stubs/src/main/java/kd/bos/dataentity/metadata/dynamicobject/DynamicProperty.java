// Stand-in for the host platform's field property (kd.bos): a name and a value class.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final Class<?> propertyType;
	private String fieldType;
	private String column;
	private boolean dbIgnore;
	private Object defaultValue;

	public DynamicProperty(String name, Class<?> propertyType) {
		this.name = name;
		this.propertyType = propertyType;
	}

	@Override
	public String getName() {
		return name;
	}

	public Class<?> getPropertyType() {
		return propertyType;
	}

	/** The type named in the entity definition: string, text, int, long, decimal, boolean, datetime or an entity id. */
	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	/** The table column: "f" + the field key unless the definition names another. */
	public String getColumn() {
		return column == null ? "f" + name : column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	/** The field has no column: it is not saved. */
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	/** The value a new form's data starts with (the field's default in the form's metadata), or null. */
	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
