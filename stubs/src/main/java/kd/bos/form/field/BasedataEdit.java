// Stand-in for the host platform's reference field editor (kd.bos): showing the referenced row.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public class BasedataEdit extends FieldEdit {
	private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
		viewDetailListeners.add(listener);
	}

	public List<Consumer<BeforeF7ViewDetailEvent>> getViewDetailListeners() {
		return viewDetailListeners;
	}
}
