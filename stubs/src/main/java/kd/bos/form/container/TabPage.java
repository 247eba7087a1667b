// Stand-in for the host platform's tab page (kd.bos).
package kd.bos.form.container;

public class TabPage extends Container {
}
