// Stand-in for the host platform's selected-list clearing listener (kd.bos).
package kd.bos.list.events;


public interface F7SelectedListRemoveAllListener {
	void RemoveAllClick(F7SelectedListRemoveEvent event);
}
