// Stand-in for the host platform's HTML control (kd.bos): the content shown.
package kd.bos.form.control;

public class Html extends Control {
	public void setConent(String content) {
		record("content", content);
	}
}
