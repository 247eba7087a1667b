// Stand-in for the host platform's entry cell listener (kd.bos).
package kd.bos.form.control.events;


public interface CellClickListener {
	void cellClick(CellClickEvent evt);
	void cellDoubleClick(CellClickEvent evt);
}
