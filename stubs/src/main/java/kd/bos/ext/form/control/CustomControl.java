// Stand-in for the host platform's custom (script) control (kd.bos): the data sent to it.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
	public void setData(Map<String, Object> data) {
		record("data", data);
	}
}
