/*
 * Fills the web_resp_body entry from a JSON response text, clearing the old rows and then reusing
 * the request-body tree builder with the resp_b field prefix.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.webapi.Util;

/**
 * 响应体参数：把 JSON 响应展开为树形分录 web_resp_body
 */
public class RespHandler {

	public static DynamicObjectCollection initRespBody(String json, DynamicObject obj) {
		Map<String, Object> data = Util.getDataMap(json);
		DynamicObjectCollection rows = obj.getDynamicObjectCollection("web_resp_body");
		rows.clear();
		ReqHandler.addRows(rows, "resp_b", 0L, data);
		return rows;
	}
}
