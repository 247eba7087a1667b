/*
 * Script function that calls a service method by cloud, app, service and method name, spreading a
 * list argument into separate call parameters.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 invokeMicroService(云, 应用, 服务, 方法, [参数...])：调用平台上其它应用的微服务，参数以列表传入
 */
public class MicroServiceInvoker implements NativeFunction {
	@Override
	public String name() {
		return "invokeMicroService";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args.length < 4) {
			throw new IscBizException(ResManager.loadKDString("请指定微服务的云、应用、服务和方法。", "MicroServiceInvoker_0", "isc-iscb-platform-formplugin"));
		}
		// Only the fifth argument carries parameters, and later ones are ignored: a List or array
		// is passed element by element, null means no parameters, and anything else is rejected; a
		// fifth argument [1, 2] calls the method with 1 and 2.
		Object params = args.length > 4 ? args[4] : null;
		Object[] values;
		if (params == null) {
			values = new Object[0];
		} else if (params instanceof List) {
			values = ((List<?>) params).toArray();
		} else if (params instanceof Object[]) {
			values = (Object[]) params;
		} else {
			throw new IscBizException(ResManager.loadKDString("微服务的参数应为列表。", "MicroServiceInvoker_1", "isc-iscb-platform-formplugin"));
		}
		return DispatchServiceHelper.invokeBizService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), values);
	}
}
