/*
 * Resolves a trigger id and a trigger type string to a display name, caching each result in a
 * static map that every caller shares. getTriggerName checks the cache first, then maps the type
 * string to a TriggerType, and getName loads the name from the entity that matches that type. Any
 * exception during lookup becomes a localized "name does not exist" string. That string is not
 * cached, so a later call tries the load again.
 */
package kd.isc.iscb.formplugin.dc.event;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class EventUtils {

    /**
     * Process-wide cache from trigger id string to name. Keys carry no trigger type, and entries
     * stay until removed.
     */
    private static final Map<String, String> cacheTrigger = new ReadLockFreeMap<String, String>(); 
	
	/**
	 * 获取事件方案名称
	 */
	public static String getTriggerName(Object triggerId, String type) {

        // A null or empty id returns null without touching the cache.
        if (triggerId == null || StringUtil.isEmpty(triggerId.toString())) {
            return null;
        }
        if(cacheTrigger.containsKey(D.s(triggerId))){
        	return cacheTrigger.get(D.s(triggerId));
        }
		// An unrecognized type string, a failed load or the IllegalArgumentException thrown by
		// getName all end in the catch below.
		try {
			TriggerType triggerType = EventBindingUtil.TriggerType.get(type);
			String name = getName(triggerId, triggerType);
			cacheTrigger.put(triggerId.toString(), name);
			return name;
		} catch (Exception e) {
			// The fallback text is returned to the caller but never stored in the cache.
			return String.format(ResManager.loadKDString("%s（方案名称不存在）", "EventUtils_2", "isc-iscb-platform-formplugin"), triggerId.toString());
		}
	}

	private static String getName(Object triggerId, TriggerType triggerType) {
		// Each branch loads one record by id from its own entity and fetches only the fields it
		// reads. A record that cannot be read makes the load or the getter throw, and the caller
		// reports that as the fallback name.
		if (TriggerType.DataCopyTrigger == triggerType) {
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger",
					"name");
			return trigger.getString("name");
		} else if (TriggerType.EntityEventTrigger == triggerType) {
			DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_mq_bill_data_pub", "name");
			return pub.getString("name");
		} else if (TriggerType.ServiceFlowTrigger == triggerType) {
			DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_service_flow", "name");
			return pub.getString("name");
		} else if (TriggerType.APITrigger == triggerType) {
			DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_call_api_by_evt", "name");
			return pub.getString("name");
		} else if (TriggerType.ServiceFlowEventWaiting == triggerType) {
			// A waiting-event name joins the owning service flow's name and the node title, e.g.
			// "flowName:nodeTitle", so this case needs two loads.
			DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_sf_waiting_event",
					"service_flow,node_title");
			DynamicObject flow = BusinessDataServiceHelper.loadSingle(pub.getLong("service_flow_id"),
					"isc_service_flow", "name");
			return flow.getString("name") + ":" + pub.get("node_title");
		} else if (TriggerType.DataFlowTrigger == triggerType) {
			DynamicObject dataFlowTrigger = BusinessDataServiceHelper.loadSingle(triggerId,
					"iscx_data_flow_trigger", "name");
			return dataFlowTrigger.getString("name");
		} else if (TriggerType.Event_Mesh == triggerType) {
			DynamicObject eventMesh = BusinessDataServiceHelper.loadSingle(triggerId,
					"kem_event", "name");
			return eventMesh.getString("name");
		}
        // Reached only for a type with no branch above; getTriggerName's catch turns this
        // exception into the fallback text.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("不识别的类型：%s", "EventUtils_3", "isc-iscb-platform-formplugin"), triggerType.name()));
	}
	
	/**
	 * 清除缓存
	 */
	private static String removeCache(String id) {
		// Returns the removed name, or null if the id was not cached. The id must match the
		// toString form used as the key when the name was stored.
		return cacheTrigger.remove(id);
	}
}
