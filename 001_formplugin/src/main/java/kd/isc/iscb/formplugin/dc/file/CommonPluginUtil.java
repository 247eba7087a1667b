/*
 * Validates the filter entry of a scheme form row by row and stops at the first problem, showing a
 * tip that gives the 1-based row and returning true; false means every row passed.
 */
package kd.isc.iscb.formplugin.dc.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;

/**
 * 方案表单的公共检查
 */
public class CommonPluginUtil {

	/**
	 * 检查过滤条件分录：每行要有过滤字段，除“为空”“不为空”外要有固定值或参数字段，左右括号要配对。
	 * 有问题时提示并返回 true
	 */
	public static boolean checkFilterEntries(IFormView view, IDataModel model) {
		DynamicObjectCollection filters = model.getEntryEntity("filter_entries");
		// Running count of open brackets, which may never drop below zero and must end at zero.
		int depth = 0;
		for (int i = 0; i < filters.size(); i++) {
			DynamicObject f = filters.get(i);
			String compare = str(f.get("filter_compare"));
			if (str(f.get("filter_column")) == null) {
				return tip(view, ResManager.loadKDString("过滤条件第%s行没有过滤字段。", "CommonPluginUtil_0",
						"isc-iscb-platform-formplugin"), i);
			}
			if (compare == null) {
				return tip(view, ResManager.loadKDString("过滤条件第%s行没有比较方式。", "CommonPluginUtil_1",
						"isc-iscb-platform-formplugin"), i);
			}
			if (!"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare) && str(f.get("filter_value_fixed")) == null
					&& str(f.get("filter_value_var")) == null) {
				return tip(view, ResManager.loadKDString("过滤条件第%s行没有填写固定值或参数字段。", "CommonPluginUtil_2",
						"isc-iscb-platform-formplugin"), i);
			}
			// Brackets are counted character by character; for example, rows with left "(" , with
			// nothing, and with right ")" take the depth to 1, 1 and 0.
			depth += count(f.get("filter_left_bracket"), '(') - count(f.get("filter_right_bracket"), ')');
			if (depth < 0) {
				return tip(view, ResManager.loadKDString("过滤条件第%s行的右括号没有对应的左括号。", "CommonPluginUtil_3",
						"isc-iscb-platform-formplugin"), i);
			}
		}
		// Unclosed left brackets can only be detected after the last row, so this message names no
		// row.
		if (depth != 0) {
			view.showTipNotification(ResManager.loadKDString("过滤条件的左右括号不配对。", "CommonPluginUtil_4",
					"isc-iscb-platform-formplugin"));
			return true;
		}
		return false;
	}

	/** 文本，空白时为 null */
	private static String str(Object v) {
		String s = D.s(v);
		// Text that is only whitespace counts as missing.
		return s == null || s.trim().isEmpty() ? null : s;
	}

	private static boolean tip(IFormView view, String msg, int row) {
		// row is zero-based, so the first entry is reported as row 1.
		view.showTipNotification(String.format(msg, row + 1));
		return true;
	}

	private static int count(Object brackets, char c) {
		String s = D.s(brackets);
		int n = 0;
		for (int i = 0; s != null && i < s.length(); i++) {
			if (s.charAt(i) == c) {
				n++;
			}
		}
		return n;
	}
}
