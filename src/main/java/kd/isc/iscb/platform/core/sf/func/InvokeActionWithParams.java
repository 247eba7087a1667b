/*
 * Backs the $action2 script function, which calls a resource by parameter name instead of by
 * position.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 $action2(资源实体, 资源编码, 参数)：按参数名传参调用一个资源，参数为 名称 到 值 的 Map，
 * 如 $action2("isc_apic_webapi", "orders", {body: {...}, queryParam: {...}})
 */
public class InvokeActionWithParams implements NativeFunction {
	@Override
	public String name() {
		return "$action2";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Applies the same argument checks as $action.
		InvokeAction.check(args, 2);
		// The map is optional: a missing third argument counts as none, and arguments beyond the
		// third are ignored.
		Object params = args.length > 2 ? args[2] : null;
		// Anything other than a map or null is rejected before the resource is resolved.
		if (params != null && !(params instanceof Map)) {
			throw new IscBizException(ResManager.loadKDString("参数应为 Map。", "InvokeActionWithParams_0", "isc-iscb-platform-formplugin"));
		}
		// A null map is replaced by an empty one, so the resource always receives a map.
		return ResourceCategory.of(D.s(args[0])).create(D.s(args[1]))
				.invokeWithParams(params == null ? new HashMap<String, Object>() : (Map<String, Object>) params);
	}
}
