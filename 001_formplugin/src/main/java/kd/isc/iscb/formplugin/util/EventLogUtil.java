/*
 * Opens the isc_event_log list filtered to one trigger type and one trigger id, or shows a tip and
 * stops when the id is null.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 方案的事件队列：触发方案的事件的记录（isc_event_log，按触发类型与方案过滤）
 */
public class EventLogUtil {

	/** type 为触发类型（S 服务流程），id 为方案的 id；没有选择方案时提示 */
	public static void showEventLogList(AbstractFormPlugin form, String type, Object id) {
		if (id == null) {
			form.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "EventLogUtil_0", "isc-iscb-platform-formplugin"));
			return;
		}
		// Both filters are passed together, so only rows that match the type and the id are
		// listed.
		FormOpener.openBillList(form, "isc_event_log", Arrays.asList(new QFilter("trigger_type", "=", type), new QFilter("trigger_id", "=", id)),
				ResManager.loadKDString("事件队列", "EventLogUtil_1", "isc-iscb-platform-formplugin"));
	}
}
