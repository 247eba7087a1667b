/*
 * Turns URL parameters, given as JSON text or as a map, into flat rows of the web_url_params
 * entry, replacing any existing rows.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;

/**
 * URL 参数：参数名与值到分录 web_url_params
 */
public class UrlParamHandler {

	public static DynamicObjectCollection initParams(String text, DynamicObject obj) {
		return initParams(Util.getDataMap(text), obj);
	}

	public static DynamicObjectCollection initParams(Map<String, Object> params, DynamicObject obj) {
		DynamicObjectCollection rows = obj.getDynamicObjectCollection("web_url_params");
		rows.clear();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			DynamicObject row = rows.addNew();
			row.set("url_param_name", e.getKey());
			// Values are stored as text through D.s and the key doubles as the first description;
			// nested values get no rows of their own.
			row.set("url_param_value", D.s(e.getValue()));
			row.set("url_param_desc", e.getKey());
		}
		return rows;
	}
}
