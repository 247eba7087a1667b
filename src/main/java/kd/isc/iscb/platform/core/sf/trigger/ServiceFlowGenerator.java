/*
 * Starts an event-triggered service flow from one row of event data, after checking that the flow
 * has a released version and that its starter is an event starter; any other flow is rejected with
 * IscBizException.
 */
package kd.isc.iscb.platform.core.sf.trigger;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 事件触发服务流程：以事件数据（源对象的一行）启动事件触发的服务流程最新发布的版本
 */
public class ServiceFlowGenerator implements Const {

	/** flowId 为服务流程（isc_service_flow）的 id，properties 的 #DEBUG 为调试方式；返回流程实例的 id */
	public static long generate(long flowId, Map<String, Object> data, Map<String, Object> properties) {
		long releasedId = ServiceFlowParser.findReleasedFlowId(flowId);
		// A released id of 0 means no released version was found.
		if (releasedId == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程(%s)未发布。", "ServiceFlowGenerator_0",
					"isc-iscb-platform-formplugin"), flowId));
		}
		if (!(ServiceFlowParser.getStarter(ServiceFlowParser.getFlow(releasedId)) instanceof EventStarterParser.EventStarter)) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程(%s)不是事件触发的流程。", "ServiceFlowGenerator_1",
					"isc-iscb-platform-formplugin"), flowId));
		}
		// The event row becomes the single start argument, with no extra variables; properties
		// pass through as the operation environment.
		return ServiceFlowEngine.createAndStart(releasedId, new Object[] { data }, new HashMap<String, Object>(), properties);
	}
}
