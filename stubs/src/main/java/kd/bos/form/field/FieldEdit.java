// Stand-in for the host platform's field editor (kd.bos).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	public String getFieldKey() {
		return key;
	}

	/** The field must be filled in: the user sees it marked. */
	public void setMustInput(boolean mustInput) {
		record("mustInput", mustInput);
	}
}
