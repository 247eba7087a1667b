// Stand-in for the host platform's entry row click (kd.bos).
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int row;

	public RowClickEvent(Object source, int row) {
		super(source);
		this.row = row;
	}

	public int getRow() {
		return row;
	}
}
