/*
 * Names the kinds of scheme an incoming event can be bound to, and maps a stored type name back to
 * its constant.
 */
package kd.isc.iscb.util.connector;

/**
 * 事件绑定：源系统的事件推送给集成云后，按绑定的方案类型找到要启动的方案
 */
public class EventBindingUtil {

	/**
	 * 绑定事件的方案类型
	 */
	public enum TriggerType {
		/** 集成方案的启动方案（isc_data_copy_trigger） */
		DataCopyTrigger,
		/** 单据事件发布（isc_mq_bill_data_pub） */
		EntityEventTrigger,
		/** 服务流程（isc_service_flow） */
		ServiceFlowTrigger,
		/** 事件调用 API（isc_call_api_by_evt） */
		APITrigger,
		/** 服务流程节点等待的事件（isc_sf_waiting_event） */
		ServiceFlowEventWaiting,
		/** 数据流的启动方案（iscx_data_flow_trigger） */
		DataFlowTrigger,
		/** 事件中心的事件（kem_event） */
		Event_Mesh;

		/** 按名称（不区分大小写）取方案类型 */
		public static TriggerType get(String name) {
			// Lookup ignores case, so "datacopytrigger" gives DataCopyTrigger; a null or unknown
			// name throws IllegalArgumentException.
			for (TriggerType t : values()) {
				if (t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}
			throw new IllegalArgumentException("unknown trigger type: " + name);
		}
	}
}
