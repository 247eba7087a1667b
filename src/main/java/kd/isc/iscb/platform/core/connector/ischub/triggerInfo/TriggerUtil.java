/*
 * Tells whether an integration object's type field names MetaType.EVT_RSC; a null object counts as
 * not an event source.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.server.MetaType;

/**
 * 启动方案与集成对象
 */
public class TriggerUtil {

	/** 集成对象是事件源（EVT_RSC）：以它为源的方案只能由事件启动 */
	public static boolean isEventSrcType(DynamicObject meta) {
		return meta != null && MetaType.EVT_RSC.name().equals(meta.getString("type"));
	}
}
