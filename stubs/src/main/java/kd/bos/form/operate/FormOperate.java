// Stand-in for the host platform's form operation (kd.bos): the list's focused row.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;

public class FormOperate extends AbstractOperate {
	private ListSelectedRow listFocusRow;

	public ListSelectedRow getListFocusRow() {
		return listFocusRow;
	}

	public void setListFocusRow(ListSelectedRow listFocusRow) {
		this.listFocusRow = listFocusRow;
	}
}
