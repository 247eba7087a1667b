// Stand-in for the host platform's text property (kd.bos): a field whose values are text, such as a
// primary key of text.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty implements ISimpleProperty {
	public VarcharProp(String name) {
		super(name, String.class);
	}
}
