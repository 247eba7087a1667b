/*
 * Writes a value returned by a closed selector back into one entry row, using the $row index that
 * the selector returned. setIscVariable is setReturnVariable with its entry, field and key fixed.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.util.dt.D;

/**
 * 选择器返回的值写回分录行：环境变量表达式写入过滤条件的固定值，聚合函数等写入映射行
 */
public class SetFilterUtil {
	private static final String ROW = "$row";

	/** 环境变量表达式（fixed_value_selector 返回的 expression）写入过滤条件（filter_entries）所在行的固定值 */
	public static void setIscVariable(ClosedCallBackEvent evt, IFormView view) {
		setReturnVariable(evt, view, "filter_entries", "filter_value_fixed", "expression");
	}

	/** 选择器返回的 key 的值写入分录 entry 第 $row 行的字段 field */
	public static void setReturnVariable(ClosedCallBackEvent evt, IFormView view, String entry, String field, String key) {
		Object data = evt.getReturnData();
		if (!(data instanceof Map)) {
			return;
		}
		Map<?, ?> map = (Map<?, ?>) data;
		// Returns quietly on non-map data, a missing row index or an absent key. A key that is
		// present with a null value still goes through.
		if (map.get(ROW) == null || !map.containsKey(key)) {
			return;
		}
		DynamicObject row = view.getModel().getEntryRowEntity(entry, D.i(map.get(ROW)));
		// An index with no row leaves the model untouched. Otherwise the whole entry is refreshed
		// on screen.
		if (row != null) {
			row.set(field, D.s(map.get(key)));
			view.updateView(entry);
		}
	}
}
