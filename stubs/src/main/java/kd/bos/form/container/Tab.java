// Stand-in for the host platform's tab control (kd.bos): the active page and its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
	private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	public List<TabSelectListener> getTabSelectListeners() {
		return tabSelectListeners;
	}

	public void activeTab(String key) {
		record("active", key);
	}

	public String getCurrentTab() {
		return (String) getState().get("active");
	}
}
