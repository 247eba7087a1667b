/*
 * Opens the shared script editor for a form field, passing the current script, the field key and
 * an env value that tells retry scripts from digest scripts. The two open methods differ only in
 * env and caption, and retryScriptFormCallBack writes the returned script back for either kind.
 */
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
 * 脚本文本（如节点的等待-重试脚本、WebAPI 的摘要脚本）的编辑窗口与回写
 */
public class ScriptTextUtil {

	/** 在脚本编辑器中编辑等待-重试脚本，关闭时以 callbackId 回调 */
	public static void openRetryScriptForm(Object script, AbstractFormPlugin form, String field, String callbackId) {
		openScriptForm(script, form, field, "sf_retry_script",
				ResManager.loadKDString("等待-重试脚本", "ScriptTextUtil_0", "isc-iscb-platform-formplugin"), callbackId);
	}

	/** 在脚本编辑器中编辑 WebAPI 的入参、出参摘要脚本（由请求参数或响应得到日志中的摘要），关闭时以 callbackId 回调 */
	public static void openDigestScriptForm(Object script, AbstractFormPlugin form, String field, String callbackId) {
		openScriptForm(script, form, field, "webapi_digest_script",
				ResManager.loadKDString("摘要脚本", "ScriptTextUtil_1", "isc-iscb-platform-formplugin"), callbackId);
	}

	private static void openScriptForm(Object script, AbstractFormPlugin form, String field, String env, String caption, String callbackId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("script", script);
		params.put("field", field);
		params.put("env", env);
		FormOpener.showForm(form, ScriptCommonUtil.getEditor(), caption, params, callbackId);
	}

	/** 脚本编辑器返回的脚本写回字段 */
	public static void retryScriptFormCallBack(ClosedCallBackEvent evt, AbstractFormPlugin form, IDataModel model, String field) {
		// Null return data leaves the field unchanged; otherwise the script entry is set on the
		// model, and only that field is refreshed on the view.
		Map<?, ?> data = (Map<?, ?>) evt.getReturnData();
		if (data != null) {
			model.setValue(field, data.get("script"));
			form.getView().updateView(field);
		}
	}
}
