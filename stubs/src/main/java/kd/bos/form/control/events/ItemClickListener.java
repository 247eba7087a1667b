// Stand-in for the host platform's toolbar item listener (kd.bos).
package kd.bos.form.control.events;

public interface ItemClickListener {
	void itemClick(ItemClickEvent evt);
}
