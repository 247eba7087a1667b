// Stand-in for the host platform's event after rows are added to an entry (kd.bos).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final EntryProp entryProp;

	public AfterAddRowEventArgs(Object source, EntryProp entryProp) {
		super(source);
		this.entryProp = entryProp;
	}

	public EntryProp getEntryProp() {
		return entryProp;
	}
}
