// Stand-in for the host platform's list of picked rows of a selector (kd.bos).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
	private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
	private final List<F7SelectedListRemoveAllListener> removeAllListeners = new ArrayList<>();

	public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
		removeListeners.add(listener);
	}

	public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener listener) {
		removeAllListeners.add(listener);
	}

	public List<F7SelectedListRemoveListener> getRemoveListeners() {
		return removeListeners;
	}

	public List<F7SelectedListRemoveAllListener> getRemoveAllListeners() {
		return removeAllListeners;
	}
}
