/*
 * Checks the comma-separated event numbers chosen for an event-triggered plan against the events
 * defined on the source integration schema. When nothing is chosen, or when a chosen number is not
 * defined, it shows a message and cancels the operation.
 */
package kd.isc.iscb.formplugin.hub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 事件触发的启动方案：检查所选的触发事件
 */
public class HubTriggerEventChecker {

	/** 至少选一个事件，且都是源集成对象定义的事件；不通过时提示并取消操作 */
	public static void checkActions(IFormView view, BeforeDoOperationEventArgs evt, long srcSchemaId, Object events) {
		List<String> selected = new ArrayList<String>();
		// Blank pieces, such as those from "a,,b,", are dropped and the rest are trimmed; a null
		// value counts as no selection.
		for (String e : StringUtil.split(D.s(events) == null ? "" : D.s(events), ',')) {
			if (!StringUtil.isEmpty(e.trim())) {
				selected.add(e.trim());
			}
		}
		if (selected.isEmpty()) {
			view.showMessage(ResManager.loadKDString("事件触发的启动方案，请选择触发事件。", "HubTriggerEventChecker_0",
					"isc-iscb-platform-formplugin"));
			evt.setCancel(true);
			return;
		}
		DynamicObject meta = MetaDataSchema.get(srcSchemaId);
		Set<String> defined = new HashSet<String>();
		for (DynamicObject e : meta.getDynamicObjectCollection("event_entryentity")) {
			defined.add(e.getString("event_number"));
		}
		List<String> unknown = new ArrayList<String>();
		for (String e : selected) {
			if (!defined.contains(e)) {
				unknown.add(e);
			}
		}
		// All unknown numbers are reported together in one message, joined with commas.
		if (!unknown.isEmpty()) {
			view.showMessage(String.format(ResManager.loadKDString("集成对象“%1$s”没有定义事件：%2$s，请刷新集成对象的事件后重新选择。",
					"HubTriggerEventChecker_1", "isc-iscb-platform-formplugin"), meta.getString("name"),
					StringUtil.join(unknown, ",")));
			evt.setCancel(true);
		}
	}
}
