/*
 * Script function that looks up a service flow by id or number and starts it with the given Map as
 * event data. It returns whatever ServiceFlowGenerator.generate returns.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 StartEventServiceFlow(服务流程的编码或 id, 事件数据)：如同事件触发，以事件数据（Map）启动一个由事件启动的服务流程
 */
public class StartEventServiceFlow implements NativeFunction {
	@Override
	public String name() {
		return "StartEventServiceFlow";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The second argument must be a Map. Unlike StartEventDataCopy, an empty map is accepted
		// here.
		if (args.length < 2 || !(args[1] instanceof Map)) {
			throw new IscBizException(ResManager.loadKDString("请指定服务流程和事件数据（Map）。", "StartEventServiceFlow_0", "isc-iscb-platform-formplugin"));
		}
		Object flow = args[0];
		// A Number is treated as an id and anything else as the flow's number in text form. If no
		// record matches, the call fails with the flow value in the message.
		QFilter filter = flow instanceof Number ? new QFilter("id", "=", D.l(flow)) : new QFilter("number", "=", D.s(flow));
		DynamicObject obj = QueryServiceHelper.queryOne("isc_service_flow", "id", new QFilter[] { filter });
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程 %s 不存在。", "StartEventServiceFlow_1", "isc-iscb-platform-formplugin"), flow));
		}
		// The third argument is always a new, empty map.
		return ServiceFlowGenerator.generate(obj.getLong("id"), (Map<String, Object>) args[1], new HashMap<String, Object>());
	}
}
