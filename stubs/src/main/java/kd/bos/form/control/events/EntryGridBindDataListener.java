// Stand-in for the host platform's listener of an entry grid binding its rows (kd.bos): told each time
// the grid shows its rows again; empty unless a plug-in overrides it.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
	default void entryGridBindData(EntryGridBindDataEvent e) {
	}
}
