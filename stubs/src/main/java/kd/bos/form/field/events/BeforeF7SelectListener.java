// Stand-in for the host platform's listener before a reference field shows its selector (kd.bos).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent evt);
}
