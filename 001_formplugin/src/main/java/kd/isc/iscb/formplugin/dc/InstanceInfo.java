/*
 * A script system variable whose eval gathers a diagnostic snapshot of the running instance into
 * an ordered map: JVM memory figures, memory-control thresholds and flags, instance and app
 * identifiers, and several system, tenant and app parameters for event pushing, scheduling and
 * query limits. Every call reads the values again.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.param.ParameterReader;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.misc.mem.MemoryControl;
import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.script.core.SysVariable;

public class InstanceInfo implements SysVariable {
	@Override
	public String name() {
		// Scripts refer to this variable by the simple class name, "InstanceInfo".
		return InstanceInfo.class.getSimpleName();
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// A LinkedHashMap keeps keys in insertion order; 10 is only the starting capacity and the
		// map grows past it.
		Map<String, Object> data = new LinkedHashMap<>(10);
		data.put("Runtime.freeMemory", Runtime.getRuntime().freeMemory());
		data.put("Runtime.maxMemory", Runtime.getRuntime().maxMemory());
		data.put("Runtime.totalMemory", Runtime.getRuntime().totalMemory());
		data.put("MemoryUtil.isCritical", MemoryUtil.isCritical());
		data.put("OBJECT_SIZE_THRESHOLD", MemoryUtil.OBJECT_SIZE_THRESHOLD);
		data.put("CRITICAL_OBJECT_SIZE_THRESHOLD", MemoryUtil.CRITICAL_OBJECT_SIZE_THRESHOLD);
		data.put("FREE_MEMORY_THREHOLD", MemoryUtil.FREE_MEMORY_THREHOLD);
		data.put("LIST_SIZE_THRESHOLD", MemoryUtil.LIST_SIZE_THRESHOLD);
		data.put("MemoryControl.isEnabled", ((MemoryControl) MemoryControl.REF.get()).isEnabled());
		data.put("Instance.getAppIds", Instance.getAppIds());
		data.put("Instance.getAppName", Instance.getAppName());
		data.put("Instance.getClusterName", Instance.getClusterName());
		data.put("Instance.getConfigAppName", Instance.getConfigAppName());
		data.put("Instance.getDeployedAppIds", Instance.getDeployedAppIds());
		data.put("Instance.getInnerAppIds", Instance.getInnerAppIds());
		data.put("Instance.getInstanceId", Instance.getInstanceId());
		// The property key is prefixed with the current tenant id, e.g. tenant "t1" reads
		// "t1_ISC_BATCH_PUSHER_ENABLED"; the value is null when unset.
		data.put("ISC_BATCH_PUSHER_ENABLED",
				System.getProperty(RequestContext.get().getTenantId() + "_ISC_BATCH_PUSHER_ENABLED"));
		data.put("event_push_type", AppParameterServiceHelper.getParameterFromCache("event_push_type"));
		data.put("System.getProperty('exception_showstacktrace')", System.getProperty("exception_showstacktrace"));
		data.put("isc.event.type", ContextUtil.getTenantProperty("isc.event.type"));
		data.put("ISC_JOIN_DATA_IMPROVEMENT", ContextUtil.getTenantProperty("ISC_JOIN_DATA_IMPROVEMENT"));
		data.put("ISC_SCHEDULE_ENABLE", CronJobUtil.isIscScheduleEnable());
		data.put("IS_ISC_SCHEDULE_ENABLE", ContextUtil.getTenantProperty("IS_ISC_SCHEDULE_ENABLE"));
		data.put("ISC_QUERY_MAX_SIZE", System.getProperty("ISC_QUERY_MAX_SIZE"));
		Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
		// The showstacktrace entry is added only when the public parameter cache exists, otherwise
		// the key is absent.
		if (cache != null) {
			data.put("ParameterReader.loadPublicParameterFromCache().showstacktrace",
					cache.get("showstacktrace"));
		}
		return data;
	}
}
