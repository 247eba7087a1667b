// Stand-in for the host platform's field property (kd.bos): a field of an entity type, with its
// caption; a plug-in may register one on a copy of a form's type (see MainEntityType.clone).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
	private LocaleString displayName;

	public FieldProp(String name, Class<?> propertyType) {
		super(name, propertyType, null);
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}
}
