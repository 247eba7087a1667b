/*
 * Backs the $action script function: it resolves a resource from its category entity and number,
 * then calls it with the remaining arguments in order.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 $action(资源实体, 资源编码, 参数...)：按位置传参调用一个资源，如 $action("isc_apic_webapi", "orders", body)
 */
public class InvokeAction implements NativeFunction {
	@Override
	public String name() {
		return "$action";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		check(args, 2);
		// Everything after the first two arguments is passed on; for example,
		// $action("isc_apic_webapi", "orders", body) calls invoke with [body], and with only two
		// arguments the array is empty.
		return ResourceCategory.of(D.s(args[0])).create(D.s(args[1])).invoke(Arrays.copyOfRange(args, 2, args.length));
	}

	static void check(Object[] args, int count) {
		// Shared with $action2. Requires at least count arguments, and rejects a category or
		// number that converts to null.
		if (args.length < count || D.s(args[0]) == null || D.s(args[1]) == null) {
			throw new IscBizException(ResManager.loadKDString("请指定资源的类别（实体标识）和编码。", "InvokeAction_0", "isc-iscb-platform-formplugin"));
		}
	}
}
