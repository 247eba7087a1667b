/*
 * Copies the code of the first selected list row into a plain field after a selection list closes.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * 文本字段当作选择字段（F7）用：选择列表返回后，字段填所选行的编码
 */
public class ArtificialF7Util {

	/** 字段填所选第一行的编码；没有选择（取消）时不变 */
	public static void setValue(IFormView view, ListSelectedRowCollection rows, String field) {
		if (rows == null || rows.isEmpty()) {
			return;
		}
		// Only row 0 is used when several rows come back, and updateView refreshes the field on
		// screen.
		view.getModel().setValue(field, rows.get(0).getNumber());
		view.updateView(field);
	}
}
