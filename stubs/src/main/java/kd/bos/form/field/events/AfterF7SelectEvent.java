// Stand-in for the host platform's event after rows were picked in a reference field's selector (kd.bos):
// the field editor, the entry row it is in and the rows picked.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int currentRowIndex;
	private final ListSelectedRowCollection rows;

	public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection rows) {
		super(source);
		this.currentRowIndex = currentRowIndex;
		this.rows = rows;
	}

	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return rows;
	}
}
