// Stand-in for the host platform's event asking plug-ins for a control of a form (kd.bos): the source
// is the view; a plug-in may give the control of a key the form's metadata lacks.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String key;
	private Control control;

	public OnGetControlArgs(Object source, String key) {
		super(source);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}
}
