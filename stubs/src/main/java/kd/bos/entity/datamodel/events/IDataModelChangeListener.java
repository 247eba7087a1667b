// Stand-in for the host platform's listener of data model changes (kd.bos): a plug-in that implements
// it is told of changed values and of rows added to or deleted from an entry.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
	void propertyChanged(PropertyChangedArgs e);

	default void afterAddRow(AfterAddRowEventArgs e) {
	}

	default void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}
}
