/*
 * Finds the copy triggers that list a given trigger as one of their next tasks and opens them in a
 * list filtered by their ids, or shows a tip when there are none.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;

/**
 * 启动方案界面的公共方法
 */
public class TriggerPluginUtil {

	/** 显示上游启动方案：后置方案中有本启动方案的启动方案 */
	public static void showUpstreamTrigger(AbstractFormPlugin plugin, Object id) {
		if (id == null) {
			return;
		}
		List<Object> ids = new ArrayList<Object>();
		for (DynamicObject row : QueryServiceHelper.query("isc_data_copy_trigger", "id",
				new QFilter[] { new QFilter("next_tasks.next_task", "=", id) })) {
			// A trigger with several next-task rows pointing at the same id is returned once per
			// row, so repeated ids are skipped before the in-filter is built.
			if (!ids.contains(row.get("id"))) {
				ids.add(row.get("id"));
			}
		}
		if (ids.isEmpty()) {
			plugin.getView().showTipNotification(ResManager.loadKDString("没有以本启动方案为后置方案的上游启动方案。",
					"TriggerPluginUtil_0", "isc-iscb-platform-formplugin"));
			return;
		}
		FormOpener.showList(plugin, "isc_data_copy_trigger", new QFilter("id", "in", ids));
	}
}
