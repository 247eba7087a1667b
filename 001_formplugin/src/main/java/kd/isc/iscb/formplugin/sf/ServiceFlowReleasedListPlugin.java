/*
 * Opens a diff view that compares two released service flow records. Each record is first turned
 * into a map whose define and diagram JSON strings are parsed, so the comparison works on
 * structure rather than raw text, and each side is titled by its version.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * 已发布的服务流程（isc_service_flow_r）列表
 */
public class ServiceFlowReleasedListPlugin extends AbstractListPlugin implements Const {

	/** 比较两个发布版本（或已发布版本与当前定义生成的版本）：定义与流程图按 JSON 比较 */
	public static void showDiff(AbstractFormPlugin form, DynamicObject a, DynamicObject b) {
		FormOpener.showDiffComp(form, "isc_service_flow_r", toMap(a), title(a), toMap(b), title(b));
	}

	private static Map<String, Object> toMap(DynamicObject r) {
		Map<String, Object> map = DynamicObjectUtil.object2Map(r);
		for (String key : new String[] { "define", "diagram" }) {
			Object json = map.get(key);
			// Values that are not strings, including null, are left as they are.
			if (json instanceof String) {
				map.put(key, Json.toObject((String) json));
			}
		}
		return map;
	}

	private static String title(DynamicObject r) {
		String version = r.getString("version");
		// Version -1 marks a record built from the current definition and gets its own caption;
		// any other value, such as 3, shows as Version 3.
		return "-1".equals(version) ? ResManager.loadKDString("当前定义", "ServiceFlowReleasedListPlugin_0", "isc-iscb-platform-formplugin")
				: String.format(ResManager.loadKDString("版本 %s", "ServiceFlowReleasedListPlugin_1", "isc-iscb-platform-formplugin"), version);
	}
}
