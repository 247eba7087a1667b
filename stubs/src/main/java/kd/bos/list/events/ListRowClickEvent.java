// Stand-in for the host platform's list row click (kd.bos).
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final ListSelectedRow currentListSelectedRow;
	private final ListSelectedRowCollection listSelectedRowCollection;

	public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow, ListSelectedRowCollection listSelectedRowCollection) {
		super(source);
		this.currentListSelectedRow = currentListSelectedRow;
		this.listSelectedRowCollection = listSelectedRowCollection;
	}

	public ListSelectedRow getCurrentListSelectedRow() {
		return currentListSelectedRow;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}
}
