// Stand-in for the host platform's listener told after rows were picked in a reference field's selector (kd.bos).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
	void afterF7Select(AfterF7SelectEvent evt);
}
