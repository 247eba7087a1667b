// Stand-in for the host platform's integer property (kd.bos): a field whose values are longs, such as
// the primary key id of an entity's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty implements ISimpleProperty {
	public LongProp(String name) {
		super(name, Long.class);
	}
}
