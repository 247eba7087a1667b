// Stand-in for the host platform's entry rows (kd.bos): a list of DynamicObject.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType type;
	private final DynamicObject parent;

	public DynamicObjectCollection() {
		this(null, null);
	}

	public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		row.setParent(parent);
		add(row);
		return row;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject getRootEntity() {
		DynamicObject root = parent;
		while (root != null && root.getParent() != null) {
			root = (DynamicObject) root.getParent();
		}
		return root;
	}

	public int getRowCount() {
		return size();
	}
}
