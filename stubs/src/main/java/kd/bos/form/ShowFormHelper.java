// Stand-in for the host platform's helper that builds show parameters (kd.bos).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId("bos_listf7");
		p.setBillFormId(entity);
		p.setLookUp(true);
		p.setMultiSelect(multiSelect);
		p.getOpenStyle().setShowType(ShowType.Modal);
		return p;
	}
}
