// Stand-in for the host platform's list filter (kd.bos): the QFilters the list rows must meet.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private List<QFilter> qFilters = new ArrayList<>();

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
	}

	public void setFilter(QFilter filter) {
		qFilters.add(filter);
	}
}
