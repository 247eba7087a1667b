/*
 * Opens the isc_trace_view form for one object, passing both its id and the trace id that
 * TraceStack.getTraceId derives from that id.
 */
package kd.isc.iscb.formplugin.trace;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.trace.TraceStack;

/**
 * 查看对象（如流程实例）的跟踪：跟踪号由对象 id 得出
 */
public class TraceUtil {

	public static void showTrace(AbstractFormPlugin form, long id) {
		// Capacity 2 matches the two parameters put below.
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("trace_id", TraceStack.getTraceId(id));
		params.put("id", id);
		FormOpener.showForm(form, "isc_trace_view", ResManager.loadKDString("跟踪", "TraceUtil_0", "isc-iscb-platform-formplugin"), params, null);
	}
}
