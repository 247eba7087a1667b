/*
 * Makes a WebAPI record callable from scripts under its number. Positional calls take body, head
 * and query parameters in that order. Named calls take them from the keys body, head and
 * queryParam. Both paths load the WebAPI record on every call and invoke it with the three maps.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * WebAPI 资源：别名(body[, head[, queryParam]]) 调用该 WebAPI；按参数名调用时取 body、head、queryParam
 */
public class WebApiResource extends Resource implements NativeFunction {

	public WebApiResource(long id, String number, String name) {
		super(id, number, name);
	}

	@Override
	public String name() {
		// The function name that scripts see is the resource number.
		return getNumber();
	}

	@Override
	public ResourceCategory getCategory() {
		return ResourceCategory.ISC_APIC_WEBAPI;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return invoke(args);
	}

	@Override
	public Object invoke(Object[] args) {
		return webApi().invoke(map(args, 0), map(args, 1), map(args, 2));
	}

	@Override
	public Object invokeWithParams(Map<String, Object> params) {
		// Absent keys give null maps, in the same way as missing positional arguments.
		return webApi().invoke(map(params.get("body")), map(params.get("head")), map(params.get("queryParam")));
	}

	private WebApi webApi() {
		DynamicObject api = BusinessDataServiceHelper.loadSingle(getId(), "isc_apic_webapi");
		if (api == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("WebAPI %s 不存在。", "WebApiResource_0",
					"isc-iscb-platform-formplugin"), getNumber()));
		}
		return new WebApi(api);
	}

	private static Map<String, Object> map(Object[] args, int index) {
		// Missing trailing arguments become null. Example: a single argument sets the body only,
		// leaving head and query parameters null.
		return args.length > index ? map(args[index]) : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		// Null passes through; any non-Map value fails with a business error that includes the
		// value.
		if (value == null || value instanceof Map) {
			return (Map<String, Object>) value;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("WebAPI 的参数应为 Map：%s", "WebApiResource_1",
				"isc-iscb-platform-formplugin"), value));
	}
}
