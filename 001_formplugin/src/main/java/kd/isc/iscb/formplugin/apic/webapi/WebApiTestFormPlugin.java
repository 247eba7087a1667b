/*
 * Lets a user call a saved WebAPI with hand-written JSON for body, headers and query, then shows
 * the response. The WebAPI is preselected from the opener's custom parameter at bind time. The
 * test operation reloads it by id, invokes it and writes the result as text.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * WebAPI 测试（isc_webapi_test，参数 webapi 为 WebAPI 的 id）：请求体（body）、请求头（head）、URL 参数（query）以 JSON 填写，
 * 测试（test）在其数据源的连接上调用该 WebAPI，结果（result）显示响应，出错时显示错误
 */
public class WebApiTestFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Preselects the WebAPI passed by the opener.
		getModel().setValue("webapi", getView().getFormShowParameter().getCustomParam("webapi"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("test".equals(args.getOperateKey())) {
			// Cleared first so that a failed call never leaves the previous response on screen.
			getModel().setValue("result", null);
			try {
				DynamicObject api = BusinessDataServiceHelper.loadSingle(getModel().getValue("webapi_id"), "isc_apic_webapi");
				if (api == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择要测试的WebAPI。", "WebApiTestFormPlugin_1", "isc-iscb-platform-formplugin"));
					return;
				}
				// Each of the three parts is null when its field is blank or only whitespace.
				Object result = new WebApi(api).invoke(getParams("body"), getParams("head"), getParams("query"));
				// String responses are shown as they are; any other result is pretty-printed as
				// JSON.
				getModel().setValue("result", result instanceof String ? result : Json.toString(result, true));
				getView().showSuccessNotification(ResManager.loadKDString("测试完成。", "WebApiTestFormPlugin_0", "isc-iscb-platform-formplugin"));
			} catch (Throwable e) {
				// Catching Throwable turns any failure, including unparseable JSON in the three
				// fields, into an error message on the view.
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	private Map<String, Object> getParams(String field) {
		String text = D.s(getModel().getValue(field));
		return text == null || text.trim().isEmpty() ? null : Util.getDataMap(text);
	}
}
