/*
 * Script function that calls a service method named by its first four arguments and passes each
 * further argument as its own parameter.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 invokeMicroService2(云, 应用, 服务, 方法, 参数...)：调用平台上其它应用的微服务
 */
public class MicroServiceInvoker2 implements NativeFunction {
	@Override
	public String name() {
		return "invokeMicroService2";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Needs at least four arguments; with exactly four, the method gets an empty parameter
		// array.
		return DispatchServiceHelper.invokeBizService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]),
				Arrays.copyOfRange(args, 4, args.length));
	}
}
