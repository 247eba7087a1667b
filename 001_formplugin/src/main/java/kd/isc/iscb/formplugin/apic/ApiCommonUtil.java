/*
 * Opens the call-log list filtered to the APIs an operation succeeded on, matching them by entity
 * and number rather than by id.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;

/**
 * API 界面与列表的公共方法
 */
public class ApiCommonUtil {

	/** 打开所选 API 的调用日志（isc_apic_log：API 类型为其实体，API 编码为其编码） */
	public static void openLog(AbstractFormPlugin form, AfterDoOperationEventArgs args) {
		List<Object> ids = args.getOperationResult().getSuccessPkIds();
		// Empty means nothing was saved or selected, so no query or list is opened.
		if (ids.isEmpty()) {
			form.getView().showTipNotification(ResManager.loadKDString("请先选择（或保存）API。", "ApiCommonUtil_0", "isc-iscb-platform-formplugin"));
			return;
		}
		String entity = form.getView().getEntityId();
		List<String> numbers = new ArrayList<String>();
		// Log rows hold the API number, not its id, so the selected ids are turned into numbers,
		// and only the number field is loaded.
		for (DynamicObject api : BusinessDataServiceHelper.load(entity, "number", new QFilter[] { new QFilter("id", "in", ids) })) {
			numbers.add(api.getString("number"));
		}
		// The entity id serves as the API type, so APIs of different kinds that share a number are
		// kept apart.
		QFilter filter = new QFilter("api_type", "=", entity).and(new QFilter("api_number", "in", numbers));
		FormOpener.openBillList(form, "isc_apic_log", Collections.singletonList(filter),
				ResManager.loadKDString("API调用日志", "ApiCommonUtil_1", "isc-iscb-platform-formplugin"));
	}
}
