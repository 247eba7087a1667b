// Stand-in for the host platform's parameters of a list to show (kd.bos).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private boolean lookUp;
	private boolean multiSelect = true;
	private Object[] selectedRows;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public Object[] getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(Object[] selectedRows) {
		this.selectedRows = selectedRows;
	}

	/** The row to be selected when the list opens (none: null). */
	public void setSelectedRow(Object pk) {
		this.selectedRows = pk == null ? null : new Object[] { pk };
	}

	/**
	 * This and the next four setters ignore their argument in this stub, while on the platform
	 * they set how the opened list is shown.
	 */
	public void setShowTitle(boolean showTitle) {
	}

	public void setShowFilter(boolean showFilter) {
	}

	public void setShowQuickFilter(boolean showQuickFilter) {
	}

	public void setHasRight(boolean hasRight) {
	}

	public void setF7Style(int style) {
	}
}
