// Stand-in for the host platform's rich text editor (kd.bos): the text the user sees and edits
// (runner: text <key> <value>).
package kd.bos.form.control;

public class RichTextEditor extends Control {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		record("text", text);
	}
}
