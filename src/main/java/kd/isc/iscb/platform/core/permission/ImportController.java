/*
 * buildTrace writes the JSON that checkImportResource later parses. A null result from the check
 * means import; any string is the reason shown for skipping.
 */
package kd.isc.iscb.platform.core.permission;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 资源导入的控制：一项资源是否导入，不导入（忽略）时的原因。
 * <p>
 * 导入来源的痕迹（trace）是资源文件中该资源的编码（number）、修改时间（time，毫秒）与来源（source）的 JSON。
 * 本地没有该资源时导入；本地已有时，导入方式为“关联”（INSERT）的不导入，本地为预置资源的不覆盖，
 * 本地的修改晚于资源文件中的不覆盖（可强制覆盖）。
 */
public class ImportController {
	public static final String INSERT = "INSERT";

	/** 导入来源的痕迹 */
	public static String buildTrace(Object number, Object time, String source) {
		Map<String, Object> trace = new LinkedHashMap<String, Object>();
		trace.put("number", D.s(number));
		// A null time stays null, which later disables the timestamp comparison.
		trace.put("time", time == null ? null : D.t(time).getTime());
		trace.put("source", source);
		return Json.toString(trace);
	}

	/** 不导入的原因，导入时为 null */
	@SuppressWarnings("unchecked")
	public static String checkImportResource(String op, String entityName, Object id, String importSourceTrace) {
		// A null trace acts as an empty one, so the local lookup receives a null number.
		Map<String, Object> trace = importSourceTrace == null ? new LinkedHashMap<String, Object>()
				: (Map<String, Object>) Json.toObject(importSourceTrace);
		DynamicObject local = FileResourceUtil.findLocal(entityName, id, D.s(trace.get("number")));
		if (local == null) {
			return null;
		}
		String title = FileResourceUtil.describe(entityName, local.get("number"));
		// Checks run in a fixed order: the INSERT mode, then the preset flag, then modification
		// times; the first that applies gives the reason.
		if (INSERT.equals(op)) {
			return String.format(ResManager.loadKDString("导入方式为“关联”：本地已有资源 %s，使用本地的资源，不覆盖。", "ImportController_0",
					"isc-iscb-platform-formplugin"), title);
		}
		// containsProperty guards entities that lack a preset or modifytime field; for them, that
		// check is skipped.
		if (local.containsProperty("preset") && D.x(local.get("preset"))) {
			return String.format(ResManager.loadKDString("本地资源 %s 是预置资源，不允许覆盖。", "ImportController_1",
					"isc-iscb-platform-formplugin"), title);
		}
		Timestamp localTime = local.containsProperty("modifytime") ? D.t(local.get("modifytime")) : null;
		Timestamp resTime = D.t(trace.get("time"));
		// Both times are needed and the local one must be strictly later: local 10:00 against file
		// 09:00 is refused, while equal times import.
		if (localTime != null && resTime != null && localTime.after(resTime)) {
			return String.format(ResManager.loadKDString("本地资源 %1$s 修改于 %2$s，晚于资源文件中的 %3$s，为免覆盖本地的修改，未导入；确需覆盖请使用“强制覆盖”。",
					"ImportController_2", "isc-iscb-platform-formplugin"), title, D.format(localTime, "yyyy-MM-dd HH:mm:ss"),
					D.format(resTime, "yyyy-MM-dd HH:mm:ss"));
		}
		return null;
	}
}
