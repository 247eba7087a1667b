// Stand-in for the host platform's text field editor (kd.bos).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
