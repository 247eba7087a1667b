// Stand-in for the host platform's root control of a form's layout (kd.bos): its items.
package kd.bos.form.container;

public class FormRoot extends Container {
}
