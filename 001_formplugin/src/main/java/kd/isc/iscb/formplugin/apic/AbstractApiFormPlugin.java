/*
 * Handles four operations on a saved API form after the platform has run them: test, export to
 * XML, export to PDF and show the call log. Subclasses supply the sample input and the two
 * exporters. The base class first checks that the operation succeeded on a saved record, then
 * routes by operation key. Testing reloads the API and passes its entity id, its primary key and
 * its pretty-printed sample input to the test form.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * API 界面的基类：测试（以 API 的示例输入打开 API 测试界面 isc_apic_test）、导出 XML 或 PDF 接口文档、查看调用日志。
 * 这些操作针对已保存的 API
 */
public abstract class AbstractApiFormPlugin extends AbstractFormPlugin {

	/** API 测试的示例输入 */
	protected abstract Map<String, Object> getTestInputParams(DynamicObject api);

	/** 导出 API 的 XML 文档 */
	protected abstract void generateXml(List<Object> successPkIds, IFormView view);

	/** 导出 API 的 PDF 文档 */
	protected abstract void generatePdf(List<Object> successPkIds, IFormView view);

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		// Any other operation key is ignored here.
		if (!"test".equals(key) && !"export_xml".equals(key) && !"export_pdf".equals(key) && !"show_log".equals(key)) {
			return;
		}
		List<Object> ids = args.getOperationResult().getSuccessPkIds();
		// A zero primary key means the record has never been saved, so every branch below can rely
		// on the first id being a saved one.
		if (!args.getOperationResult().isSuccess() || ids.isEmpty() || D.l(ids.get(0)) == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先保存API。", "AbstractApiFormPlugin_0", "isc-iscb-platform-formplugin"));
		} else if ("test".equals(key)) {
			// Only the first id is tested, and the API is reloaded from the database, so the
			// sample input is built from the saved record.
			DynamicObject api = BusinessDataServiceHelper.loadSingle(ids.get(0), getView().getEntityId());
			Map<String, Object> params = new HashMap<>();
			params.put("api_type", getView().getEntityId());
			params.put("api_id", ids.get(0));
			params.put("input", Json.toString(getTestInputParams(api), true));
			FormOpener.showForm(this, "isc_apic_test", ResManager.loadKDString("API测试", "AbstractApiFormPlugin_1", "isc-iscb-platform-formplugin"),
					params, null);
		} else if ("export_xml".equals(key)) {
			generateXml(ids, getView());
		} else if ("export_pdf".equals(key)) {
			generatePdf(ids, getView());
		} else {
			// Reached only for show_log, the last key the filter above lets through.
			ApiCommonUtil.openLog(this, args);
		}
	}
}
