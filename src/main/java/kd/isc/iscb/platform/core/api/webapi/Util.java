package kd.isc.iscb.platform.core.api.webapi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * WebAPI 的公共方法
 */
public class Util {

	/** 参数文本：JSON 对象，"名称: 值" 的各行，或 a=1&b=2 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDataMap(String text) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		String s = D.s(text) == null ? "" : text.trim();
		if (s.startsWith("{")) {
			return (Map<String, Object>) Json.toObject(s);
		}
		boolean lines = s.indexOf(':') >= 0 && (s.indexOf('=') < 0 || s.indexOf(':') < s.indexOf('='));
		for (String pair : s.split(lines ? "\r?\n" : "&")) {
			int sep = pair.indexOf(lines ? ':' : '=');
			if (!pair.trim().isEmpty()) {
				String name = sep < 0 ? pair : pair.substring(0, sep);
				String value = sep < 0 ? "" : pair.substring(sep + 1);
				map.put(lines ? name.trim() : decode(name), lines ? value.trim() : decode(value));
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw D.e(e);
		}
	}

	/** 从集成云脚本得到其 HttpAccess 调用的请求：以记录参数的 HttpAccess 试运行脚本 */
	public static HttpItem generateHttpItemFromIscScript(String script) {
		Functions.init();
		final HttpItem item = new HttpItem();
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("HttpAccess", new NativeFunction() {
			@Override
			public String name() {
				return "HttpAccess";
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object call(ScriptContext context, Object[] args) {
				if (item.getUrlItem() == null) {
					item.setUrlItem(new UrlItem(D.s(args[0])));
					item.setHttpMethod(args.length > 1 && args[1] != null ? D.s(args[1]).toUpperCase() : "GET");
					Object data = args.length > 2 ? args[2] : null;
					item.setData(data == null || data instanceof String ? (String) data : Json.toString(data));
					if (args.length > 5 && args[5] instanceof Map) {
						item.getHeaders().putAll((Map<String, Object>) args[5]);
					}
				}
				Map<String, Object> response = new HashMap<String, Object>();
				response.put("result", "{}");
				response.put("code", 200);
				return response;
			}
		});
		Script.compile(script).eval(ctx);
		if (item.getUrlItem() == null) {
			throw new IscBizException(ResManager.loadKDString("脚本中没有 HttpAccess 调用。", "Util_0", "isc-iscb-platform-formplugin"));
		}
		return item;
	}

	/** 调试模式（系统参数 isc.debug.mode）才可在界面上测试 WebAPI、生成代码 */
	public static boolean isDebugMode() {
		return !"false".equalsIgnoreCase(System.getProperty("isc.debug.mode"));
	}

	/** 连接配置的连接类型 */
	public static DynamicObject queryConnTypeByConn(DynamicObject link) {
		return BusinessDataServiceHelper.loadSingle("isc_connection_type",
				new QFilter[] { new QFilter("number", "=", link.getString("database_type")) });
	}
}
