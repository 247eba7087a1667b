// Stand-in for the host platform's removal from a selected list (kd.bos).
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object param;

	public F7SelectedListRemoveEvent(Object source, Object param) {
		super(source);
		this.param = param;
	}

	public Object getParam() {
		return param;
	}
}
