// Stand-in for the host platform's event of a filter panel's initialisation (kd.bos): its source is
// the panel; the lists of columns are the panel's, a listener may change them.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class FilterContainerInitEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<String> commonFilterColumns;
	private final List<String> schemeFilterColumns;

	public FilterContainerInitEvent(Object source, List<String> commonFilterColumns, List<String> schemeFilterColumns) {
		super(source);
		this.commonFilterColumns = commonFilterColumns;
		this.schemeFilterColumns = schemeFilterColumns;
	}

	public List<String> getCommonFilterColumns() {
		return commonFilterColumns;
	}

	public List<String> getSchemeFilterColumns() {
		return schemeFilterColumns;
	}
}
