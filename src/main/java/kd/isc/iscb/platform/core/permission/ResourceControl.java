/*
 * Returns a localized refusal when a resource's isv differs from the current developer reported by
 * ISVService; resources without an isv property or with a blank isv pass for every op.
 */
package kd.isc.iscb.platform.core.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isv.ISVService;
import kd.isc.iscb.util.dt.D;

/**
 * 资源的操作控制：其它开发商（isv）的资源只能查看，本安装的开发商不能修改、删除
 */
public class ResourceControl {

	/** 不允许操作时返回原因，允许时返回 null */
	public static String checkOpPermission(String op, DynamicObject res) {
		if (res == null || !res.containsProperty("isv")) {
			return null;
		}
		String isv = D.s(res.get("isv"));
		String current = ISVService.getISVInfo().getName();
		if (isv == null || isv.trim().isEmpty() || isv.equals(current)) {
			return null;
		}
		// Only op "delete" gets the delete wording; every other op is reported as modify.
		String action = "delete".equals(op) ? ResManager.loadKDString("删除", "ResourceControl_1", "isc-iscb-platform-formplugin")
				: ResManager.loadKDString("修改", "ResourceControl_2", "isc-iscb-platform-formplugin");
		return String.format(ResManager.loadKDString("%1$s（%2$s）属于开发商 %3$s，当前开发商 %4$s 不能%5$s。", "ResourceControl_0",
				"isc-iscb-platform-formplugin"), res.get("name"), res.get("number"), isv, current, action);
	}
}
