package kd.isc.iscb.platform.core;

import java.util.Map;

import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.script.Script;

/**
 * 集成云平台的脚本：带平台函数集（NOW、TODAY、String.ParseJson、HttpAccess 等）编译
 */
public class IscScript {
	public static Script compile(String script) {
		return compile(script, null);
	}

	public static Script compile(String script, Map<String, Object> ctx) {
		Functions.init();
		return Script.compile(script, ctx);
	}
}
