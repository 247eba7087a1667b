package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;

/**
 * 节点中脚本文本（如等待-重试脚本）的编辑窗口与回写
 */
public class ScriptTextUtil {

	/** 在脚本编辑器中编辑等待-重试脚本，关闭时以 callbackId 回调 */
	public static void openRetryScriptForm(Object script, AbstractFormPlugin form, String field, String callbackId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("script", script);
		params.put("field", field);
		params.put("env", "sf_retry_script");
		FormOpener.showForm(form, ScriptCommonUtil.getEditor(),
				ResManager.loadKDString("等待-重试脚本", "ScriptTextUtil_0", "isc-iscb-platform-formplugin"), params, callbackId);
	}

	/** 脚本编辑器返回的脚本写回字段 */
	public static void retryScriptFormCallBack(ClosedCallBackEvent evt, AbstractFormPlugin form, IDataModel model, String field) {
		Map<?, ?> data = (Map<?, ?>) evt.getReturnData();
		if (data != null) {
			model.setValue(field, data.get("script"));
			form.getView().updateView(field);
		}
	}
}
