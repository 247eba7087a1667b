// Stand-in for the host platform's selected-list removal listener (kd.bos).
package kd.bos.list.events;


public interface F7SelectedListRemoveListener {
	void RemoveClick(F7SelectedListRemoveEvent event);
}
