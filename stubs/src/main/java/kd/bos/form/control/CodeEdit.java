// Stand-in for the host platform's code editor (kd.bos): its text.
package kd.bos.form.control;

public class CodeEdit extends Control {
	public String getText() {
		return (String) getState().get("text");
	}

	public void setText(String text) {
		record("text", text);
	}

	public String getSelectionText() {
		return getText();
	}
}
