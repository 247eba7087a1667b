// Stand-in for the host platform's Markdown control (kd.bos): the markdown text it shows.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
	public void setText(String text) {
		record("text", text);
	}
}
