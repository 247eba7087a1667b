// Stand-in for the host platform's field editor (kd.bos).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	public String getFieldKey() {
		return key;
	}
}
