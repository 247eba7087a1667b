/*
 * Helpers for node configuration forms that read the form's custom parameters: loading the service
 * flow named by the flow parameter, narrowing a combo box to the one value passed in, and
 * formatting the type a flow variable shows.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 流程节点配置界面的公共方法
 */
public class EditorUtil {
	/**
	 * 参数 flow 指定的服务流程
	 */
	public static DynamicObject getFlow(AbstractFormPlugin form) {
		Object flow = form.getView().getFormShowParameter().getCustomParam("flow");
		return BusinessDataServiceHelper.loadSingle(D.l(flow), "isc_service_flow");
	}

	/**
	 * 查看时，下拉框只有参数中的一项
	 */
	public static void setInstCombo(AbstractFormPlugin form, String comboKey, String paramKey) {
		String value = D.s(form.getView().getFormShowParameter().getCustomParam(paramKey));
		// When the parameter is absent, the combo keeps the items it was configured with.
		if (value != null) {
			ComboEdit combo = form.getView().getControl(comboKey);
			combo.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(value), value)));
		}
	}

	/**
	 * 流程变量显示的类型：类别为 list 时是元素类型的列表 List<类型>，其它类别显示类型本身
	 */
	public static String getDynamicType(String category, String type) {
		// For example, category list with type String gives List<String> and with no type gives
		// List<Object>; any other category returns type unchanged, even when it is null.
		return "list".equals(category) ? "List<" + (type == null ? "Object" : type) + ">" : type;
	}
}
