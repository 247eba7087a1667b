/*
 * Fills the web_req_header entry of a data object from request headers given either as a map or as
 * text that Util.getDataMap parses. Existing rows are cleared, and each header becomes one row
 * whose description repeats its name. When no Content-Type header is present, a default
 * "application/json" row is appended.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;

public class ReqHeadHandler implements Const {

    public static DynamicObjectCollection initHeaders(String text, DynamicObject obj) {
        Map<String, Object> dataMap = Util.getDataMap(text);
        return initHeaders(dataMap, obj);
    }

    public static DynamicObjectCollection initHeaders(Map<String, Object> reqHeaders, DynamicObject obj) {
        DynamicObjectCollection headers = obj.getDynamicObjectCollection("web_req_header");
        // Clearing first makes the result replace the previous headers instead of adding to them.
        headers.clear();
        boolean isHasContentType = false;
        for (Map.Entry<String, Object> entry : reqHeaders.entrySet()) {
            DynamicObject head = headers.addNew();
            String headName = entry.getKey();
            String headVal = D.s(entry.getValue());
            // The match ignores case, so "content-type" and "CONTENT-TYPE" both count and suppress
            // the default row.
            if ("content-type".equalsIgnoreCase(headName)) {
                isHasContentType = true;
            }
            head.set("req_h_param_name", headName);
            head.set("req_h_param_desc", headName);
            head.set("req_h_param_value", headVal);
        }
        // The default row is appended last, after all supplied headers.
        if (!isHasContentType) {
            DynamicObject head = headers.addNew();
            head.set("req_h_param_name", "Content-Type");
            head.set("req_h_param_desc", "Content-Type");
            head.set("req_h_param_value", "application/json");
        }

        return headers;
    }

}
