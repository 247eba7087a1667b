// Stand-in for the host platform's list view (kd.bos).
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
	/** The filters the user set in the list's filter panel. */
	ControlFilters getControlFilters();
}
