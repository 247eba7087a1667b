// Stand-in for the host platform's tab selection (kd.bos).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String tabKey;

	public TabSelectEvent(Object source, String tabKey) {
		super(source);
		this.tabKey = tabKey;
	}

	public String getTabKey() {
		return tabKey;
	}
}
