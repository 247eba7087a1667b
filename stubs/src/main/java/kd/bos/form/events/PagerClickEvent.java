// Stand-in for the host platform's page change of a list (kd.bos): the list has turned to the
// page the user clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public PagerClickEvent(Object source) {
		super(source);
	}

	/** The rows a page of the list shows. */
	public int getPageRows() {
		return ((kd.bos.list.BillList) getSource()).getPageRow();
	}
}
