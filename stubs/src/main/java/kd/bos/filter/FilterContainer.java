// Stand-in for the host platform's filter panel of a list (kd.bos): the common filter columns (the
// row of quick filters on top of the list) and the scheme filter columns, from the list definition's
// control `filtercontainerap` ({"type": "kd.bos.filter.FilterContainer", "common": [...], "scheme": [...]}), as
// they are after the plug-ins initialised the panel (filterContainerInit).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Control {
	private final List<FilterContainerInitListener> initListeners = new ArrayList<>();

	public void addFilterContainerInitListener(FilterContainerInitListener listener) {
		initListeners.add(listener);
	}

	public List<FilterContainerInitListener> getFilterContainerInitListeners() {
		return initListeners;
	}

	/** The columns the user sees in the panel. */
	public void showColumns(List<String> common, List<String> scheme) {
		record("common", new ArrayList<>(common));
		record("scheme", new ArrayList<>(scheme));
	}
}
