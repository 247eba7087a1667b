// Stand-in for the host platform's hyperlink click on a list row (kd.bos).
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
	private static final long serialVersionUID = 1L;
	private final ListSelectedRow currentRow;

	public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
		super(source, fieldName, rowIndex);
		this.currentRow = currentRow;
	}

	public ListSelectedRow getCurrentRow() {
		return currentRow;
	}
}
