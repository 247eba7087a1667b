/*
 * Validation helpers for entry rows that list dependent functions. One scans an entry for repeated
 * field values and reports the first clash it meets. The other reacts to a property change by
 * warning when a function or its code is cleared. Both report through the view's tip notification.
 * Only the duplicate check returns a result, which a caller can use to stop an operation.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;

/**
 * 分录中的依赖函数、参数字段：不允许重复，依赖函数与其编码不允许为空
 */
public class CustomFunctionUtil {

	/** 分录中字段的值（引用为其 id）有重复时提示并返回 true */
	public static boolean isEntryDuplicate(String entry, String field, IDataModel model, IFormView view) {
		return isEntryDuplicate(entry, field, model, view, null);
	}

	/** 同上，提示 msg（为空时提示重复的行） */
	public static boolean isEntryDuplicate(String entry, String field, IDataModel model, IFormView view, String msg) {
		DynamicObjectCollection rows = model.getEntryEntity(entry);
		Map<String, Integer> seen = new HashMap<String, Integer>();
		for (int i = 0; i < rows.size(); i++) {
			Object value = rows.get(i).get(field);
			// Reference fields compare by primary key and other fields by the value itself. A row
			// whose key D.s turns into null is skipped and never counts as a duplicate.
			String key = D.s(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			if (key == null) {
				continue;
			}
			// put returns the earlier row index stored for the same key. E.g. the same value at
			// 0-based rows 1 and 4 gives first=1 and i=4, reported as rows 2 and 5. The scan stops
			// at this first clash.
			Integer first = seen.put(key, i);
			if (first != null) {
				view.showTipNotification(msg != null ? msg : String.format(ResManager.loadKDString(
						"第%1$s行与第%2$s行的“%3$s”重复，请修改！", "CustomFunctionUtil_0", "isc-iscb-platform-formplugin"),
						first + 1, i + 1, key));
				return true;
			}
		}
		return false;
	}

	/** 依赖函数或其编码被清空时提示；依赖函数清空时同时清空其编码与说明 */
	public static void checkFunctionNoNull(PropertyChangedArgs e, IFormView view) {
		for (ChangeData change : e.getChangeSet()) {
			// Only changes whose new value D.s turns into null are handled, and any other change
			// is left alone.
			if (D.s(change.getNewValue()) != null) {
				continue;
			}
			String name = e.getProperty().getName();
			if ("custom_function".equals(name)) {
				// Clearing the function also clears its code and description on the same row, so
				// no stale code stays behind.
				change.getDataEntity().set("function_number", null);
				change.getDataEntity().set("function_description", null);
				view.showTipNotification(String.format(ResManager.loadKDString("第%s行的依赖函数不能为空。", "CustomFunctionUtil_1",
						"isc-iscb-platform-formplugin"), change.getRowIndex() + 1));
			} else if ("function_number".equals(name)) {
				view.showTipNotification(String.format(ResManager.loadKDString("第%s行的函数编码不能为空。", "CustomFunctionUtil_2",
						"isc-iscb-platform-formplugin"), change.getRowIndex() + 1));
			}
		}
	}
}
