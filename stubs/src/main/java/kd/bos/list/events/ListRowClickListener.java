// Stand-in for the host platform's list row listener (kd.bos).
package kd.bos.list.events;


public interface ListRowClickListener {
	void listRowClick(ListRowClickEvent evt);
}
