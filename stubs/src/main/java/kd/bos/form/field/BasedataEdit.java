// Stand-in for the host platform's reference field editor (kd.bos): showing the referenced row, and
// the listeners told before its selector (the list of the referenced entity) is shown.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public class BasedataEdit extends FieldEdit {
	private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();
	private final List<BeforeF7SelectListener> f7SelectListeners = new ArrayList<>();

	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
		viewDetailListeners.add(listener);
	}

	public List<Consumer<BeforeF7ViewDetailEvent>> getViewDetailListeners() {
		return viewDetailListeners;
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7SelectListeners.add(listener);
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return f7SelectListeners;
	}

	private final List<kd.bos.form.field.events.AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

	public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
		afterF7SelectListeners.add(listener);
	}

	public List<kd.bos.form.field.events.AfterF7SelectListener> getAfterF7SelectListeners() {
		return afterF7SelectListeners;
	}
}
