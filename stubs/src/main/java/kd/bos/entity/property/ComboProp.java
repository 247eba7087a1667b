// Stand-in for the host platform's combo field property (kd.bos): a text field with the items of
// its definition ({"type": "string", "items": {"value": "caption", ...}}).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
	private final List<ValueMapItem> comboItems = new ArrayList<>();

	public ComboProp(String name) {
		super(name, String.class);
	}

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}
}
